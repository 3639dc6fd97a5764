/*
 * Dialog that asks for the copy count and print format of a purchase invoice. Its session state
 * carries the invoice key (supplier, date and number) together with NUMCOPIAS and FORMATO;
 * refreshHeader copies that key from the caller's data and opens the dialog.
 */
package app.sales;

import lib.util.ValueSource;

class InvoicePrintOptionsDialog
  extends ReportWindow
{
  private TextField copiesField = new LookupField (2);
  private TextField formatField = new LookupField (2);
  private TextField formatNameField = new TextField (40);
  final InvoicePrintForm owner;


  InvoicePrintOptionsDialog (InvoicePrintForm parent)
  {
    super (parent);
    owner = parent;

    setTitle ("Compras - Impresión de facturas");
    // Printer is the destination until a format choice changes it.
    parent.setDestination ("Impresora");

    initComponents();
    applyDependencies();
  }



  private void initComponents()
  {
    DataRow params, fields;

    // The invoice key columns have no field of their own; refreshHeader fills them.
    params = getSessionState();
    params.addColumn ("PROVEEDOR");
    params.addColumn ("FECHA");
    params.addColumn ("NUMERO");
    params.bind ("NUMCOPIAS", copiesField);
    params.bind ("FORMATO", formatField);

    // Formatos de compra
    fields = new DataRow();
    // This lookup row maps CODIGO, NOMBRE and IMPRESORA of the FORCOMFAC table to the format
    // field, its name field and the job's destination.
    fields.bind ("CODIGO", formatField);
    fields.bind ("NOMBRE", formatNameField);
    fields.bind ("IMPRESORA", owner.createDestinationAccessor());

    showQuestion ("CODIGO", fields, "FORCOMFAC", "Formato");

    // Copies default to 0, which InvoicePrintForm.execute treats as not ready to print.
    setDefaultValue(copiesField, 0);
    setDefaultValue(formatField, 1);

    registerField ("PROVEEDOR");
    registerField ("FECHA");
    registerField ("NUMERO");

    registerObject ((ValueSource)copiesField);
    registerObject ((ValueSource)formatField);
  }



  private void applyDependencies()
  {
    FormPanel panel;

    panel = new FormPanel();
    panel.setBorder (new PanelBorder());

    panel.addRow ("Nº copias:", copiesField);
    panel.addRow ("Formato:", formatField, formatNameField);
    panel.addRow ("Destino:", owner.getDestinationOptions());

    getContentPane().add (panel);

  }



  void refreshHeader (DataRow data)
  {
    getSessionState().set ("PROVEEDOR", data.getValue ("PROVEEDOR"));
    getSessionState().set ("FECHA", data.getValue ("FECHA"));
    getSessionState().set ("NUMERO", data.getValue ("NUMERO"));

    super.open();
  }
}
