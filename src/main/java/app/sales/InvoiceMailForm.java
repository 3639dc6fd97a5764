/*
 * Collects the invoice to e-mail by year, series and number, plus the mail format. It chains
 * lookups from that key to the customer's code, type and FACMAIL value, the contact e-mail, and
 * the format's name and mail text. Holder objects shared between data rows link the lookups, so a
 * holder bound in one row serves as the key of the next. The options field is locked when the
 * context returns a digital signer. Setting facturaField, or refreshing the form, runs
 * refreshSummary, which fills the owner's two summary fields and the subject.
 */
package app.sales;

import lib.util.ValueSource;
import lib.util.FieldValue;
import lib.util.ValueHolder;

/**
 * Form to send an invoice by e-mail.
 * Selects the invoice by year, series and number, and the mail format.
 */
class InvoiceMailForm
	extends EmailForm {

	/** The dialog that owns this form */
	final InvoiceMailPage owner;
  private TextField
  		formato = new LookupField (2),
  		nombre = new TextField (40);

  private ValueHolder email = new ValueHolder(),
  					facMail = new ValueHolder();
  /**
   * Calls refreshSummary whenever the FACTURA column of the format lookup sets it.
   */
  private ValueHolder facturaField = new FacturaRefreshListener(this);

  InvoiceMailForm (InvoiceMailPage c) {

  	super(c);
		owner = c;
		// locked while a digital signer is available
		DigitalSigner ds = getContext().getSigner();
    setLocked(optionsField, Boolean.valueOf(ds != null));
    ValueHolder
    			anyoFactura = new ValueHolder(),
    			serieFactura = new ValueHolder (),
    			numeroFactura = new ValueHolder (),
    			codigoCliente = new ValueHolder (),
    			tipoCliente = new ValueHolder ();
    DataRow qFact = getDataRow ();
    qFact.bind ("ANYO", anyoFactura);
    qFact.bind ("SERIE", serieFactura);
    qFact.bind ("NUMERO", numeroFactura);
    qFact.bind ("FORMATO", formato);

    DataRow qFacturas = new DataRow ();
    qFacturas.bind ("ANYO", anyoFactura);
    qFacturas.bind ("SERIE", serieFactura);
    qFacturas.bind ("NUMERO", numeroFactura);
    qFacturas.bind ("CLIENTE", codigoCliente);
    // Maps the invoice key to the customer code, which is then the CODIGO key of the customer
    // lookup and, together with the type, of the contact lookup.
    addLookup ("ANYO,SERIE,NUMERO", qFacturas, "VENFACTURAS");

    DataRow qSeries = new DataRow ();
    qSeries.bind ("CODIGO", serieFactura);
    qSeries.bind ("FORMATO", new FieldValue (formato));
    // Series are looked up in IVASREP here, and their FORMATO column is tied to the formato
    // widget.
    addLookup ("CODIGO", qSeries, "IVASREP");

    DataRow qClientes = new DataRow ();
    qClientes.bind ("CODIGO", codigoCliente);
    qClientes.bind ("TIPO", tipoCliente);
    qClientes.bind ("FACMAIL", facMail);
    // Ties the customer's FORVENFAC column to the same formato widget the series lookup uses.
    qClientes.bind ("FORVENFAC", new FieldValue (formato));
    addLookup ("CODIGO", qClientes, "CLIENTES");

    DataRow qContactos = new DataRow ();
    qContactos.bind ("TIPO", tipoCliente);
    qContactos.bind ("CODIGO", codigoCliente);
    qContactos.bind ("EMAIL", email);
    addLookup ("TIPO,CODIGO", qContactos, "CONTACTOS");

    DataRow qFor = new DataRow ();
    qFor.bind ("CODIGO", formato);
    qFor.bind ("NOMBRE", nombre);
    qFor.bind ("FACTURA", new FieldValue (facturaField));
    qFor.bind ("MAILTEXT", new FieldValue (mailText));
    addLookup ("CODIGO", qFor, "FORVENFAC", "Formato");

    // Format 1 is the default value of formato.
    setDefaultValue (formato, Integer.valueOf(1));
    register ((ValueSource) formato);
  }

	@Override  // EditForm
	protected void buildForm (FormPanel f) {

		// Only the format row is laid out in this panel.
		f.addRow ("Formato:", formato, nombre);
	}

  @Override  // EditForm
  public void refresh () {
  	
  	refreshSummary ();
    super.refresh ();
  }
  
  /**
   * Refresh the summary container
   */
  final void refreshSummary () {

  	owner.setFieldValue (0, (String)email.getObject());
  	owner.setFieldValue (1, (String)facMail.getObject());
		String factura = (String)facturaField.getObject();
    DataRow q = getDataRow ();
    Integer anyo = q.getInteger ("ANYO");
    String serie = q.getString ("SERIE");
    Integer numero = q.getInteger ("NUMERO");
		// The label and all three key parts are required, otherwise the subject is cleared. For
		// example "Factura", 3, "A", 40 gives "Factura: 3-A.40".
		if (factura != null && anyo != null && serie != null && numero != null)
			subject.setObject (factura + ": " + anyo + '-' + serie + '.' + numero);
		else
			subject.setObject ((Object) null);
  }
}
