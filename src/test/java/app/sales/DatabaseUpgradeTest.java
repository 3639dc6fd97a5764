package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;
import bd4.jdbc.XDriver;

/** The upgrade of a company-year database on opening it: the steps that its VERSION lacks run once, in order. */
class DatabaseUpgradeTest {

    @BeforeAll
    static void data() throws Exception {
	// The data folder property is set before the driver is created and before any database is
	// opened, so every database in this class lands in the temporary folder.
	File data = Files.createTempDirectory("bd4upg").toFile();
	System.setProperty("security.data", data.getPath());
	new LDriver();
	XDriver.addProcedure("MULTI_INSERT", InsertBatch.class);
	XDriver.addProcedure("MULTI_DELETE", DeleteBatch.class);
    }

    /** A database of version 8.4.1.1 with the tables that the later steps of SalesDatabaseUpdater touch. */
    static Connection open(String name, boolean withIvaRepr) throws SQLException {
	new File(System.getProperty("security.data"), name + "/wal").mkdirs();
	Connection c = new EngineConnection("jdbc:bd4://" + name, "DBA", "SQL");
	// With autocommit off, the explicit commits decide what persists. This lets the failing-step
	// test roll back to the last committed state.
	c.setAutoCommit(false);
	try (Statement s = c.createStatement()) {
	    // L390CODIGO goes in as column 41.
	    StringBuilder pariva = new StringBuilder("CREATE TABLE PARIVA (CODIGO INTEGER NOT NULL,L390CLAVE INTEGER");
	    // Columns C3 to C42 add 40 integers to CODIGO and L390CLAVE, 42 columns in all.
	    for (int i = 3; i <= 42; i++) pariva.append(",C").append(i).append(" INTEGER");
	    s.executeUpdate(pariva.append(",PRIMARY KEY (CODIGO))").toString());
	    s.executeUpdate("CREATE TABLE IVASREP (CODIGO CHAR(2) NOT NULL,ISP BIT NOT NULL,PRIMARY KEY (CODIGO))");
	    if (withIvaRepr) s.executeUpdate("CREATE TABLE IVAREPR (ANYO INTEGER NOT NULL,NUMERO INTEGER NOT NULL,RANYO INTEGER,"
		    + "RSERIE CHAR(2),RNUMERO INTEGER,PRIMARY KEY (ANYO,NUMERO),UNIQUE (RANYO,RSERIE,RNUMERO))");
	    s.executeUpdate("CREATE TABLE MENUS (CODIGO CHAR(40) NOT NULL,PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE MENPERMISOS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE MENLINEAS (MENPERMISO INTEGER NOT NULL,MENU CHAR(40) NOT NULL,PRIMARY KEY (MENPERMISO,MENU))");
	    s.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES ('1','Financiación básica')");
	    // L390CLAVE 12 is the value the 8.4.9 step must carry into the text column L390CODIGO.
	    s.executeUpdate("INSERT INTO PARIVA (CODIGO,L390CLAVE) VALUES (1,12)");
	    s.executeUpdate("INSERT INTO MENPERMISOS (CODIGO,NOMBRE) VALUES (1,'Todo')");
	    // FRM_RETIRADO is a menu code expected to be gone once 8.6.9_01 has aligned MENUS.
	    s.executeUpdate("INSERT INTO MENUS (CODIGO) VALUES ('FRM_RETIRADO')");
	}
	c.commit();
	new DbVersion(c);
	try (Statement s = c.createStatement()) {
	    s.executeUpdate("UPDATE VERSION SET NOMBRE='8.4.1.1' WHERE CODIGO=1");
	}
	c.commit();
	return c;
    }

    static List<String> column(Connection c, String sql) throws SQLException {
	List<String> out = new ArrayList<>();
	try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
	    while (rs.next()) out.add(rs.getString(1));
	}
	return out;
    }

    @Test
    void theMissingStepsRunOnceInOrderAndVersionRecordsThem() throws Exception {
	try (Connection c = open("GEST_2024_1", true)) {
	    // upgrade returns true when steps ran. The second call below returns false because nothing
	    // is left.
	    assertTrue(new SalesDatabaseUpdater(null).upgrade(c, "X"));
	    assertEquals("8.6.9_01", new DbVersion(c).toString());
	    // 8.4.9 turned the integer L390CLAVE into the text column L390CODIGO, keeping its value.
	    assertEquals(List.of("12"), column(c, "SELECT L390CODIGO FROM PARIVA"));
	    assertThrows(SQLException.class, () -> column(c, "SELECT L390CLAVE FROM PARIVA"));
	    // 8.4.5.1 dropped the unique key of IVAREPR.
	    try (Statement s = c.createStatement()) {
		// Both rows share RANYO 2023, RSERIE 'A' and RNUMERO 7. The second insert succeeds only
		// because the unique key was dropped.
		s.executeUpdate("INSERT INTO IVAREPR (ANYO,NUMERO,RANYO,RSERIE,RNUMERO) VALUES (2024,1,2023,'A',7)");
		s.executeUpdate("INSERT INTO IVAREPR (ANYO,NUMERO,RANYO,RSERIE,RNUMERO) VALUES (2024,2,2023,'A',7)");
	    }
	    // 8.6.9_01, last, brought MENUS in line with the menu tree and linked its options to every profile.
	    List<String> menus = column(c, "SELECT CODIGO FROM MENUS");
	    // MENUS ends with exactly one row per code of DefaultInstaller, which also excludes the
	    // retired code.
	    assertEquals(new DefaultInstaller().getCodes().size(), menus.size());
	    assertFalse(menus.contains("FRM_RETIRADO"));
	    // Profile 1 must have one MENLINEAS row per OPC_ code and none for other codes.
	    long options = menus.stream().filter(m -> m.startsWith("OPC_")).count();
	    assertEquals(options, column(c, "SELECT MENU FROM MENLINEAS WHERE MENPERMISO=1").size());
	    // Commit before the second run, so that run sees the upgraded version.
	    c.commit();
	    // A second opening runs nothing.
	    assertFalse(new SalesDatabaseUpdater(null).upgrade(c, "X"));
	}
    }

    @Test
    void aFailingStepStopsTheUpgradeAtTheLastVersionReached() throws Exception {
	try (Connection c = open("GEST_2024_2", false)) {
	    // 8.4.5.1 finds no IVAREPR: neither it nor the later 8.4.9 takes effect.
	    assertThrows(SQLException.class, () -> new SalesDatabaseUpdater(null).upgrade(c, "X"));
	    c.rollback();
	    assertEquals("8.4.1.1", new DbVersion(c).toString());
	    assertEquals(List.of("12"), column(c, "SELECT L390CLAVE FROM PARIVA"));
	}
    }

    @Test
    void theParivaOperationDateStepLeavesTheClientsAlone() throws Exception {
	try (Connection c = open("GEST_2024_3", true); Statement s = c.createStatement()) {
	    // A CLIENTES row with PARTICULAR false is committed first, so any change the step made to
	    // it would show.
	    s.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,PARTICULAR BIT NOT NULL,PRIMARY KEY (CODIGO))");
	    s.executeUpdate("INSERT INTO CLIENTES (CODIGO,PARTICULAR) VALUES (1,FALSE)");
	    c.commit();
	    // As in an upgrade, each statement of the step commits on its own.
	    c.setAutoCommit(true);
	    new ParivaOperationDateMigration().execute(c);
	    assertEquals(List.of("false"), column(c, "SELECT PARTICULAR FROM CLIENTES"));
	    // FECHAOPE reads false after the step, showing it exists on PARIVA alongside the untouched
	    // client.
	    assertEquals(List.of("false"), column(c, "SELECT FECHAOPE FROM PARIVA"));
	}
    }

    @Test
    void updatingAllDatabasesUpgradesTheYearOfEveryCompany() throws Exception {
	// The main database gets its tables from principal.sql and commits them before the BDDATOS
	// rows are inserted.
	Connection main = new EngineConnection("jdbc:bd4://UPD", "DBA", "SQL");
	main.setAutoCommit(false);
	try (Statement s = main.createStatement()) {
	    for (String sql : ViewUpgrade.statements("/apl/gest/prog/principal.sql")) s.executeUpdate(sql);
	    main.commit();
	    // Companies 1 and 2 for 2024 correspond to UPD_2024_1 and UPD_2024_2, the databases opened
	    // below and checked after the run.
	    s.executeUpdate("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (1,2024)");
	    s.executeUpdate("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (2,2024)");
	}
	main.commit();
	open("UPD_2024_1", true).close();
	open("UPD_2024_2", true).close();
	// The proxy answers only getConnection, getCredentials and getLogStream. Any other method of
	// AppContext2 returns null.
	AppContext2 context = (AppContext2) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] { AppContext2.class }, (p, m, a) -> switch (m.getName()) {
		case "getConnection" -> main;
		case "getCredentials" -> new AccountCredentials("DBA", "SQL");
		case "getLogStream" -> System.out;
		default -> null;
		});
	// UpdateRunner is given only the proxy context and the updater. It must find both year
	// databases through BDDATOS in the main connection.
	UpdateRunner.run(context, null, new SalesDatabaseUpdater(null));
	for (String name : List.of("UPD_2024_1", "UPD_2024_2"))
	    try (Connection c = new EngineConnection("jdbc:bd4://" + name, "DBA", "SQL")) {
		assertEquals("8.6.9_01", new DbVersion(c).toString());
	    }
	main.close();
    }
}
