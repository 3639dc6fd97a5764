package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Creates the database of a company's year, called on the main database with the company, the
 * movement level, the opening date, the last date and the year (null: the year of the opening
 * date). The database, {@code <main>_<year>_<company>}, gets the schema of getSequenceFilePath()
 * and the initial data of the seed hooks; BDDATOS lists it and ACCESOS gives it to the DBA. Each
 * row returned is a message of its progress. copyBefore and copyAfter give the same schema to a
 * database that a company is copied into (CompanyCopier).
 */
public class AuxiliaryDataCopier extends MessageRowsProcedure {

    private Integer movementLevel;
    private XDate openingDate, lastDate;
    private String companyName;

    // ---------------------------------------------------------------- hooks

    /** The schema of the company-year database. */
    protected String getSequenceFilePath() {
	return ViewUpgrade.SCHEMA;
    }

    /** The menu tree that MENUS of the new database holds (as DatabaseUpgrade869.createMenuCatalog). */
    protected DatabaseInstaller createMenuCatalog() {
	return new DefaultMenuCatalog();
    }

    /**
     * The parameter rows that opening a year reads: the accounts' (PARCONT), the currency (code 1)
     * and the VAT parameters (PARIVA) with the company's bank, code 1, to be filled in later.
     */
    protected void seedInitialData(Connection connection) throws SQLException {
	reportProgress("Parámetros contables...");
	// FECHA0 is the opening, FECHA1 to FECHA12 the last days of the twelve months from it (period
	// ends, FECHA12 the year's end), and FECHA13 the last date of entries.
	StringBuilder sql = new StringBuilder("INSERT INTO PARCONT (CODIGO,NIVMOV");
	for (int i = 0; i < 14; i++) sql.append(",FECHA").append(i);
	sql.append(") VALUES (1,?").append(",?".repeat(14)).append(')');
	try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
	    ps.setObject(1, movementLevel);
	    ps.setObject(2, openingDate);
	    GregorianCalendar month = new GregorianCalendar();
	    month.setTime(openingDate);
	    for (int i = 1; i <= 12; i++) {
		month.set(GregorianCalendar.DATE, 1);
		month.add(GregorianCalendar.MONTH, 1);
		month.add(GregorianCalendar.DATE, -1);
		ps.setObject(i + 2, new XDate(month));
		month.add(GregorianCalendar.DATE, 1);
	    }
	    ps.setObject(15, lastDate);
	    ps.executeUpdate();
	}
	// The customers' group ("Grupo de clientes"): the account of a customer made by the invoice import is it and his code.
	try (PreparedStatement ps = connection.prepareStatement("UPDATE PARCONT SET GCLIENTES=? WHERE CODIGO=1")) {
	    ps.setObject(1, "430");
	    ps.executeUpdate();
	}
	// The journal of the entries made without one (JournalEntry), and the depreciation settings' row.
	try (PreparedStatement ps = connection.prepareStatement("INSERT INTO TDIARIOS (CODIGO,NOMBRE) VALUES (?,?)")) {
	    ps.setObject(1, 1);
	    ps.setObject(2, "General");
	    ps.executeUpdate();
	}
	try (PreparedStatement ps = connection.prepareStatement("INSERT INTO PARAMOR (CODIGO,DIARIO) VALUES (?,?)")) {
	    ps.setObject(1, 1);
	    ps.setObject(2, 1);
	    ps.executeUpdate();
	}
	try (Statement st = connection.createStatement()) {
	    st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE,SIMBOLO) VALUES (1,'Euro','€')");
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO,RLIMITE,RACTUAL,RDIAS,REMNORMA,REMSUFIJO) VALUES ('B',1,0,0,0,'0','000')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco')");
	    // The invoices made from delivery notes register their collections (REGCOB).
	    // The VAT borne is wholly deductible (DEDUCIBLE), unless a series says otherwise.
	    // The records go to the SII and VERI*FACTU as of VAT (TAXTYPE 01), unless their series names another tax.
	    st.executeUpdate("INSERT INTO PARIVA (CODIGO,BANCO,PORRET,REGCOB,DEDUCIBLE,TAXTYPE) VALUES (1,1,0,TRUE,100,'01')");
	}
	try (PreparedStatement ps = connection.prepareStatement("INSERT INTO TAXTYPES (CODIGO,NOMBRE) VALUES (?,?)")) {
	    // The taxes that a series may name (Facturae's codes); the SII and VERI*FACTU send another than 01 to 03 as 05.
	    String[][] taxes = { { "01", "IVA" }, { "02", "IPSI (Ceuta y Melilla)" }, { "03", "IGIC (Canarias)" }, { "05", "Otro" } };
	    for (String[] tax : taxes) {
		ps.setObject(1, tax[0]);
		ps.setObject(2, tax[1]);
		ps.executeUpdate();
	    }
	}
	reportProgress("Tipos de IVA...");
	// The five VAT types (IVABIM1..IVABIM5 of the VAT records) that articles, series and the
	// parameters name, each posted to its own output and input VAT accounts.
	try (PreparedStatement ps = connection.prepareStatement(
		"INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV,CIVAR,CIVAS,CRECR,CRECS) VALUES (?,?,?,?,?,?,?,?)")) {
	    String[] names = { "General", "Reducido", "Superreducido", "Exento", "Reducido 5%" };
	    String[] rates = { "21", "10", "4", "0", "5" }, surcharges = { "5.2", "1.4", "0.5", "0", "0.62" };
	    for (int i = 1; i <= 5; i++) {
		Object[] values = { i, names[i - 1], new BigDecimal(rates[i - 1]), new BigDecimal(surcharges[i - 1]),
			account("477", i), account("472", i), account("477", i), account("472", i) };
		for (int k = 0; k < values.length; k++) ps.setObject(k + 1, values[k]);
		ps.executeUpdate();
	    }
	}
	try (PreparedStatement ps = connection.prepareStatement("INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (?,?)")) {
	    // The methods that the depreciation schedule computes, by their codes.
	    String[] methods = { "Línea recta", "Porcentaje constante", "Suma de dígitos decrecientes", "Suma de dígitos crecientes" };
	    for (int i = 0; i < methods.length; i++) insertValues(ps, i + 1, methods[i]);
	}
	try (PreparedStatement ps = connection.prepareStatement("INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO) VALUES (1,'Contado',5)");
		PreparedStatement cash = connection.prepareStatement("INSERT INTO PARCYP (CODIGO,CUENTACAJA,CASIENTOS,PASIENTOS) VALUES (1,?,FALSE,FALSE)")) {
	    // Payment method 1 (cash, the kind 5 of the collections list), that the customer,
	    // supplier and creditor types name; the cash and bank settings with the cash account, posting
	    // no entries of collections and payments until they are set.
	    ps.executeUpdate();
	    cash.setObject(1, account("570", 0));
	    cash.executeUpdate();
	}
    }

    /** The series of output VAT: "V", the invoices of the sales series. */
    protected void seedVatReport(Connection connection) throws SQLException {
	reportProgress("Series de IVA...");
	LinkedHashMap<String, Object> serie = new LinkedHashMap<>();
	serie.put("CODIGO", "V");
	serie.put("NOMBRE", "Ventas");
	serie.put("CONTRAP", getDefaultCounterpart());
	serie.put("TIPOFAC", "N");
	serie.put("TIPOREG", "V");
	serie.put("TIPOPER", "N");
	serie.put("FORMATO", 1);
	insertRow(connection, "IVASREP", serie);
	// The series of the invoices received, that the purchase settings (PARCOMPRAS.FACSERIE) name.
	LinkedHashMap<String, Object> purchases = new LinkedHashMap<>();
	purchases.put("CODIGO", "C");
	purchases.put("NOMBRE", "Compras");
	purchases.put("CONTRAP", account("600", 0));
	purchases.put("TIPOFAC", "N");
	purchases.put("TIPOREG", "C");
	purchases.put("TIPOPER", "N");
	purchases.put("ISP", false);
	purchases.put("DOCAUTO", false);
	// Its rates, those of the five VAT types.
	try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT CODIGO,PORCENT FROM IVATIPOS")) {
	    while (rs.next()) purchases.put("IVAPOR" + rs.getInt(1), rs.getBigDecimal(2));
	}
	insertRow(connection, "IVASSOP", purchases);
    }

    /**
     * The customer of the sales without a customer (code 1, that of the cash register), with the
     * defaults of a customer, and named as its delivery notes name it.
     */
    protected void seedCatalog(Connection connection) throws SQLException {
	reportProgress("Clientes...");
	LinkedHashMap defaults = getCustomerDefaults();
	LinkedHashMap<String, Object> contact = new LinkedHashMap<>();
	contact.put("TIPO", "C");
	contact.put("CODIGO", 1);
	contact.put("NOMBREF", defaults.get("ENOMBREF"));
	// Its account in the customers' group of PARCONT (GCLIENTES), that its tickets' VAT records post to.
	contact.put("CUENTA", account("430", 1));
	insertRow(connection, "CONTACTOS", contact);
	LinkedHashMap<String, Object> customer = new LinkedHashMap<>();
	customer.put("TIPO", "C");
	customer.put("CODIGO", 1);
	customer.putAll(defaults);
	insertRow(connection, "CLIENTES", customer);
    }

    /** The print formats. */
    protected void seedPrintForms(Connection connection) throws SQLException {
	reportProgress("Formatos de impresión...");
	// Logo 1 (none) and letterhead 1 (the company's name), that the print formats name.
	insertForm(connection, "LOGOTIPOS", "CODIGO,NOMBRE", 1, "Sin logotipo");
	insertForm(connection, "MEMBRETES", "CODIGO,NOMBRE,MEMBRETN,MEMBRETR", 1, "Membrete", companyName, "");
    }

    /** INSERT of a print format's row: its columns, comma-separated, and their values in order. */
    protected void insertForm(Connection connection, String table, String columns, Object... values) throws SQLException {
	LinkedHashMap<String, Object> row = new LinkedHashMap<>();
	String[] names = columns.split(",");
	for (int i = 0; i < names.length; i++) row.put(names[i], values[i]);
	insertRow(connection, table, row);
    }

    /** The data that the year takes from elsewhere, once the initial data is in. */
    protected void copyData(Connection connection) throws SQLException {
    }

    protected LinkedHashMap getFormatDefaults() {
	return new LinkedHashMap<String, Object>();
    }

    protected LinkedHashMap getCustomerDefaults() {
	return new LinkedHashMap<String, Object>();
    }

    protected LinkedHashMap getSupplierDefaults() {
	return new LinkedHashMap<String, Object>();
    }

    protected LinkedHashMap getGroupDefaults() {
	return new LinkedHashMap<String, Object>();
    }

    protected LinkedHashMap getCreditorDefaults() {
	return new LinkedHashMap<String, Object>();
    }

    // ---------------------------------------------------------------- helpers

    /** The counterpart account of the series: sales (700), that of a customer without a sales account, at the movement level. */
    protected String getDefaultCounterpart() {
	StringBuilder account = new StringBuilder("700");
	while (account.length() < (movementLevel == null ? 8 : movementLevel)) account.append('0');
	return account.toString();
    }

    /** The account of a group at the movement level: the group, zeros, and the number (none when 0). */
    protected String account(String group, int number) {
	String suffix = number == 0 ? "" : String.valueOf(number);
	StringBuilder account = new StringBuilder(group);
	while (account.length() + suffix.length() < (movementLevel == null ? 8 : movementLevel)) account.append('0');
	return account.append(suffix).toString();
    }

    /** INSERT of a row given as its columns and values, in order. */
    protected void insertRow(Connection connection, String table, LinkedHashMap row) throws SQLException {
	StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
	StringBuilder values = new StringBuilder();
	for (Object column : row.keySet()) {
	    sql.append(values.length() == 0 ? "" : ",").append(column);
	    values.append(values.length() == 0 ? "?" : ",?");
	}
	try (PreparedStatement ps = connection.prepareStatement(sql.append(") VALUES (").append(values).append(')').toString())) {
	    int i = 1;
	    for (Object value : row.values()) ps.setObject(i++, value instanceof Character ? value.toString() : value);
	    ps.executeUpdate();
	}
    }

    /** Runs an INSERT of a code and a name. */
    protected void insertValues(PreparedStatement statement, int code, String name) throws SQLException {
	statement.setObject(1, code);
	statement.setObject(2, name);
	statement.executeUpdate();
    }

    /** A message of the progress, returned as a row. */
    protected void reportProgress(String text) {
	report(text);
	showProgress(text);
    }

    // ---------------------------------------------------------------- the call

    @Override
    public void execute(XArray args) throws SQLException {
	Integer company = (Integer) args.get(0);
	movementLevel = (Integer) args.get(1);
	openingDate = (XDate) args.get(2);
	lastDate = (XDate) args.get(3);
	Integer year = (Integer) args.get(4);
	if (year == null) {
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setTime(openingDate);
	    year = cal.get(GregorianCalendar.YEAR);
	}
	companyName = readCompanyName(company);
	String url = getConnection().getMetaData().getURL();
	String name = url.substring(url.lastIndexOf('/') + 1) + '_' + year + '_' + company;
	insertYear("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)", company, year);
	try (Statement st = createStatement()) {
	    st.executeUpdate("CREATE DATABASE " + name);
	}
	try (Connection db = openConnection(name, "DBA")) {
	    reportProgress("Creando " + name + "...");
	    runSchema(db, true, true, false);
	    db.setAutoCommit(false);
	    seedInitialData(db);
	    seedVatReport(db);
	    seedCatalog(db);
	    seedPrintForms(db);
	    copyData(db);
	    db.commit();
	    runSchema(db, false, false, true);
	    // A new database starts at the newest version, so its step runs here: the menus, and on a
	    // year without accounts the root accounts, the balances and the ratios.
	    db.setAutoCommit(false);
	    DatabaseUpgrade869.syncMenuCodes(db, createMenuCatalog());
	    db.commit();
	} catch (SQLException | RuntimeException e) {
	    try (Statement st = createStatement()) {
		st.executeUpdate("DROP DATABASE " + name);
	    } catch (SQLException dropped) {
		e.addSuppressed(dropped);
	    }
	    throw e;
	}
	insertYear("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,'DBA')", company, year);
	reportProgress("Ejercicio " + year + " de " + companyName + " creado.");
    }

    private String readCompanyName(Integer company) throws SQLException {
	try (PreparedStatement ps = getConnection().prepareStatement("SELECT NOMBRE FROM EMPRESAS WHERE CODIGO=?")) {
	    ps.setObject(1, company);
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) throw new SQLException("No existe la empresa " + company + ".");
		return rs.getString(1);
	    }
	}
    }

    private void insertYear(String sql, Integer company, Integer year) throws SQLException {
	try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
	    ps.setObject(1, company);
	    ps.setObject(2, year);
	    ps.executeUpdate();
	}
    }

    /**
     * Runs the statements of the schema of the kinds given: tables and indexes, the rows it holds
     * (the VERSION of a new database), views with the foreign keys of ALTER TABLE (the accounts' ones,
     * which the rows of a new year or of a copy name before they stand in CUENTAS). Each one commits on
     * its own, as the engine changes tables only outside a transaction.
     */
    private void runSchema(Connection db, boolean tables, boolean rows, boolean views) throws SQLException {
	db.setAutoCommit(true);
	try (Statement st = db.createStatement()) {
	    for (String sql : ViewUpgrade.statements(getSequenceFilePath())) {
		String[] words = sql.split("\\s+", 3);
		boolean view = words.length > 1 && words[1].equalsIgnoreCase("VIEW") || words[0].equalsIgnoreCase("ALTER"),
			insert = words[0].equalsIgnoreCase("INSERT");
		if (view ? views : insert ? rows : tables) st.executeUpdate(sql);
	    }
	}
    }

    // ---------------------------------------------------------------- copy of a company

    /** Before a company is copied into a new database: the tables and indexes of the schema. */
    public static void copyBefore(Procedure copier, Connection database, String name) throws SQLException {
	copier.showProgress("Tablas de " + name + "...");
	new AuxiliaryDataCopier().runSchema(database, true, false, false);
    }

    /** After the copy: the views of the schema. */
    public static void copyAfter(Procedure copier, Connection database, String name) throws SQLException {
	copier.showProgress("Vistas de " + name + "...");
	new AuxiliaryDataCopier().runSchema(database, false, false, true);
    }
}
