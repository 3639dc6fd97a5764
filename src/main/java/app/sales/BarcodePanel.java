/*
 * Lists and edits an article's alternative barcodes as ARTICBARRAS rows, a detail of the article
 * form's stock block keyed by article and barcode; buildPanel puts the table above the single
 * barcode field.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/*
FORMULARIO DE COSDIGOS DE BARRAS ALTERNATIVOS
*/

public class BarcodePanel extends FormBase
{
  private TextField barcodeField;

  final ArticleStockForm owner;  

  BarcodePanel(ArticleStockForm owner)
  {
    super(owner,"ARTICBARRAS","Códigos de barras");
    
    this.owner=owner;
    barcodeField=new TextField(15);
    
    //campos
    DataRow fieldMap=getRow();
    // ARTICULO has no field bound; only the barcode is typed, and together they form the key.
    fieldMap.addColumn("ARTICULO");
    fieldMap.bind("CBARRAS",barcodeField);
    setKeyColumns("ARTICULO,CBARRAS");

    //detalle
    setMaster(owner.stockBlock);

    setAutoLoad(false);
    
    //tabla de códigos
    createTable(7)
    .addColumn
    (
      "CBARRAS","Código de barras",
      15,
      "ARTICULO,CBARRAS"
    );    
  }
  
  public JComponent buildPanel()
  {
    //panel de datos
    FormPanel dataPanel=new FormPanel();
    dataPanel.setBorder(new PanelBorder());
    dataPanel.addRow
    (
      "Código de barras:",
      barcodeField
    );
    dataPanel.append(Icons.NOTE);

    owner.registerFields(new JComponent[]{barcodeField});
    
    JPanel pane=new JPanel(new BorderLayout());
    pane.add(getTable(),BorderLayout.CENTER);
    pane.add(dataPanel,BorderLayout.SOUTH);
    return pane;
  }
}
