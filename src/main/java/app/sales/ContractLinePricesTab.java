/*
 * Read-only history of earlier prices for one contract line, keyed by contract, line and date,
 * with the lines tab as master.
 */
package app.sales;

class ContractLinePricesTab extends FormBase {

	final ContractForm contract;

	ContractLinePricesTab(ContractForm parent) {
		super(parent, "CTOSLINANT", "Precios anteriores");
		contract = parent;

		setInsertEnabled(false);
		setEditable(false);
		setPrintEnabled(false);

		addFilterFields();
		addColumns();
	}

	private void addFilterFields() {
		DataRow data = getRow();
		data.addColumn("CONTRATO");
		data.addColumn("LINEA");
		data.addColumn("FECHA");
		setKeyColumns("CONTRATO,LINEA,FECHA");
		setMaster(contract.lines);
	}

	private void addColumns() {
		CobrosTable table = getTable();
		table.addColumn("FECHA", "Fecha", "CONTRATO DESC,LINEA DESC,FECHA DESC");
		table.addColumn("PRECIO", "Precio", 6);
		table.addHiddenColumn("ANUAL");
		// Untitled one-character marker: A for an annual price and m for a monthly one, taken from
		// the hidden ANUAL flag.
		table.addComputedColumn("", 1, row -> {
			Boolean anual = row.getBoolean("ANUAL");
			return anual ? "A" : "m";
		});
	}

}
