package app.sales;

import lib.util.Editable;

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
    params.addField ("PROVEEDOR");
    params.addField ("FECHA");
    params.addField ("NUMERO");
    params.put ("NUMCOPIAS", copiesField);
    params.put ("FORMATO", formatField);

    // Formatos de compra
    fields = new DataRow();
    fields.put ("CODIGO", formatField);
    fields.put ("NOMBRE", formatNameField);
    fields.put ("IMPRESORA", owner.createDestinationAccessor());

    // Choosing a format code from FORCOMFAC also fills in its name and print destination.
    addLookup ("CODIGO", fields, "FORCOMFAC", "Formato");

    // Defaults are 0 copies and format 1.
    setDefault (copiesField, 0);
    setDefault (formatField, 1);

    addHidden ("PROVEEDOR");
    addHidden ("FECHA");
    addHidden ("NUMERO");

    register ((Editable)copiesField);
    register ((Editable)formatField);
  }



  private void applyDependencies()
  {
    FormPanel panel;

    panel = new FormPanel();
    panel.setBorder (new PanelBorder());

    panel.addField ("Nº copias:", copiesField);
    panel.addFields ("Formato:", formatField, formatNameField);
    panel.addField ("Destino:", owner.getDestinationOptions());

    getContentPane().add (panel);

  }



  /**
   * Copies the invoice key into the hidden fields first, so the dialog opens on that invoice.
   */
  void refreshHeader (DataRow data)
  {
    getFields().put ("PROVEEDOR", data.get ("PROVEEDOR"));
    getFields().put ("FECHA", data.get ("FECHA"));
    getFields().put ("NUMERO", data.get ("NUMERO"));

    super.open();
  }
}
