package app.sales;

/**
 * Read-only list of the delivery notes of the contract selected in contractPanel. Search is
 * allowed; insert, edit and print are off.
 */
class ContractDeliveriesTab extends FormBase {

	final ContractForm contract;

	ContractDeliveriesTab(ContractForm parent) {
		super(parent, "CTOSALB", "Albaranes");
		contract = parent;

		setInsertEnabled(false);
		setEditEnabled(false);
		setPrintEnabled(false);
		setSearchEnabled(true);

		addFilterFields();
		addColumns();
	}

	private void addFilterFields() {
		DataRow data = currentRow();
		data.addField("CONTRATO");
		data.addField("ALBANYO");
		data.addField("ALBSERIE");
		data.addField("ALBNUMERO");
		setKeyFields("CONTRATO,ALBANYO,ALBSERIE,ALBNUMERO");
		setParent(contract.contractPanel);
	}

	private void addColumns() {
		CobrosTable table = getTable();
		// Every key is sorted descending, so later years and higher series and numbers come first.
		String sort = "CONTRATO DESC,ALBANYO DESC,ALBSERIE DESC,ALBNUMERO DESC";
		table.addSortedColumn("ALBANYO", "Año", 4, sort);
		table.addSortedTextColumn("ALBSERIE", "S", 2, sort);
		table.addSortedColumn("ALBNUMERO", "Nº", 6, sort);
		// Joins VENALBARANES as alias A on year, series and number. The A.* columns below depend
		// on this alias.
		table.addRelatedColumn("ALBANYO,ALBSERIE,ALBNUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
		table.addTextColumn("A.FECHA", "Fecha");
		table.addDecimalColumn("A.TOTALBARAN", "Total bruto", 9, 2);
		table.addTextColumn("A.FACSERIE", "", 2);
		table.addColumn("A.FACNUMERO", "Factura", 6);
		// This join reads A's invoice columns, so it must come after the A join. It supplies alias
		// F for F.FECHA.
		table.addRelatedColumn("A.FACANYO,A.FACSERIE,A.FACNUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
		table.addTextColumn("F.FECHA", "F. factura");
	}

	@Override
	public void refreshLinks() {
		DataRow data = currentRow();
		// Maps the ALB* fields of the row onto the ANYO, SERIE, NUMERO key of VENALBARANES.
		DataRow link = new DataRow("ANYO", "SERIE", "NUMERO");
		link.put("ANYO", data.get("ALBANYO"));
		link.put("SERIE", data.get("ALBSERIE"));
		link.put("NUMERO", data.get("ALBNUMERO"));
		getLinks().link("VENALBARANES", link);
	}

}
