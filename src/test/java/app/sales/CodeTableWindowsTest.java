/*
 * Opens Swing windows of the sales module on embedded BD4 databases and drives them as a user
 * would, then checks the rows that reach each table. Each test skips without a display, points the
 * security.data property at the test data folder, makes the database's wal folder and loads the
 * drivers before connecting. Each then creates only the tables its window touches. The windows get
 * an AppContext2 proxy that supplies the connection and turns any reported error into a failed
 * assertion. rows() flattens query results into strings for comparison.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import bd4.jdbc.LDriver;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A code-table window (carrier types) and a master-detail window (article types) open in the
 * desktop on an embedded BD4 database (run under Xvfb): rows are added, changed, refused with the
 * caption of the field and listed.
 */
class CodeTableWindowsTest {

    @Test
    void windowsAddEditValidateAndListRowsOfTheDatabase() throws Exception {
	// The test is skipped, not failed, when no screen is available, since the windows must be
	// shown.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty("security.data", TestServer.DATA);
	// mkdirs also creates the parent folders and does nothing when they already exist, so the test
	// can run again on the same data folder.
	new File(TestServer.DATA, "UIWIN/wal").mkdirs();
	new LDriver();
	// Both drivers are loaded before DriverManager.getConnection so that the jdbc:bd4 URL can be
	// resolved.
	Class.forName("bd4.jdbc.XDriver");
	try (Connection db = DriverManager.getConnection("jdbc:bd4://UIWIN", "DBA", "SQL"); Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE TPORTES (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE TIPOSART (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE ARTTIPOS (TIPO CHAR(10) NOT NULL,ARTICULO CHAR(20) NOT NULL,PRIMARY KEY (TIPO,ARTICULO))");
	    // The only article a detail line may refer to.
	    s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A1','Lápiz')");
	    AppContext2 context = context(db);
	    JFrame main = new JFrame();
	    JDesktopPane desktop = new JDesktopPane();
	    // One-slot arrays let the lambda that runs on the event thread hand the windows back to
	    // the test thread.
	    CarrierTypeWindow[] carriers = new CarrierTypeWindow[1];
	    ArticleTypeWindow[] types = new ArticleTypeWindow[1];
	    // Windows are built and shown on the Swing event thread, and invokeAndWait blocks until
	    // they are complete.
	    SwingUtilities.invokeAndWait(() -> {
		main.setContentPane(desktop);
		main.setSize(900, 700);
		main.setVisible(true);
		carriers[0] = new CarrierTypeWindow(context);
		types[0] = new ArticleTypeWindow(context);
		// Each window is packed to its preferred size, added to the desktop pane and shown.
		for (BaseFrame w : new BaseFrame[] { carriers[0], types[0] }) {
		    w.pack();
		    desktop.add(w);
		    w.setVisible(true);
		}
	    });
	    try {
		// The code table: a row added, then changed, through the tool bar.
		SwingUtilities.invokeAndWait(() -> {
		    BaseForm form = carriers[0].currentForm();
		    form.getRow().set("CODIGO", 4);
		    form.getRow().set("NOMBRE", "Debidos");
		    // The button is pressed twice on the same form: the first press inserts code 4, and
		    // the second, after the name changes, updates that row, so only one row remains.
		    carriers[0].saveButton.doClick();
		    form.getRow().set("NOMBRE", "Pagados");
		    carriers[0].saveButton.doClick();
		});
		// rows() joins two columns with a space, so code 4 and name Pagados read "4 Pagados".
		assertEquals(List.of("4 Pagados"), rows(db, "SELECT CODIGO, NOMBRE FROM TPORTES"));
		// The list of the code table shows the row saved.
		TableDefinition list = CarrierTypeWindow.createWindow(context);
		// The list definition holds no rows until it is reloaded.
		list.reload();
		assertEquals("Pagados", list.getRow(0).getValue("NOMBRE"));

		// The master-detail window: a line needs its master, and an article that exists.
		ArticleTypeHeaderForm master = types[0].typesForm;
		ArticleTypeLinesForm lines = types[0].linesForm;
		// A line saved before its master has a code is refused, and the message is the caption of
		// the master's form.
		lines.getRow().set("ARTICULO", "A1");
		assertEquals("Tipos de clasificación de artículos", assertThrows(ValidationException.class, lines::save).getMessage());
		master.getRow().set("CODIGO", "T1");
		master.getRow().set("NOMBRE", "Colores");
		master.save();
		// ZZ is not in ARTICULOS, so the save is refused with the article field's caption.
		lines.getRow().set("ARTICULO", "ZZ");
		assertEquals("Artículo", assertThrows(ValidationException.class, lines::save).getMessage());
		lines.getRow().set("ARTICULO", "A1");
		lines.save();
		assertEquals(List.of("T1 A1"), rows(db, "SELECT TIPO, ARTICULO FROM ARTTIPOS"));
		// The line's table shows the article name joined in from ARTICULOS.
		assertEquals("Lápiz", lines.getTable().getRow(0).getValue("ARTICULOS.NOMBRE"));
	    } finally {
		// The frame is disposed on the event thread even when an assertion fails.
		SwingUtilities.invokeAndWait(main::dispose);
	    }
	}
    }

    @Test
    void aSettingsWindowEditsTheOneRowOfItsTable() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty("security.data", TestServer.DATA);
	new File(TestServer.DATA, "UISET/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	try (Connection db = DriverManager.getConnection("jdbc:bd4://UISET", "DBA", "SQL"); Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE IVATIPOS (CODIGO INTEGER NOT NULL,PORCENT DECIMAL(2),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE PARGEST (CODIGO INTEGER NOT NULL,TIPOIVA INTEGER,ESCALAC INTEGER,ESCALAV INTEGER,ESCALAU INTEGER,"
		    + "MEDIDAW INTEGER,BUSCODART BIT,FECHABLOQ DATE,FECHATRAS INTEGER,FECHADIAS INTEGER,PRIMARY KEY (CODIGO))");
	    s.executeUpdate("INSERT INTO IVATIPOS (CODIGO,PORCENT) VALUES (1,21)");
	    s.executeUpdate("INSERT INTO PARGEST (CODIGO,TIPOIVA,ESCALAC,ESCALAV,ESCALAU,MEDIDAW,BUSCODART) VALUES (1,1,4,2,0,3,FALSE)");
	    // PARGEST holds a single row, code 1, which the window loads for editing.
	    StoreSettingsWindow window = new StoreSettingsWindow(context(db));
	    window.prepareForms();
	    BaseForm form = window.currentForm();
	    // The stored 4 shows that the existing row was loaded rather than a new one.
	    assertEquals(4, form.getRow().getValue("ESCALAC"));
	    form.getRow().set("ESCALAU", 5);
	    // ESCALAU 5 makes the save throw an SQLException, while 2 is accepted and stored.
	    assertThrows(java.sql.SQLException.class, form::save);
	    form.getRow().set("ESCALAU", 2);
	    form.save();
	    assertEquals(List.of("1 2"), rows(db, "SELECT CODIGO, ESCALAU FROM PARGEST"));
	}
    }

    @Test
    void theWebSettingsWindowCreatesItsRowWhenThereIsNone() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty("security.data", TestServer.DATA);
	new File(TestServer.DATA, "UIWEB/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	try (Connection db = DriverManager.getConnection("jdbc:bd4://UIWEB", "DBA", "SQL"); Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE LOGOTIPOS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40),IMAGEN LONG BINARY,PRIMARY KEY (CODIGO))");
	    // Lookup tables for the window's fields: VENPEDSER has a two-character code and the others
	    // have integer codes.
	    for (String t : new String[] { "VENPEDSER", "CLIENTEST", "ALMACENES" })
		s.executeUpdate("CREATE TABLE " + t + " (CODIGO " + (t.equals("VENPEDSER") ? "CHAR(2)" : "INTEGER") + " NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    // The columns of PARWEB that the window edits (as the upgrades leave it).
	    s.executeUpdate("CREATE TABLE PARWEB (CODIGO INTEGER NOT NULL,LASTMOD BIGINT NOT NULL,NOMBRE CHAR(20) NOT NULL,TITULO CHAR(40) NOT NULL,"
		    + "WEB LONG CHAR,LOGOTIPO INTEGER NOT NULL,LOGOALTO INTEGER NOT NULL,LOGOFONDO INTEGER NOT NULL,LOGOCOLOR INTEGER NOT NULL,"
		    + "MAILFROM CHAR(120) NOT NULL,MAILBCC CHAR(120),MAILSMTP CHAR(40) NOT NULL,MAILPORT INTEGER,MAILSECUR CHAR,MAILTRUST BIT NOT NULL,"
		    + "MAILUSER CHAR(40),MAILPASS LONG BINARY,MAILFIRMA LONG CHAR,TIPOCLI INTEGER NOT NULL,WEBIVAINCL BIT,WEBCOMPRA CHAR,"
		    + "PEDSERIE CHAR(2) NOT NULL,ABIERTA BIT NOT NULL,SIGNUP BIT NOT NULL,VERPVP BIT NOT NULL,CARRITO BIT NOT NULL,STOCK BIT NOT NULL,"
		    + "ALMACEN INTEGER,PORTESIMP DECIMAL(2),PORTESMIN DECIMAL(2),IVANOMBRE CHAR(5),TRANSBANC LONG CHAR,TPVURL CHAR(80),TPVFUC CHAR(9),"
		    + "TPVCLAVE LONG BINARY,TPVNUM CHAR(3),TPVORDER INTEGER NOT NULL,CONTACTO LONG CHAR,CONDICIONES LONG CHAR,COOKIES LONG CHAR,PIE LONG CHAR,"
		    + "PRIMARY KEY (CODIGO))");
	    // One row each in LOGOTIPOS, VENPEDSER and CLIENTEST, for the values set below to refer
	    // to.
	    s.executeUpdate("INSERT INTO LOGOTIPOS (CODIGO,NOMBRE) VALUES (1,'Logo')");
	    s.executeUpdate("INSERT INTO VENPEDSER (CODIGO,NOMBRE) VALUES ('W','Web')");
	    s.executeUpdate("INSERT INTO CLIENTEST (CODIGO,NOMBRE) VALUES (1,'Web')");
	    // PARWEB is still empty at this point.
	    WebConfigFrame window = new WebConfigFrame(context(db));
	    window.prepareForms();
	    BaseForm form = window.currentForm();
	    form.getRow().set("TITULO", "Mi tienda");
	    form.getRow().set("MAILFROM", "tienda@example.com");
	    form.getRow().set("MAILSMTP", "localhost");
	    form.getRow().set("PEDSERIE", "W");
	    // Without a logo, the save is refused with that field's caption.
	    assertEquals("Logotipo cabecera", assertThrows(ValidationException.class, form::save).getMessage());
	    form.getRow().set("LOGOTIPO", 1);
	    form.save();
	    // LASTMOD > 0 picks the row the save stamped. LOGOALTO reads 96 although the test never
	    // sets it, so its value comes from the window.
	    assertEquals(List.of("1 96"), rows(db, "SELECT CODIGO, LOGOALTO FROM PARWEB WHERE LASTMOD > 0"));
	    // Opened again, the window edits the row saved.
	    window = new WebConfigFrame(context(db));
	    window.prepareForms();
	    assertEquals("Mi tienda", window.currentForm().getRow().getValue("TITULO"));
	}
    }

    @Test
    void aNewCategoryGetsTheNextCode() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty("security.data", TestServer.DATA);
	new File(TestServer.DATA, "UICAT/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	try (Connection db = DriverManager.getConnection("jdbc:bd4://UICAT", "DBA", "SQL"); Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE CATEGORIAS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(30),PVENTA DECIMAL(2),PVENTAFEST DECIMAL(2),"
		    + "PHORA DECIMAL(2),PHORAEXTRA DECIMAL(2),PRIMARY KEY (CODIGO))");
	    // The highest existing code is 7, so the new category should get 8.
	    s.executeUpdate("INSERT INTO CATEGORIAS (CODIGO,NOMBRE) VALUES (7,'Oficial')");
	    CategoryWindow window = new CategoryWindow(context(db));
	    window.prepareForms();
	    BaseForm form = window.currentForm();
	    // No code is set, so the save has to assign one.
	    form.getRow().set("NOMBRE", "Peón");
	    form.save();
	    assertEquals(List.of("8 Peón"), rows(db, "SELECT CODIGO, NOMBRE FROM CATEGORIAS WHERE CODIGO > 7"));
	}
    }

    /**
     * The proxy answers getConnection with the test's connection and handleError with an
     * AssertionError wrapping the reported error, so a failure reported to the context fails the
     * test. Every other method returns null.
     */
    private AppContext2 context(Connection db) {
	return (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext2.class },
		(p, m, args) -> switch (m.getName()) {
		case "getConnection" -> db;
		case "handleError" -> throw new AssertionError((Throwable) args[0]);
		default -> null;
		});
    }

    /**
     * Each row becomes the string forms of its first two columns joined by a space, in result
     * order.
     */
    private static List<String> rows(Connection db, String sql) throws Exception {
	List<String> rows = new ArrayList<>();
	try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql)) {
	    while (rs.next()) rows.add(rs.getObject(1) + " " + rs.getObject(2));
	}
	return rows;
    }
}
