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
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty("security.data", TestServer.DATA);
	new File(TestServer.DATA, "UIWIN/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	try (Connection db = DriverManager.getConnection("jdbc:bd4://UIWIN", "DBA", "SQL"); Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE TPORTES (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE TIPOSART (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
	    s.executeUpdate("CREATE TABLE ARTTIPOS (TIPO CHAR(10) NOT NULL,ARTICULO CHAR(20) NOT NULL,PRIMARY KEY (TIPO,ARTICULO))");
	    s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A1','Lápiz')");
	    AppContext2 context = context(db);
	    JFrame main = new JFrame();
	    JDesktopPane desktop = new JDesktopPane();
	    CarrierTypeWindow[] carriers = new CarrierTypeWindow[1];
	    ArticleTypeWindow[] types = new ArticleTypeWindow[1];
	    SwingUtilities.invokeAndWait(() -> {
		main.setContentPane(desktop);
		main.setSize(900, 700);
		main.setVisible(true);
		carriers[0] = new CarrierTypeWindow(context);
		types[0] = new ArticleTypeWindow(context);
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
		    carriers[0].saveButton.doClick();
		    form.getRow().set("NOMBRE", "Pagados");
		    carriers[0].saveButton.doClick();
		});
		assertEquals(List.of("4 Pagados"), rows(db, "SELECT CODIGO, NOMBRE FROM TPORTES"));
		// The list of the code table shows the row saved.
		TableDefinition list = CarrierTypeWindow.createWindow(context);
		list.reload();
		assertEquals("Pagados", list.getRow(0).getValue("NOMBRE"));

		// The master-detail window: a line needs its master, and an article that exists.
		ArticleTypeForm2 master = types[0].typesForm;
		ArticleTypeLinesForm lines = types[0].linesForm;
		lines.getRow().set("ARTICULO", "A1");
		assertEquals("Tipos de clasificación de artículos", assertThrows(ValidationException.class, lines::save).getMessage());
		master.getRow().set("CODIGO", "T1");
		master.getRow().set("NOMBRE", "Colores");
		master.save();
		lines.getRow().set("ARTICULO", "ZZ");
		assertEquals("Artículo", assertThrows(ValidationException.class, lines::save).getMessage());
		lines.getRow().set("ARTICULO", "A1");
		lines.save();
		assertEquals(List.of("T1 A1"), rows(db, "SELECT TIPO, ARTICULO FROM ARTTIPOS"));
		assertEquals("Lápiz", lines.getTable().getRow(0).getValue("ARTICULOS.NOMBRE"));
	    } finally {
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
	    StoreSettingsWindow window = new StoreSettingsWindow(context(db));
	    window.prepareForms();
	    BaseForm form = window.currentForm();
	    assertEquals(4, form.getRow().getValue("ESCALAC"));
	    form.getRow().set("ESCALAU", 5);
	    assertThrows(java.sql.SQLException.class, form::save);
	    form.getRow().set("ESCALAU", 2);
	    form.save();
	    assertEquals(List.of("1 2"), rows(db, "SELECT CODIGO, ESCALAU FROM PARGEST"));
	}
    }

    private AppContext2 context(Connection db) {
	return (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext2.class },
		(p, m, args) -> switch (m.getName()) {
		case "getConnection" -> db;
		case "handleError" -> throw new AssertionError((Throwable) args[0]);
		default -> null;
		});
    }

    private static List<String> rows(Connection db, String sql) throws Exception {
	List<String> rows = new ArrayList<>();
	try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql)) {
	    while (rs.next()) rows.add(rs.getObject(1) + " " + rs.getObject(2));
	}
	return rows;
    }
}
