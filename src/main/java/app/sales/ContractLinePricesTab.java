package app.sales;

/**
 * Read-only history of earlier prices of the selected contract line, newest date first.
 */
class ContractLinePricesTab extends FormBase {

	final ContractForm contract;

	ContractLinePricesTab(ContractForm parent) {
		super(parent, "CTOSLINANT", "Precios anteriores");
		contract = parent;

		setInsertEnabled(false);
		setEditEnabled(false);
		setPrintEnabled(false);

		addFilterFields();
		addColumns();
	}

	private void addFilterFields() {
		DataRow data = currentRow();
		data.addField("CONTRATO");
		data.addField("LINEA");
		data.addField("FECHA");
		setKeyFields("CONTRATO,LINEA,FECHA");
		setParent(contract.lines);
	}

	private void addColumns() {
		CobrosTable table = getTable();
		table.addSortedTextColumn("FECHA", "Fecha", "CONTRATO DESC,LINEA DESC,FECHA DESC");
		table.addAmountColumn("PRECIO", "Precio", 6);
		table.addHiddenColumn("ANUAL");
		// A one-letter marker: "A" for annual and "m" for monthly.
		table.addComputedTextColumn("", 1, row -> {
			Boolean anual = row.getBoolean("ANUAL");
			return anual ? "A" : "m";
		});
	}

}
