package app.sales;

/**
 * Read-only contact records (CONTACTOS) under the code of the customer shown in linesTab.
 */
class ContactsTab extends CustomerListTab {

	ContactsTab(ContractWindow parent) {
		super(parent, "CONTACTOS", "Contactos", "CODIGO,TIPO");

		CobrosTable table = getTable();
		table.addColumn("TIPO", "T", 1, "CODIGO,TIPO");
		table.addColumn("NOMBREF", "Nombre", 40);
	}
}
