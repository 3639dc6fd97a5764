/*
 * Collects which delivery note to e-mail (year, series, number), whether it is valued and which
 * mail format to use. It then chains lookups from that key to the customer's e-mail, its FACMAIL
 * value, and the format's name and mail text. Holder objects shared between data rows link the
 * lookups: the customer code bound as CLIENTE in the delivery-note lookup is the CODIGO key of the
 * customer and contact lookups. Whenever albaranField is set, or the form refreshes,
 * refreshSummary pushes the two addresses to the owning dialog and rebuilds the subject.
 */
package app.sales;

import lib.util.ValueSource;
import lib.util.FieldValue;
import lib.util.ValueHolder;

/**
 * Form to send a delivery note by e-mail.
 * Selects the delivery note by year, series and number, and the mail format.
 */
class DeliveryNoteMailForm
		extends EmailForm {

	/**
	 * The dialog that owns this form
	 */
	final DeliveryNoteMailPage owner;

	private TextField
					formato = new LookupField(2),
					nombre = new TextField(40);

	private CheckBox valorar = new CheckBox("Valorar albarán");

	/**
	 * Hold the values bound to EMAIL and FACMAIL; refreshSummary shows them in the owner's two
	 * summary fields, added as "Cliente" and "Facturación".
	 */
	private ValueHolder email = new ValueHolder();
	private ValueHolder facMail = new ValueHolder();
	/**
	 * Its setObject calls refreshSummary on this form, so the subject follows each value the
	 * ALBARAN column of the format lookup binds into it.
	 */
	private ValueHolder albaranField = new AlbaranRefreshListener(this);

	DeliveryNoteMailForm(DeliveryNoteMailPage c) {

		super(c);
		owner = c;
		// These holders are only shared between the rows below; binding one instance in several
		// rows is what links them.
		ValueHolder anyoAlbaran = new ValueHolder();
		ValueHolder serieAlbaran = new ValueHolder();
		ValueHolder numeroAlbaran = new ValueHolder();
		ValueHolder codigoCliente = new ValueHolder();
		ValueHolder tipoCliente = new ValueHolder();

		DataRow qAlb = getDataRow();
		qAlb.bind("ANYO", anyoAlbaran);
		qAlb.bind("SERIE", serieAlbaran);
		qAlb.bind("NUMERO", numeroAlbaran);
		qAlb.bind("ALBVALOR", valorar);
		qAlb.bind("FORMATO", formato);

		DataRow qAlbaranes = new DataRow();
		qAlbaranes.bind("ANYO", anyoAlbaran);
		qAlbaranes.bind("SERIE", serieAlbaran);
		qAlbaranes.bind("NUMERO", numeroAlbaran);
		qAlbaranes.bind("CLIENTE", codigoCliente);
		addLookup("ANYO,SERIE,NUMERO", qAlbaranes, "VENALBARANES");

		DataRow qSeries = new DataRow();
		qSeries.bind("CODIGO", serieAlbaran);
		qSeries.bind("FORMATO", new FieldValue(formato));
		addLookup("CODIGO", qSeries, "VENSERIES");

		DataRow qClientes = new DataRow();
		qClientes.bind("CODIGO", codigoCliente);
		qClientes.bind("TIPO", tipoCliente);
		qClientes.bind("FACMAIL", facMail);
		qClientes.bind("ALBVALOR", new FieldValue(valorar));
		// valorar and formato are bound both in the form's own row and here through FieldValue, so
		// the customer's ALBVALOR and FORVENALB columns are tied to the same widgets.
		qClientes.bind("FORVENALB", new FieldValue(formato));
		addLookup("CODIGO", qClientes, "CLIENTES");

		DataRow qContactos = new DataRow();
		qContactos.bind("TIPO", tipoCliente);
		qContactos.bind("CODIGO", codigoCliente);
		qContactos.bind("EMAIL", email);
		addLookup("TIPO,CODIGO", qContactos, "CONTACTOS");

		DataRow qFor = new DataRow();
		qFor.bind("CODIGO", formato);
		qFor.bind("NOMBRE", nombre);
		qFor.bind("ALBARAN", new FieldValue(albaranField));
		qFor.bind("MAILTEXT", new FieldValue(mailText));
		// Keyed by the format code; binding albaranField here is what triggers refreshSummary.
		addLookup("CODIGO", qFor, "FORVENALB", "Formato");

		setDefaultValue(formato, Integer.valueOf(1));
		register((ValueSource) formato);
		register((ValueSource) valorar);
	}

	@Override
	protected void buildForm(FormPanel f) {
		f.addRow("", valorar);
		f.addRow("Formato:", formato, nombre);
	}

	@Override // EditForm
	public void refresh() {
		// Runs before the base refresh, so the summary is built from the holders as they are at
		// this point.
		refreshSummary();
		super.refresh();
	}

	/**
	 * Refresh the summary container
	 */
	final void refreshSummary() {
		owner.setFieldValue(0, (String) email.getObject());
		owner.setFieldValue(1, (String) facMail.getObject());
		String album = (String) albaranField.getObject();
		DataRow q = getDataRow();
		Integer anyo = q.getInteger("ANYO");
		String serie = q.getString("SERIE");
		Integer numero = q.getInteger("NUMERO");
		// All four parts are needed, otherwise the subject is cleared. Label "Nota", year 5,
		// series "B", number 12 gives "Nota: 5-B.12"; '-' and '.' join as text because the
		// expression starts with a String.
		if(album != null && anyo != null && serie != null && numero != null)
			subject.setObject(album + ": " + anyo + '-' + serie + '.' + numero);
		else
			subject.setObject((Object) null);
	}
}
