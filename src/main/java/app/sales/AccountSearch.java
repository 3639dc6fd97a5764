package app.sales;

import java.sql.Connection;

/**
 * The movement accounts whose name holds a text, for the account window's "Consultar cuentas con
 * mismo nombre": the user picks one of them.
 */
class AccountSearch extends TableDefinition {

    private String searchText;

    AccountSearch(AppContext2 context, Connection connection, AccountingParams config) {
	super(context, "Cuentas con el mismo nombre", "CUENTAS", "CODIGO");
	if (this.connection == null) this.connection = connection;
	addColumn("CODIGO", "Código", config.getMovementLevel(), "CODIGO");
	addColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
	DataRow level = new DataRow("NIVEL");
	level.set("NIVEL", config.getMovementLevel());
	setFilter(level);
    }

    /** The text the names listed hold; blank lists every movement account. */
    void setSearchText(String text) {
	searchText = text == null ? "" : text.trim();
    }

    /** Shows the accounts; true when the user chose one. */
    boolean showDialog() {
	showSelector();
	return isFound();
    }

    /** Keeps the accounts whose name holds the text, whatever its case. */
    @Override
    public boolean onRowLoaded(DataRow row) {
	String name = row.getString("NOMBRE");
	return searchText == null || (name != null && name.toUpperCase().contains(searchText.toUpperCase()));
    }
}
