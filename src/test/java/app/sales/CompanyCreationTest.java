package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The creation of a company's first year (GEST_CREAR_EMPRESA) on the main database. */
class CompanyCreationTest {

    static Connection main;

    @BeforeAll
    static void mainDatabase() throws Exception {
	mainDatabase("GEST");
    }

    /** A main database of the given name; the local driver keeps the data folder of its first use. */
    static void mainDatabase(String name) throws Exception {
	File data = Files.createTempDirectory("bd4emp").toFile();
	// Each class's data folder goes when the test run ends, so that runs do not fill the disk.
	Runtime.getRuntime().addShutdownHook(new Thread(() -> {
	    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(data.toPath())) {
		files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	    } catch (java.io.IOException e) {
		// What is left stays in the temporary folder.
	    }
	}));
	System.setProperty("security.data", data.getPath());
	new File(data, name + "/wal").mkdirs();
	new LDriver();
	XDriver.addProcedure("GEST_CREAR_EMPRESA", QuoteLineSource.class);
	XDriver.addProcedure("GEST_CREAR_EJERCICIO", DefaultDataInstaller.class);
	XDriver.addProcedure("GET_EMPRESA", GetCompanyProcedure.class);
	XDriver.addProcedure("IMPORTAR_CONT", ImportContracts.class);
	XDriver.addProcedure("MULTI_INSERT", InsertBatch.class);
	XDriver.addProcedure("NIC_CREAR_CUENTAS_RAIZ", RootAccountsCreator.class);
	XDriver.addProcedure("NIC_CREAR_BALANCES", BalanceLayoutsCreator.class);
	XDriver.addProcedure("NIC_CREAR_RATIOS", RatiosCreator.class);
	main = new EngineConnection("jdbc:bd4://" + name, "DBA", "SQL");
	main.setAutoCommit(false);
	try (Statement st = main.createStatement()) {
	    for (String sql : ViewUpgrade.statements("/apl/gest/prog/principal.sql")) st.executeUpdate(sql);
	}
	main.commit();
	try (Statement st = main.createStatement()) {
	    st.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (1,'Ferretería Ejemplo')");
	}
	main.commit();
    }

    static List<String> rows(Connection c, String sql) throws SQLException {
	List<String> out = new ArrayList<>();
	try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
	    int n = rs.getMetaData().getColumnCount();
	    while (rs.next()) {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= n; i++) b.append(i > 1 ? "," : "").append(rs.getObject(i));
		out.add(b.toString());
	    }
	}
	return out;
    }

    /** Company 1's first year (2026) made on a new main database of the name, and opened. */
    static Connection year(String database) throws Exception {
	mainDatabase(database);
	create(1);
	return new EngineConnection("jdbc:bd4://" + database + "_2026_1", "DBA", "SQL");
    }

    /** Runs an INSERT of a year's table whose first parameter is the date (yyyymmdd) and the rest follow. */
    static void insert(Connection year, String sql, int date, Object... more) throws SQLException {
	try (PreparedStatement ps = year.prepareStatement(sql)) {
	    ps.setObject(1, new XDate(date));
	    for (int i = 0; i < more.length; i++) ps.setObject(i + 2, more[i]);
	    ps.executeUpdate();
	}
    }

    /** Runs a statement with the values given for its parameters. */
    static void execute(Connection year, String sql, Object... values) throws SQLException {
	try (PreparedStatement ps = year.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ps.executeUpdate();
	}
    }

    /** The program's context on a year's connection, raising the errors it is handed; granted gives every permission. */
    static AppContext2 context(Connection year, boolean granted) {
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> year;
	    case "getName" -> "FERRETERIA EJEMPLO";
	    case "hasPermission" -> granted ? Boolean.TRUE : null;
	    case "hasModule" -> Boolean.FALSE;
	    case "handleError" -> throw (Throwable) args[0];
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		handler);
    }

    /** The text of each page of the report printed for the values on the year, read back from its PDF written to the file. */
    static List<String> pdfPages(ReportJob report, DataRow params, Connection year, File file) throws Exception {
	JobRunner runner = report.createRunner(params);
	ReportSection2 sheet = runner.createDefaultPage(runner.getPageArea(), year, params);
	return pdfPages(runner, runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, params)), file);
    }

    /**
     * Aceptar in the print dialog that a window's Print opened, with "PDF" as its destination: the text of the PDF
     * that the report writes (to the temporary folder).
     */
    static String printedPdf() throws Exception {
	ReportWindow dialog = DesktopStartTest.find(ReportWindow.class);
	long start = System.currentTimeMillis();
	EventQueue.invokeLater(() -> {
	    dialog.owner.setDestination("PDF");
	    dialog.pressAccept();
	});
	File[] found = {};
	for (int i = 0; i < 400 && found.length == 0; i++) {
	    Thread.sleep(50);
	    found = new File(System.getProperty("java.io.tmpdir")).listFiles(f -> f.getName().startsWith("documento_")
		    && f.getName().endsWith(".pdf") && f.lastModified() >= start - 1000 && f.length() > 0);
	}
	assertTrue(found.length > 0, "no PDF written");
	Thread.sleep(200);
	PdfReader reader = new PdfReader(found[0].getPath());
	StringBuilder text = new StringBuilder();
	for (int page = 1; page <= reader.getNumberOfPages(); page++) text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
	reader.close();
	found[0].delete();
	return text.toString();
    }

    /** The text of each of the pages, written by the runner to the file as a PDF and read back. */
    static List<String> pdfPages(JobRunner runner, List<ReportPage[]> sheets, File file) throws Exception {
	runner.writePdf(new PdfDocument(file, null, null, true), sheets);
	PdfReader reader = new PdfReader(file.getPath());
	List<String> pages = new ArrayList<>();
	for (int page = 1; page <= reader.getNumberOfPages(); page++) pages.add(new PdfTextExtractor(reader).getTextFromPage(page));
	reader.close();
	return pages;
    }

    static List<String> create(Integer company) throws SQLException {
	return call("GEST_CREAR_EMPRESA", company, new XDate(20260101), new XDate(20270430), null);
    }

    static List<String> call(String procedure, Integer company, XDate opening, XDate last, Integer year) throws SQLException {
	List<String> messages = new ArrayList<>();
	try (PreparedStatement ps = main.prepareStatement("CALL " + procedure + " (?,?,?,?,?)")) {
	    ps.setObject(1, company);
	    ps.setObject(2, 8);
	    ps.setObject(3, opening);
	    ps.setObject(4, last);
	    ps.setObject(5, year);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) messages.add(rs.getString(1));
	    }
	}
	main.commit();
	return messages;
    }

    @Test
    void theFirstYearGetsItsDatabaseWithSchemaDataAndNewestVersion() throws Exception {
	List<String> messages = create(1);
	assertEquals("Ejercicio 2026 de Ferretería Ejemplo creado.", messages.get(messages.size() - 1));
	assertEquals(List.of("1,2026"), rows(main, "SELECT EMPRESA,ANYO FROM BDDATOS WHERE ANYO=2026"));
	assertEquals(List.of("DBA,1,2026"), rows(main, "SELECT USUARIO,EMPRESA,ANYO FROM ACCESOS WHERE ANYO=2026"));
	try (Connection year = new EngineConnection("jdbc:bd4://GEST_2026_1", "DBA", "SQL")) {
	    year.setAutoCommit(false);
	    assertEquals(List.of("8,01-01-2026,30-04-2027"), rows(year, "SELECT NIVMOV,FECHA0,FECHA13 FROM PARCONT WHERE CODIGO=1"));
	    // The periods end on the months' last days: 15 January is in period 1, and FECHA12 ends the year.
	    assertEquals(List.of("31-01-2026,28-02-2026,31-12-2026"), rows(year, "SELECT FECHA1,FECHA2,FECHA12 FROM PARCONT WHERE CODIGO=1"));
	    // The cash register refers to the warehouse, series, VAT series, forms and customer seeded beside it.
	    assertEquals(List.of("1,1,T,V,1,1"), rows(year, "SELECT ALMACEN,NUMERO,IVASTIC,VENSERIE,FORTICKET,CLIENTE FROM CAJASPV"));
	    assertEquals(List.of("T,70000000", "V,70000000"), rows(year, "SELECT CODIGO,CONTRAP FROM IVASREP ORDER BY CODIGO"));
	    // The till's settings name accounting concepts that stand beside them.
	    assertEquals(List.of("Cobro en efectivo,Cierre de caja"), rows(year, "SELECT E.NOMBRE,Z.NOMBRE FROM PARTPV P,CONCONT E,CONCONT Z"
		    + " WHERE P.CONEFECTIVO=E.CODIGO AND P.CONCIERRE=Z.CODIGO"));
	    assertEquals(List.of("V"), rows(year, "SELECT VENSERIE FROM PARVENTAS"));
	    // The menu tree stands in MENUS, as the 8.6.9_01 step leaves it, so profiles can link to it.
	    assertEquals(new DefaultInstaller().getCodes().size(), rows(year, "SELECT CODIGO FROM MENUS").size());
	    // The year opens: its parameters and its company (GET_EMPRESA, in the main database) are read.
	    AccountingParams params = new AccountingParams(year);
	    assertEquals("Ferretería Ejemplo", params.getName());
	    assertEquals(8, params.getMovementLevel());
	    assertEquals("€", params.getCurrencySymbol());
	    // A new database is at the newest version: opening it runs no step.
	    assertEquals("8.6.9_01", new DbVersion(year).toString());
	    assertFalse(new SalesDatabaseUpdater(null).upgrade(year, "SQL", new SalesUpdateRegistry(null)));
	}
    }

    @Test
    void anotherYearOpensOnTheFirstOfJanuary() throws Exception {
	call("GEST_CREAR_EJERCICIO", 1, null, null, 2027);
	try (Connection year = new EngineConnection("jdbc:bd4://GEST_2027_1", "DBA", "SQL")) {
	    assertEquals(List.of("01-01-2027,30-04-2028"), rows(year, "SELECT FECHA0,FECHA13 FROM PARCONT WHERE CODIGO=1"));
	}
    }

    @Test
    void aYearFromTheAccountingDatabaseTakesItsAccounts() throws Exception {
	new File(System.getProperty("security.data"), "CONTA/wal").mkdirs();
	try (Connection conta = new EngineConnection("jdbc:bd4://CONTA", "DBA", "SQL"); Statement st = conta.createStatement()) {
	    st.executeUpdate("CREATE TABLE PARCONT (CODIGO INTEGER NOT NULL,NIVMOV INTEGER NOT NULL,FECHA0 DATE,FECHA13 DATE,PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(40) NOT NULL,NIVEL INTEGER NOT NULL,PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA13) VALUES (1,9,'2025-01-01','2026-04-30')");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('570000000','Caja',9)");
	}
	if (GraphicsEnvironment.isHeadless()) {
	    try (PreparedStatement ps = main.prepareStatement("CALL IMPORTAR_CONT (?,?,?,?,?)")) {
		Object[] values = { 1, 9, new XDate(20250101), new XDate(20260430), "CONTA" };
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		ps.executeQuery().close();
	    }
	    main.commit();
	} else {
	    // The company menu's "Crear ejercicio desde contabilidad": the company, the database, "Sí"; the window closes as the import starts.
	    List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
	    AppContext2 desktop = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		    (proxy, method, args) -> switch (method.getName()) {
		    case "getConnection" -> main;
		    case "getCredentials" -> new AccountCredentials("DBA", "SQL");
		    case "getLogStream" -> System.out;
		    case "handleError" -> errors.add((Throwable) args[0]);
		    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
		    });
	    ImportContabilidadAction action = DesktopStartTest.onEdt(() -> new ImportContabilidadAction(desktop));
	    DataRow values = action.dialog.getParams();
	    EventQueue.invokeAndWait(() -> {
		action.open();
		values.set("EMPRESA", 1);
		values.set("NOMBRE", "CONTA");
	    });
	    EventQueue.invokeLater(() -> action.dialog.runTask(action.dialog::accept));
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
	    File created = new File(System.getProperty("security.data"), "GEST_2025_1");
	    for (int i = 0; i < 600 && (!created.isDirectory() || rows(main, "SELECT ANYO FROM BDDATOS WHERE ANYO=2025").isEmpty()) && errors.isEmpty(); i++)
		Thread.sleep(50);
	    assertEquals(List.of(), errors);
	    assertFalse(DesktopStartTest.onEdt(action.dialog::isVisible));
	}
	try (Connection year = new EngineConnection("jdbc:bd4://GEST_2025_1", "DBA", "SQL")) {
	    assertEquals(List.of("570000000,Caja,9"), rows(year, "SELECT CODIGO,NOMBRE,NIVEL FROM CUENTAS"));
	    assertEquals(List.of("9,01-01-2025"), rows(year, "SELECT NIVMOV,FECHA0 FROM PARCONT"));
	    assertEquals(List.of("1"), rows(year, "SELECT NUMERO FROM CAJASPV"));
	}
    }

    @Test
    void anUnknownCompanyCreatesNothing() throws Exception {
	SQLException e = assertThrows(SQLException.class, () -> create(9));
	main.rollback();
	assertTrue(e.getMessage().contains("No existe la empresa 9"), e.getMessage());
	assertFalse(new File(System.getProperty("security.data"), "GEST_2026_9").exists());
    }

    @Test
    void aYearDeletedFromTheYearsListLosesItsDatabaseItsAccessAndItsRow() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	XDriver.addProcedure("BORRAR_EJERCICIO", FiscalYearDeleter.class);
	call("GEST_CREAR_EJERCICIO", 1, null, null, 2030);
	assertTrue(new File(System.getProperty("security.data"), "GEST_2030_1").exists());
	// "Empresas y ejercicios": the company, its year picked in the years list, Borrar, and "Sí".
	CompanyModule companies = DesktopStartTest.onEdt(() -> new CompanyModule(context(main, true)));
	assertTrue(DesktopStartTest.onEdt(() -> companies.editor.load(1) && companies.grid.load(1, 2030)));
	AtomicReference<Throwable> failed = new AtomicReference<>();
	EventQueue.invokeLater(() -> {
	    try {
		companies.grid.delete();
	    } catch (Throwable e) {
		failed.set(e);
	    }
	});
	JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
	EventQueue.invokeAndWait(() -> { });
	assertNull(failed.get());
	assertFalse(new File(System.getProperty("security.data"), "GEST_2030_1").exists());
	assertEquals(List.of(), rows(main, "SELECT USUARIO FROM ACCESOS WHERE ANYO=2030"));
	assertEquals(List.of(), rows(main, "SELECT ANYO FROM BDDATOS WHERE ANYO=2030"));
    }
}
