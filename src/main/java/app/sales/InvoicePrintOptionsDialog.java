package app.sales;

import lib.util.ValueSource;

/**
 * Asks for copy count and purchase format for one invoice. Its hidden key fields are filled by
 * refreshHeader before it opens.
 */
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
    parent.addDestination ("Impresora");

    initComponents();
    applyDependencies();
  }



  private void initComponents()
  {
    DataRow params, fields;

    params = getFields();
    params.addColumn ("PROVEEDOR");
    params.addColumn ("FECHA");
    params.addColumn ("NUMERO");
    params.bind ("NUMCOPIAS", copiesField);
    params.bind ("FORMATO", formatField);

    // Formatos de compra
    fields = new DataRow();
    fields.bind ("CODIGO", formatField);
    fields.bind ("NOMBRE", formatNameField);
    fields.bind ("IMPRESORA", owner.createDestinationAccessor());

    // Choosing a format code from FORCOMFAC also fills in its name and print destination.
    addLookup ("CODIGO", fields, "FORCOMFAC", "Formato");

    // Defaults are 0 copies and format 1.
    setDefaultValue(copiesField, 0);
    setDefaultValue(formatField, 1);

    addHidden ("PROVEEDOR");
    addHidden ("FECHA");
    addHidden ("NUMERO");

    register ((ValueSource)copiesField);
    register ((ValueSource)formatField);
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



  /**
   * Copies the invoice key into the hidden fields first, so the dialog opens on that invoice.
   */
  void refreshHeader (DataRow data)
  {
    getFields().put ("PROVEEDOR", data.getValue ("PROVEEDOR"));
    getFields().put ("FECHA", data.getValue ("FECHA"));
    getFields().put ("NUMERO", data.getValue ("NUMERO"));

    super.open();
  }
}
