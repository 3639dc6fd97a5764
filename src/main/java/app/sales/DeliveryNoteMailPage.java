package app.sales;

import lib.util.XMap;

public class DeliveryNoteMailPage
		extends FormDialog {

	/**
	 * The form of this page
	 */
	private DeliveryNoteMailForm albaranesPage;

	/**
	 * Creates a new <code>DeliveryNoteMailPage</code> instance.
	 *
	 * @param p
	 *            application context
	 */
	public DeliveryNoteMailPage(AppContext2 p) {

		super(p, "Ventas - Albaranes - Envío de e-mail");
		// Summary fields 0 and 1, in this order; the form's refreshSummary writes them by index.
		this.addField("Cliente");
		this.addField("Facturación");
	}

	/**
	 * Creates the report panel
	 *
	 * @return the report panel
	 */
	@Override // FormDialog
	protected ReportTemplate createPanel() {

		return new PrintLineReport();
	}

	/**
	 * Creates the form
	 *
	 * @return the form
	 */
	@Override // FormDialog
	protected EmailForm createForm() {

		albaranesPage = new DeliveryNoteMailForm(this);
		return albaranesPage;
	}

	/**
	 * Creates a map
	 *
	 * @return a map
	 */
	@Override // FormDialog
	protected XMap createMap() {

		// Keys mirror the form's data row; NUMCOPIAS is always 0.
		XMap x = new XMap();
		// albaranesPage is set only by createForm, so this must run after it.
		DataRow q = albaranesPage.getDataRow();
		x.put("ANYO", q.getValue("ANYO"));
		x.put("SERIE", q.getValue("SERIE"));
		x.put("NUMERO", q.getValue("NUMERO"));
		x.put("ALBVALOR", q.getValue("ALBVALOR"));
		x.put("FORMATO", q.getValue("FORMATO"));
		x.put("NUMCOPIAS", 0);
		return x;
	}
}
