/*
 * Read-only list of the delivery notes attached to a contract, shown as a detail of the contract
 * panel. Each row is keyed by contract plus delivery year, series and number, and is joined to the
 * delivery header for its date and gross total and then to the invoice for its date. refreshLinks
 * turns the selected row into a link to that delivery note.
 */
package app.sales;

class ContractDeliveriesTab extends FormBase {

	final ContractForm contract;

	ContractDeliveriesTab(ContractForm parent) {
		super(parent, "CTOSALB", "Albaranes");
		contract = parent;

		// Browse-only tab: no insert, edit or print, but search stays available.
		setInsertEnabled(false);
		setEditable(false);
		setPrintEnabled(false);
		setSearchEnabled(true);

		addFilterFields();
		addColumns();
	}

	private void addFilterFields() {
		DataRow data = getRow();
		data.addColumn("CONTRATO");
		data.addColumn("ALBANYO");
		data.addColumn("ALBSERIE");
		data.addColumn("ALBNUMERO");
		setKeyColumns("CONTRATO,ALBANYO,ALBSERIE,ALBNUMERO");
		setMaster(contract.contractPanel);
	}

	private void addColumns() {
		CobrosTable table = getTable();
		String sort = "CONTRATO DESC,ALBANYO DESC,ALBSERIE DESC,ALBNUMERO DESC";
		table.addColumn("ALBANYO", "Año", 4, sort);
		table.addColumn("ALBSERIE", "S", 2, sort);
		table.addColumn("ALBNUMERO", "Nº", 6, sort);
		// The A alias created here is what the A.* columns read, and F then joins on the invoice
		// key held in A.
		table.addJoin("ALBANYO,ALBSERIE,ALBNUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
		table.addColumn("A.FECHA", "Fecha");
		table.addDecimalColumn("A.TOTALBARAN", "Total bruto", 9, 2);
		table.addColumn("A.FACSERIE", "", 2);
		table.addColumn("A.FACNUMERO", "Factura", 6);
		table.addJoin("A.FACANYO,A.FACSERIE,A.FACNUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
		table.addColumn("F.FECHA", "F. factura");
	}

	@Override
	public void refreshLinks() {
		DataRow data = getRow();
		DataRow link = new DataRow("ANYO", "SERIE", "NUMERO");
		link.set("ANYO", data.getValue("ALBANYO"));
		link.set("SERIE", data.getValue("ALBSERIE"));
		link.set("NUMERO", data.getValue("ALBNUMERO"));
		getLinks().link("VENALBARANES", link);
	}

}
