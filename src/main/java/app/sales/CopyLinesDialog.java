/*
 * Dialog where the user names a source purchase offer by year and number. The four fields are
 * bound into one row linked to COMOFERTAS on ANYO,NUMERO, so the offer's supplier and date appear
 * beside the keys. The supplier code is paired with its name from PROVEEDORES. The year and number
 * fields are package-private and are read by OfferLineEditor.copyRecord once the dialog is
 * accepted.
 */
package app.sales;

import javax.swing.JLabel;

class CopyLinesDialog extends DataDialog
 {
 // Init. fields
 final PurchaseOfferWindow owner;

 // Components
 TextField year = new LookupField(4);
 TextField number = new LookupField(6);
 private TextField date = new DateField();
 private TextField supplier, supplierName;

 CopyLinesDialog(PurchaseOfferWindow p0)
  {
  super(p0.getContext(),"Ofertas de compra - Copiar líneas");
  owner=p0;

  // Assign data
  supplier=new LookupField(owner.params.getGeneralIntValue());
  supplierName=new TextField(40);
  DataRow drow=new DataRow();
  drow.bind("ANYO",year);
  drow.bind("NUMERO",number);
  drow.bind("PROVEEDOR",supplier);
  drow.bind("FECHA",date);
  addLinkedAction("ANYO,NUMERO",drow,"COMOFERTAS");
  Dictionaries.bind(this,supplier,supplierName,"PROVEEDORES");

  // Edition
  setLabel(year,"Año");
  setLabel(number,"Número");

  // Layout
  FormPanel c0=new FormPanel();
  c0.setBorder(new PanelBorder());
  c0.addCell(new JLabel("Oferta de compra origen"),2);
  c0.newRow();
  c0.addGap(2);
  c0.addRow("Año:",year);
  c0.append("  Número:");c0.append(number);
  c0.append("  Fecha:"); c0.append(date);
  c0.addRow("Proveedor:",supplier,supplierName);

  // ContentPane
  getContentPane().add(c0);
  }
 }
