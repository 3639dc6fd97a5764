/*
 * Edits serial types, each with a code, name, numbering mode and three flags, and serves as master
 * for the size and color forms of the settings frame. buildLayout must run after the owner has
 * created sizeForm and colorForm, because it embeds their panels side by side below the type
 * editor and adds everything to the content panel.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario para gestionar tipos de series.
 */
class SerialTypeForm extends BaseForm {
  
  private LookupField code = new LookupField(2);
  private TextField name = new TextField(30);
  private ComboBox numbering = new ComboBox("Numeración", true);
  private CheckBox stockSale = new CheckBox("Venta del stock disponible");
  private CheckBox printOnDocs = new CheckBox("Imprimir en documentos");
  private CheckBox pricesBySerial = new CheckBox("Precios por serie");
  
  final SerialSettingsFrame owner;

  
  SerialTypeForm(SerialSettingsFrame owner) {
    super(owner, "ARTSERTIP", "Tipos de series de artículos");
    this.owner = owner;
    setAutoRegister(true);
    
    // With 'A' or 'T' an article's serial defaults to '*' and is numbered when stored; with 'M' a
    // '*' serial is refused by the serial form.
    numbering.clear();
    numbering.addOption("Por artículo", "A");
    numbering.addOption("Por tipo de serie", "T");
    numbering.addOption("Manual", "M");
    
    DataRow row = getRow();
    row.bind("CODIGO", code);
    row.bind("NOMBRE", name);
    row.bind("NUMERACION", numbering);
    row.bind("VENTADISP", stockSale);
    row.bind("IMPRIMIR", printOnDocs);
    row.bind("PRECIOSER", pricesBySerial); 
    setKeyColumns("CODIGO");
    // The index over code and name and the name search column let types be found by either.
    addIndex("CODIGO,NOMBRE");
    addSearchColumn("NOMBRE", "Nombre");
  }
  
  
  final void buildLayout() {
    FormPanel masterPanel = new FormPanel();
    masterPanel.setBorder(new PanelBorder());

    masterPanel.append("Código:", code); 
    masterPanel.append(" Nombre:", name);

    FormPanel flagsPanel = new FormPanel();
    flagsPanel.setBorder(new PanelBorder());
    flagsPanel.addRow(stockSale);       
    flagsPanel.addRow(printOnDocs);      
    flagsPanel.addRow(pricesBySerial);        
    flagsPanel.append(Icons.END);
    owner.registerLastFields(new JComponent[]{pricesBySerial});
    
    JPanel templ = new JPanel(new BorderLayout());
    templ.add(masterPanel, BorderLayout.NORTH);
    templ.add(numbering, BorderLayout.WEST);
    templ.add(flagsPanel, BorderLayout.CENTER);
            
    BoxPanel boxPanelSizes = new BoxPanel(false);
    boxPanelSizes.add(owner.sizeForm.createPanel(), 1);
    boxPanelSizes.add(owner.colorForm.createPanel(), 1);
    
    
    JPanel detailPanel = new JPanel(new BorderLayout());
    detailPanel.add(templ, "North");
    detailPanel.add(boxPanelSizes, "Center");

    getContentPanel().add(detailPanel);
  }
  
  
}
