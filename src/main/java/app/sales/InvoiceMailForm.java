package app.sales;

import lib.util.DataComponent;
import lib.util.LoadOnly;
import lib.util.ValueHolder;

/**
 * Form to send an invoice by e-mail.
 * Selects the invoice by year, series and number, and the mail format.
 */
class InvoiceMailForm
	extends EditForm {

	/** The dialog that owns this form */
	final InvoiceMailPage owner;
  private TextField
  		formato = new LookupField (2),
  		nombre = new TextField (40);

  private ValueHolder email = new ValueHolder(),
  					facMail = new ValueHolder();
  private ValueHolder facturaField = new FacturaRefreshListener(this);

  InvoiceMailForm (InvoiceMailPage c) {

  	super(c);
		owner = c;
		// locked while a digital signer is available
		DigitalSigner ds = getContext().getSigner();
    // Decided once, at construction; a signer that appears or goes away later does not change the
    // lock.
    setLocked(optionsField, Boolean.valueOf(ds != null));
    ValueHolder
    			anyoFactura = new ValueHolder(),
    			serieFactura = new ValueHolder (),
    			numeroFactura = new ValueHolder (),
    			codigoCliente = new ValueHolder (),
    			tipoCliente = new ValueHolder ();
    // Holders are shared with the query rows below, so filled query values reach this data row.
    DataRow qFact = getDataRow ();
    qFact.put ("ANYO", anyoFactura);
    qFact.put ("SERIE", serieFactura);
    qFact.put ("NUMERO", numeroFactura);
    qFact.put ("FORMATO", formato);

    DataRow qFacturas = new DataRow ();
    qFacturas.put ("ANYO", anyoFactura);
    qFacturas.put ("SERIE", serieFactura);
    qFacturas.put ("NUMERO", numeroFactura);
    qFacturas.put ("CLIENTE", codigoCliente);
    // Year, series and number key the invoice; the customer code it yields keys CLIENTES and
    // CONTACTOS.
    addQuery ("ANYO,SERIE,NUMERO", qFacturas, "VENFACTURAS");

    DataRow qSeries = new DataRow ();
    qSeries.put ("CODIGO", serieFactura);
    qSeries.put ("FORMATO", new LoadOnly (formato));
    // Series format for invoices is read from IVASREP.
    addQuery ("CODIGO", qSeries, "IVASREP");

    DataRow qClientes = new DataRow ();
    qClientes.put ("CODIGO", codigoCliente);
    qClientes.put ("TIPO", tipoCliente);
    qClientes.put ("FACMAIL", facMail);
    // Customer's FORVENFAC format also feeds formato; there is no valuation flag here.
    qClientes.put ("FORVENFAC", new LoadOnly (formato));
    addQuery ("CODIGO", qClientes, "CLIENTES");

    DataRow qContactos = new DataRow ();
    qContactos.put ("TIPO", tipoCliente);
    qContactos.put ("CODIGO", codigoCliente);
    qContactos.put ("EMAIL", email);
    addQuery ("TIPO,CODIGO", qContactos, "CONTACTOS");

    DataRow qFor = new DataRow ();
    qFor.put ("CODIGO", formato);
    qFor.put ("NOMBRE", nombre);
    qFor.put ("FACTURA", new LoadOnly (facturaField));
    qFor.put ("MAILTEXT", new LoadOnly (mailText));
    // The FACTURA column fills facturaField, whose store refreshes the subject.
    addLookupQuery ("CODIGO", qFor, "FORVENFAC", "Formato");

    setFieldMode (formato, Integer.valueOf(1));
    // Only formato is registered; this form has no checkboxes.
    register ((DataComponent) formato);
  }

	@Override  // EditForm
	protected void layoutForm (FormPanel f) {

		f.addFields ("Formato:", formato, nombre);
	}

  @Override  // EditForm
  public void load () {
  	
  	// Summary is refreshed before loading, and again whenever facturaField is stored.
  	refreshSummary ();
    super.load ();
  }
  
  /**
   * Refresh the summary container
   */
  final void refreshSummary () {

  	// Casts assume these holders contain strings or null; index 0 is Cliente, 1 is Facturación.
  	owner.setFieldValue (0, (String)email.getObject());
  	owner.setFieldValue (1, (String)facMail.getObject());
		String factura = (String)facturaField.getObject();
    DataRow q = getDataRow ();
    Integer anyo = q.getInteger ("ANYO");
    String serie = q.getString ("SERIE");
    Integer numero = q.getInteger ("NUMERO");
		// Subject needs all four parts: text "X", year 7, series "A", number 12 gives "X: 7-A.12";
		// any null clears it.
		if (factura != null && anyo != null && serie != null && numero != null)
			subject.setObject (factura + ": " + anyo + '-' + serie + '.' + numero);
		else
			subject.setObject ((Object) null);
  }
}
