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
    
    // A and T are the codes SerialWildcardValue tests to give SerialForm a '*' default serial. M
    // gives no default.
    numbering.clearItems();
    numbering.addItem("Por artículo", "A");
    numbering.addItem("Por tipo de serie", "T");
    numbering.addItem("Manual", "M");
    
    DataRow row = getRow();
    row.put("CODIGO", code);
    row.put("NOMBRE", name);
    row.put("NUMERACION", numbering);
    row.put("VENTADISP", stockSale);
    row.put("IMPRIMIR", printOnDocs);
    row.put("PRECIOSER", pricesBySerial); 
    setKeys("CODIGO");
    setOrder("CODIGO,NOMBRE");
    addSearchField("NOMBRE", "Nombre");
  }
  
  
  /**
   * Must run after owner.sizeForm and owner.colorForm exist, because it embeds their panels side
   * by side with equal weight.
   */
  final void buildLayout() {
    FormPanel masterPanel = new FormPanel();
    masterPanel.setBorder(new PanelBorder());

    masterPanel.appendFill("Código:", code); 
    masterPanel.appendFill(" Nombre:", name);

    FormPanel flagsPanel = new FormPanel();
    flagsPanel.setBorder(new PanelBorder());
    flagsPanel.newRow(stockSale);       
    flagsPanel.newRow(printOnDocs);      
    flagsPanel.newRow(pricesBySerial);        
    flagsPanel.append(Icons.END);
    owner.registerLastFields(new JComponent[]{pricesBySerial});
    
    JPanel templ = new JPanel(new BorderLayout());
    templ.add(masterPanel, BorderLayout.NORTH);
    // The numbering combo sits on the west side, next to the flags.
    templ.add(numbering, BorderLayout.WEST);
    templ.add(flagsPanel, BorderLayout.CENTER);
            
    BoxPanel boxPanelSizes = new BoxPanel(false);
    boxPanelSizes.add(owner.sizeForm.createPanel(), 1);
    boxPanelSizes.add(owner.colorForm.createPanel(), 1);
    
    
    JPanel detailPanel = new JPanel(new BorderLayout());
    detailPanel.add(templ, "North");
    detailPanel.add(boxPanelSizes, "Center");

    getBody().add(detailPanel);
  }
  
  
}
