package app.sales;

import lib.util.XMap;

public class OrderMailPage
	extends FormDialog {

	/**
	 * The form of this page
	 */
	private OrderMailForm pedidosPage;

	/**
	 * Creates a new <code>OrderMailPage</code> instance.
	 *
	 * @param p
	 *            application context
	 */
	public OrderMailPage(AppContext2 p) {

		super(p, "Ventas - Pedidos - Envío de e-mail");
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

		// Orders are printed with the sales order cards report.
		return new SalesOrderCardsReport();
	}
	
	/**
	 * Creates the order form
	 *
	 * @return the order form
	 */
	@Override // FormDialog
	protected EmailForm createForm() {

		pedidosPage = new OrderMailForm(this);
		return pedidosPage;
	}

	/**
	 * Creates a map
	 *
	 * @return a map
	 */
	@Override // FormDialog
	protected XMap createMap() {

		// VALORAR and PENDIENTE carry the two checkbox states; NUMCOPIAS is always 0.
		XMap x = new XMap();
		// pedidosPage is set only by createForm, so this must run after it.
		DataRow q = pedidosPage.getDataRow();
		x.put("ANYO", q.getValue("ANYO"));
		x.put("SERIE", q.getValue("SERIE"));
		x.put("NUMERO", q.getValue("NUMERO"));
		x.put("VALORAR", q.getValue("VALORAR"));
		x.put("PENDIENTE", q.getValue("PENDIENTE"));
		x.put("FORMATO", q.getValue("FORMATO"));
		x.put("NUMCOPIAS", 0);
		return x;
	}
}
