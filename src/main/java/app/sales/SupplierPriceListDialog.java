/*
 * Parameter form for the supplier price list, with a supplier lookup and name plus a destination
 * choice. An empty supplier field leaves PROVEEDOR null, which makes buildQuery list every
 * supplier.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class SupplierPriceListDialog
  extends ReportFrame
{
  private TextField supplierField;
  private TextField nameField;
  final SupplierPriceListReport report;
  
  SupplierPriceListDialog(SupplierPriceListReport r)
  {
    super(r);

    this.report = r;

    // componentes
    supplierField = new LookupField(r.helper.getLevelLimit());
    nameField = new TextField(40);
    
    // formulario
    FormPanel f = new FormPanel();
    // A 4-pixel margin on every side of the form.
    f.setBorder(new EmptyBorder(4,4,4,4));
    f.append("Proveedor:",supplierField,nameField);
    f.addGap(4);
    f.append("Destino:",r.createOptions(true));
    getContentPane().add(f);

    // parámetros de sesion
    DataRow p = getParams();
    // buildQuery checks this key to decide whether to filter by supplier.
    p.bind("PROVEEDOR",supplierField);
    p.bind("NOMBRE",nameField);
    Dictionaries.bind 
      ( this, supplierField, nameField, "PROVEEDORES", "Proveedor");
  }
    
}
