/*
 * Collects the order to e-mail by year, series and number, along with the valued and pending-only
 * options and the mail format. It then chains lookups from the order to its customer, the contact
 * e-mail, and the format's name and mail text. Shared holder objects link the rows, so the
 * customer code bound from the order is the key of the customer and contact lookups. Unlike the
 * delivery-note and invoice forms, no series or customer lookup here binds formato. Setting
 * pedidoField, or refreshing the form, rebuilds the summary and the subject.
 */
package app.sales;

import lib.util.ValueSource;
import lib.util.FieldValue;
import lib.util.ValueHolder;

/**
 * Form to send an order by e-mail.
 * Selects the order by year, series and number, and the mail format.
 */
class OrderMailForm
	extends EmailForm {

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
	/**
	 * Setting it from the PEDIDO column of the format lookup calls refreshSummary.
	 */
	private ValueHolder pedidoField = new PedidoRefreshListener(this);

	OrderMailForm(OrderMailPage c) {

		super(c);
		owner = c;
		ValueHolder anyoPedido = new ValueHolder();
		ValueHolder seriePedido = new ValueHolder();
		ValueHolder numeroPedido = new ValueHolder();
		ValueHolder codigoCliente = new ValueHolder();
		ValueHolder tipoCliente = new ValueHolder();

		DataRow qPed = getDataRow();
		qPed.bind("ANYO", anyoPedido);
		qPed.bind("SERIE", seriePedido);
		qPed.bind("NUMERO", numeroPedido);
		qPed.bind("VALORAR", valorar);
		qPed.bind("PENDIENTE", pendiente);
		// VALORAR and PENDIENTE are columns of the form's own row, which OrderMailPage.createMap
		// copies into the report map.
		qPed.bind("FORMATO", formato);

		DataRow qPedidos = new DataRow();
		qPedidos.bind("ANYO", anyoPedido);
		qPedidos.bind("SERIE", seriePedido);
		qPedidos.bind("NUMERO", numeroPedido);
		qPedidos.bind("CLIENTE", codigoCliente);
		addLookup("ANYO,SERIE,NUMERO", qPedidos, "VENPEDIDOS");

		DataRow qClientes = new DataRow();
		qClientes.bind("CODIGO", codigoCliente);
		qClientes.bind("TIPO", tipoCliente);
		qClientes.bind("FACMAIL", facMail);
		addLookup("CODIGO", qClientes, "CLIENTES");

		DataRow qContactos = new DataRow();
		qContactos.bind("TIPO", tipoCliente);
		qContactos.bind("CODIGO", codigoCliente);
		qContactos.bind("EMAIL", email);
		addLookup("TIPO,CODIGO", qContactos, "CONTACTOS");

		DataRow qFor = new DataRow();
		qFor.bind("CODIGO", formato);
		qFor.bind("NOMBRE", nombre);
		qFor.bind("PEDIDO", new FieldValue(pedidoField));
		qFor.bind("MAILTEXT", new FieldValue(mailText));
		addLookup("CODIGO", qFor, "FORVENPED", "Formato");

		setDefaultValue(formato, Integer.valueOf(1));
		register((ValueSource) formato);
		register((ValueSource) valorar);
		register((ValueSource) pendiente);
		// Selected after registering, so the valued option starts checked.
		valorar.setSelected(true);
	}

	@Override
	protected void buildForm(FormPanel f) {
		f.addRow("", valorar);
		f.addRow("", pendiente);
		f.addRow("Formato:", formato, nombre);
	}

	@Override // EditForm
	public void refresh() {
		refreshSummary();
		super.refresh();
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
		// For example "Pedido", 8, "C", 3 gives "Pedido: 8-C.3"; any null part clears the subject.
		if(pedido != null && anyo != null && serie != null && numero != null)
			subject.setObject(pedido + ": " + anyo + '-' + serie + '.' + numero);
		else
			subject.setObject((Object) null);
	}
}
