package app.sales;

/**
 * Read-only contact records (CONTACTOS) under the code of the customer shown in linesTab.
 */
class ContactsTab extends FormBase {

	final ContractWindow contract;

	ContactsTab(ContractWindow parent) {
		super(parent, "CONTACTOS", "Contactos");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CODIGO");
		data.addColumn("TIPO");
		setKeyColumns("CODIGO,TIPO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.addColumn("TIPO", "T", 1, "CODIGO,TIPO");
		table.addColumn("NOMBREF", "Nombre", 40);
	}
}
