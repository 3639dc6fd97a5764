/*
 * Lists the classification types of the article shown in the parent stock form, one row per
 * article and type, with the parent's stock block as master. The form is made read-only and a
 * lookup fills the type name. createPanel puts the seven-row table above a small panel with the
 * type code and its name.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario para gestionar las clasificaciones (tipos) de un artículo.
 */
class ArticleTypeForm extends FormBase {

  private TextField type = new TextField(10);
  private TextField typeName = new TextField(39);
  
  final ArticleStockForm parent;

  
  ArticleTypeForm(ArticleStockForm parent) {
    super(parent, "ARTTIPOS", "Clasificación");
    this.parent = parent;
    setEditable(false);
    DataRow row = getRow();
    row.addColumn("ARTICULO");
    row.bind("TIPO", type);
    setKeyColumns("ARTICULO,TIPO");
    setMaster(parent.stockBlock);
    addLookup(type, typeName, "TIPOSART", "Tipo");
    CobrosTable table = createTable(7);
    table.addColumn("TIPO", "Tipo", 10, "ARTICULO,TIPO");
    // The name column shows the lookup-filled name field rather than a stored column.
    table.addColumn(columnOf(typeName), "Nombre", 40);
  }


  public JComponent createPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());

    panel.append("Tipo:", type); 
    panel.append(Icons.END);
    parent.registerLastFields(new JComponent[]{type}); 
    panel.append(" Nombre:", typeName);
    
    JPanel thisPanel = new JPanel(new BorderLayout());
    thisPanel.add(getTable(), "Center");
    thisPanel.add(panel, "South");
    return thisPanel;
  }


}
