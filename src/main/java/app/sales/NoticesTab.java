/*
 * Read-only list of notices for the customer selected in the window's linesTab, attached through
 * CODIGO. Rows are keyed by customer, date, year and number and sorted newest first. Situation
 * codes 0 to 3 are shown as text, and refreshLinks links the selected notice into AVISOS.
 */
package app.sales;

class NoticesTab extends FormBase {

	final ContractWindow contract;

	NoticesTab(ContractWindow parent) {
		super(parent, "AVISOS", "Avisos");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);
		setPrintEnabled(false);
		setSearchEnabled(true);

		addFilterFields();
	}

	private void addFilterFields() {
		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("FECHA");
		data.addColumn("ANYO");
		data.addColumn("NUMERO");
		setKeyColumns("CLIENTE,FECHA,ANYO,NUMERO");
		setMaster(contract.linesTab, "CODIGO");

		addColumns();
	}

	private void addColumns() {
		CobrosTable table = getTable();
		table.addColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,NUMERO DESC");
		table.addColumn("NUMERO", "Nº", 6);
		table.addHiddenColumn("SITUACION");
		// Codes outside 0 to 3, null included, show as ?.
		table.addComputedColumn("Situación", 10, row -> {
			String situacion = row.getString("SITUACION");
			if ("0".equals(situacion)) {
				return "Pendiente";
			} else if ("1".equals(situacion)) {
				return "Leído";
			} else if ("2".equals(situacion)) {
				return "En curso";
			} else if ("3".equals(situacion)) {
				return "Finalizado";
			}
			return "?";
		});
		table.addColumn("USUARIO", "Usuario", 15);
		table.addColumn("OBSERV", "Descripción", 30);
	}

	@Override
	public void refreshLinks() {
		DataRow link = new DataRow("ANYO", "NUMERO");
		// The link row is declared with ANYO and NUMERO and filled from the whole current row.
		link.putAll(getRow());
		getLinks().link("AVISOS", link);
	}

}
