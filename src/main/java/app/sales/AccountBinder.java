package app.sales;

import lib.util.ValueSource;

/**
 * Joins an accounting account code field to the field that shows the account's name (CUENTAS), and
 * expands the short way of typing an account: "43.1" with accounts of 8 digits is 43000001.
 */
public final class AccountBinder {

    private AccountBinder() {
    }

    public static void bind(Object owner, ValueSource code, ValueSource name, String caption) {
	Dictionaries.bind(owner, code, name, "CUENTAS", caption);
    }

    /** As {@link #bind(Object, ValueSource, ValueSource, String)}, the account's imputation going to its field too. */
    public static void bind(BaseForm owner, ValueSource code, ValueSource name, ValueSource imputation, String caption) {
	DataRow account = new DataRow();
	account.bind("CODIGO", code);
	account.bind("NOMBRE", name);
	account.bind("IMPUTACION", imputation);
	owner.addLookup("CODIGO", account, "CUENTAS", caption);
    }

    /** As {@link #bind(BaseForm, ValueSource, ValueSource, ValueSource, String)}, on a dialog. */
    public static void bind(DataDialog owner, ValueSource code, ValueSource name, ValueSource imputation, String caption) {
	DataRow account = new DataRow();
	account.bind("CODIGO", code);
	account.bind("NOMBRE", name);
	account.bind("IMPUTACION", imputation);
	owner.showOptionDialog("CODIGO", account, "CUENTAS", caption);
    }

    /** Shows the entries of an account (APUNTES), by date, in a list of the connection given. */
    public static void openAccountReport(java.sql.Connection connection, String account) {
	if (account == null || account.isBlank()) return;
	TableDefinition list = new TableDefinition(null, "Apuntes de la cuenta " + account.trim(), "APUNTES", "ASIENTO,LINEA");
	list.connection = connection;
	list.addColumn("FECHA", "Fecha", 10, "CUENTA,FECHA");
	list.addColumn("ASIENTO", "Asiento", 6);
	list.addColumn("LINEA", "Ap.", 4);
	list.addColumn("CONCEP", "Concepto", 8);
	list.addColumn("DOCUM", "Documento", 12);
	list.addComputedColumn("Debe", 12, 2, row -> row.getBoolean("ESDEBE") ? row.getValue("VALOR") : null);
	list.addComputedColumn("Haber", 12, 2, row -> row.getBoolean("ESDEBE") ? null : row.getValue("VALOR"));
	list.addHiddenColumn("ESDEBE");
	list.addHiddenColumn("VALOR");
	list.sortKey = "CUENTA,FECHA";
	DataRow filter = new DataRow("CUENTA");
	filter.set("CUENTA", account.trim());
	list.setFilter(filter);
	list.showSelector();
    }

    /** The account typed with a dot, filled with zeros at the dot up to the given length. */
    public static String format(int length, String account) {
	int dot = account.indexOf('.');
	if (dot < 0) return account;
	String head = account.substring(0, dot), tail = account.substring(dot + 1);
	int zeros = length - head.length() - tail.length();
	return zeros < 0 ? head + tail : head + "0".repeat(zeros) + tail;
    }

    /** An account code of an imported file as the company's account: the short form expanded to the movement level. */
    public static String mapAccount(AppContext2 context, String account) throws java.sql.SQLException {
	return format(new AccountingParams(context.getConnection()).getMovementLevel(), account);
    }
}
