package app.sales;

import javax.swing.JComponent;

/** The documents made from the order line shown (delivery note or transfer lines), listed in a tab of the line. */
class OrderLineDocuments extends FormBase {

	OrderLineDocuments(OrderContext context, String table, String title) {
		super(context, table, title);
		setInsertEnabled(false);
		setEditable(false);
		setDeleteEnabled(false);
		DataRow row = getRow();
		for (String column : new String[] { "PEDANYO", "PEDSERIE", "PEDNUMERO", "PEDLINEA", "ANYO", "SERIE", "NUMERO", "LINEA" })
			if (!"TRASPLIN".equals(table) || !"SERIE".equals(column))
				row.addColumn(column);
		setKeyColumns("TRASPLIN".equals(table) ? "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA,ANYO,NUMERO,LINEA"
				: "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA,ANYO,SERIE,NUMERO,LINEA");
	}

	/** The tab that lists the documents. */
	JComponent getTabPanel() {
		return getTable();
	}
}
