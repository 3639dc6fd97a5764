package app.sales;

import lib.util.DataComponent;
import lib.util.LoadOnly;
import lib.util.ValueHolder;

/**
 * Form to send an order by e-mail.
 * Selects the order by year, series and number, and the mail format.
 */
class OrderMailForm
	extends EditForm {

	/**
	 * The dialog that owns this form
	 */
	final OrderMailPage owner;

	private TextField
			formato = new LookupField(2),
			nombre = new TextField(40);

	private CheckBox
			valorar = new CheckBox("Valorar pedido"),
			pendiente = new CheckBox("Sólo artículos pendientes");

	private ValueHolder email = new ValueHolder();
	private ValueHolder facMail = new ValueHolder();
	private ValueHolder pedidoField = new PedidoRefreshListener(this);

	OrderMailForm(OrderMailPage c) {

		super(c);
		owner = c;
		ValueHolder anyoPedido = new ValueHolder();
		ValueHolder seriePedido = new ValueHolder();
		ValueHolder numeroPedido = new ValueHolder();
		ValueHolder codigoCliente = new ValueHolder();
		ValueHolder tipoCliente = new ValueHolder();

		// Holders are shared with the query rows below, so filled query values reach this data
		// row.
		DataRow qPed = getDataRow();
		qPed.put("ANYO", anyoPedido);
		qPed.put("SERIE", seriePedido);
		qPed.put("NUMERO", numeroPedido);
		qPed.put("VALORAR", valorar);
		qPed.put("PENDIENTE", pendiente);
		qPed.put("FORMATO", formato);

		DataRow qPedidos = new DataRow();
		qPedidos.put("ANYO", anyoPedido);
		qPedidos.put("SERIE", seriePedido);
		qPedidos.put("NUMERO", numeroPedido);
		qPedidos.put("CLIENTE", codigoCliente);
		// Year, series and number key the order; the customer code it yields keys CLIENTES and
		// CONTACTOS.
		addQuery("ANYO,SERIE,NUMERO", qPedidos, "VENPEDIDOS");

		DataRow qClientes = new DataRow();
		qClientes.put("CODIGO", codigoCliente);
		qClientes.put("TIPO", tipoCliente);
		qClientes.put("FACMAIL", facMail);
		// No format is taken from the customer or a series here; formato is filled only through
		// the lookup.
		addQuery("CODIGO", qClientes, "CLIENTES");

		DataRow qContactos = new DataRow();
		qContactos.put("TIPO", tipoCliente);
		qContactos.put("CODIGO", codigoCliente);
		qContactos.put("EMAIL", email);
		addQuery("TIPO,CODIGO", qContactos, "CONTACTOS");

		DataRow qFor = new DataRow();
		qFor.put("CODIGO", formato);
		qFor.put("NOMBRE", nombre);
		qFor.put("PEDIDO", new LoadOnly(pedidoField));
		qFor.put("MAILTEXT", new LoadOnly(mailText));
		// The PEDIDO column fills pedidoField, whose store refreshes the subject.
		addLookupQuery("CODIGO", qFor, "FORVENPED", "Formato");

		setFieldMode(formato, Integer.valueOf(1));
		register((DataComponent) formato);
		register((DataComponent) valorar);
		register((DataComponent) pendiente);
		// Valuation starts selected; pending-only starts clear.
		valorar.setSelected(true);
	}

	@Override
	protected void layoutForm(FormPanel f) {
		f.addField("", valorar);
		f.addField("", pendiente);
		f.addFields("Formato:", formato, nombre);
	}

	@Override // EditForm
	public void load() {
		// Summary is refreshed before loading, and again whenever pedidoField is stored.
		refreshSummary();
		super.load();
	}

	/**
	 * Refresh the summary container
	 */
	final void refreshSummary() {
		owner.setFieldValue(0, (String) email.getObject());
		owner.setFieldValue(1, (String) facMail.getObject());
		String pedido = (String) pedidoField.getObject();
		DataRow q = getDataRow();
		Integer anyo = q.getInteger("ANYO");
		String serie = q.getString("SERIE");
		Integer numero = q.getInteger("NUMERO");
		// Subject needs all four parts: text "X", year 7, series "A", number 12 gives "X: 7-A.12";
		// any null clears it.
		if(pedido != null && anyo != null && serie != null && numero != null)
			subject.setObject(pedido + ": " + anyo + '-' + serie + '.' + numero);
		else
			subject.setObject((Object) null);
	}
}
