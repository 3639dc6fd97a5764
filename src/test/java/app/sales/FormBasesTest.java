/*
 * Drives the code-table and master-detail windows against a recording Connection proxy and an
 * AppContext2 proxy. Each prepareStatement call hands out a new recording PreparedStatement. Each
 * executeUpdate or executeQuery appends the SQL and its bound values to executed. A query is
 * answered from the first entry of answers whose key starts its SQL. Tests fill answers before the
 * forms read, clear executed to isolate the statements they check, and compare the list. The two
 * Swing tests are skipped without a display.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.awt.GraphicsEnvironment;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The form bases as the code-table and master-detail windows join them: reading a record by its
 * key, inserting, updating and deleting it, and refusing a record with the caption of its field.
 * The database is a connection that records each statement with its values and answers each
 * query with the rows given for it.
 */
class FormBasesTest {

    /** Statements run ("SQL" + values) and the rows answered to queries that start with a text. */
    final List<String> executed = new ArrayList<>();
    /**
     * Insertion order matters: the first key that prefixes a query's SQL answers it, so a shorter
     * key added earlier wins over a longer one added later.
     */
    final Map<String, List<Object[]>> answers = new LinkedHashMap<>();

    /**
     * Only prepareStatement and getAutoCommit are answered. Every other call returns null, so
     * commit or close do nothing.
     */
    final Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class<?>[] { Connection.class }, (p, m, args) -> switch (m.getName()) {
	    case "prepareStatement" -> statement((String) args[0]);
	    case "getAutoCommit" -> true;
	    default -> null;
	    });

    /** The main window: its connection is the recording one, and an error it is handed fails the test. */
    final AppContext2 context = (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class<?>[] { AppContext2.class }, (p, m, args) -> switch (m.getName()) {
	    case "getConnection" -> connection;
	    case "handleError" -> throw new AssertionError((Throwable) args[0]);
	    default -> null;
	    });

    private PreparedStatement statement(String sql) {
	// Indexed by JDBC parameter number, so slot 0 stays empty and at most 19 parameters fit. Each
	// prepared statement keeps its own array across executions.
	Object[] values = new Object[20];
	return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] { PreparedStatement.class }, (p, m, args) -> switch (m.getName()) {
		// The switch yields the stored value, which the proxy discards because setObject returns
		// void.
		case "setObject" -> values[(Integer) args[0]] = args[1];
		case "executeUpdate" -> {
		    executed.add(sql + " " + Arrays.toString(used(values)));
		    yield 1;
		}
		case "executeQuery" -> {
		    executed.add(sql + " " + Arrays.toString(used(values)));
		    // With no matching key the result is empty. In the first test, locate then starts a
		    // new record.
		    yield rows(answers.entrySet().stream().filter(e -> sql.startsWith(e.getKey()))
			    .map(Map.Entry::getValue).findFirst().orElse(List.of()));
		}
		default -> null;
		});
    }

    /**
     * Drops slot 0 and the trailing nulls. With 7 and "Urgente" set at 1 and 2, n falls from 20 to
     * 3 and the copy is [7, Urgente]. With nothing set, n stops at 1 and the result is an empty
     * array. A null between set values is kept, and a null bound last is dropped.
     */
    private static Object[] used(Object[] values) {
	int n = values.length;
	while (n > 1 && values[n - 1] == null) n--;
	return Arrays.copyOfRange(values, 1, n);
    }

    private ResultSet rows(List<Object[]> rows) {
	// The cursor starts before the first row. next advances and reports whether a row is there,
	// and getObject takes a 1-based column. Any other getter returns null.
	int[] at = { -1 };
	return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
		(p, m, args) -> switch (m.getName()) {
		case "next" -> ++at[0] < rows.size();
		case "getObject" -> rows.get(at[0])[(Integer) args[0] - 1];
		default -> null;
		});
    }

    @Test
    void codeTableInsertsANewCodeThenUpdatesItByItsKey() throws Exception {
	CarrierTypeWindow window = new CarrierTypeWindow(context);
	window.prepareForms();
	BaseForm form = window.currentForm();
	assertEquals("Tipos de portes", window.getTitle());
	form.getRow().set("CODIGO", 7);
	form.getRow().set("NOMBRE", "Urgente");
	// No answer is registered, so the lookup finds nothing and the form starts a new record.
	form.locate();
	assertTrue(form.isNewRecord());
	form.save();
	form.getRow().set("NOMBRE", "Muy urgente");
	// Once inserted, the record is no longer new, so this save updates it with key 7 in the WHERE.
	form.save();
	assertEquals(List.of("SELECT CODIGO, NOMBRE FROM TPORTES WHERE CODIGO = ? [7]",
		"INSERT INTO TPORTES (CODIGO, NOMBRE) VALUES (?, ?) [7, Urgente]",
		"UPDATE TPORTES SET CODIGO = ?, NOMBRE = ? WHERE CODIGO = ? [7, Muy urgente, 7]"), executed);
    }

    @Test
    void typingAKeyReadsItsRecordAndDeleteRemovesIt() throws Exception {
	// The key prefix answers the form's SELECT with code 3, so locate loads that record.
	answers.put("SELECT CODIGO, NOMBRE FROM TPORTES", List.<Object[]>of(new Object[] { 3, "Pagados" }));
	CarrierTypeWindow window = new CarrierTypeWindow(context);
	window.prepareForms();
	BaseForm form = window.currentForm();
	form.getRow().set("CODIGO", 3);
	form.locate();
	assertFalse(form.isNewRecord());
	assertEquals("Pagados", form.getRow().getValue("NOMBRE"));
	// Clears the SELECT so that only the delete is compared.
	executed.clear();
	form.delete();
	assertEquals(List.of("DELETE FROM TPORTES WHERE CODIGO = ? [3]"), executed);
	assertTrue(form.isNewRecord());
	// After the delete the form is back on an empty new record.
	assertEquals(null, form.getRow().getValue("NOMBRE"));
    }

    @Test
    void anEmptyRequiredFieldIsRefusedWithItsCaption() {
	BaseFrame frame = new BaseFrame(context);
	BaseForm form = new BaseForm(frame, "TPORTES", "Tipos de portes");
	TextField code = new TextField(2), name = new TextField(30);
	form.getRow().bind("CODIGO", code);
	form.getRow().bind("NOMBRE", name);
	form.setKeyColumns("CODIGO");
	form.setRequired(name, "Nombre");
	frame.prepareForms();
	// Only the key is filled, so save stops at the required name before any statement runs, and
	// executed stays empty.
	code.setObject("1");
	ValidationException refused = assertThrows(ValidationException.class, form::save);
	assertEquals("Nombre", refused.getMessage());
	assertEquals(List.of(), executed);
    }

    @Test
    void detailLinesFollowTheMasterRecordAndCheckTheirLookup() throws Exception {
	ArticleTypeWindow window = new ArticleTypeWindow(context);
	window.prepareForms();
	ArticleTypeLinesForm lines = window.linesForm;
	// No master record yet: a line is refused with the master's title.
	lines.getRow().set("ARTICULO", "A1");
	assertEquals("Tipos de clasificación de artículos",
		assertThrows(ValidationException.class, lines::save).getMessage());

	answers.put("SELECT CODIGO, NOMBRE FROM TIPOSART", List.<Object[]>of(new Object[] { "T1", "Colores" }));
	answers.put("SELECT ARTTIPOS.TIPO, ARTTIPOS.ARTICULO, ARTICULOS.NOMBRE FROM ARTTIPOS",
		List.<Object[]>of(new Object[] { "T1", "A0", "Lápiz" }));
	// Loading T1 reads the master and then its lines. The lines query outer-joins ARTICULOS with
	// *= so the article name comes along.
	window.typesForm.load("T1");
	assertEquals(1, lines.getTable().getRowCount());
	assertEquals("Lápiz", lines.getTable().getRow(0).getValue("ARTICULOS.NOMBRE"));
	assertTrue(executed.contains("SELECT ARTTIPOS.TIPO, ARTTIPOS.ARTICULO, ARTICULOS.NOMBRE FROM ARTTIPOS, ARTICULOS"
		+ " WHERE ARTTIPOS.ARTICULO *= ARTICULOS.CODIGO AND ARTTIPOS.TIPO = ?"
		+ " ORDER BY ARTTIPOS.TIPO, ARTTIPOS.ARTICULO [T1]"));

	// An article code that is not in ARTICULOS is refused with the lookup's caption.
	lines.getRow().set("ARTICULO", "ZZ");
	assertEquals("Artículo", assertThrows(ValidationException.class, lines::save).getMessage());

	// From here every query on ARTICULOS returns Goma whatever the code. So A2 passes the lookup
	// and is inserted under the master's T1.
	answers.put("SELECT NOMBRE FROM ARTICULOS", List.<Object[]>of(new Object[] { "Goma" }));
	executed.clear();
	lines.getRow().set("ARTICULO", "A2");
	lines.save();
	assertTrue(executed.contains("INSERT INTO ARTTIPOS (TIPO, ARTICULO) VALUES (?, ?) [T1, A2]"), executed.toString());
    }

    @Test
    void theOpenWindowSavesThroughItsToolBarAndClosesByItsCloseBox() throws Exception {
	// Skipped on a headless machine. With a display, the window is built, typed into, saved and
	// closed on the event thread through invokeAndWait.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	JFrame main = new JFrame();
	JDesktopPane desktop = new JDesktopPane();
	main.setContentPane(desktop);
	main.setSize(800, 600);
	CarrierTypeWindow[] window = new CarrierTypeWindow[1];
	SwingUtilities.invokeAndWait(() -> {
	    main.setVisible(true);
	    window[0] = new CarrierTypeWindow(context);
	    window[0].pack();
	    desktop.add(window[0]);
	    window[0].setVisible(true);
	});
	SwingUtilities.invokeAndWait(() -> {
	    BaseForm form = window[0].currentForm();
	    ((TextField) form.getRow().getField("CODIGO")).setText("4");
	    ((TextField) form.getRow().getField("NOMBRE")).setText("Debidos");
	    // Pressing the tool-bar button saves the values typed into the text fields.
	    window[0].saveButton.doClick();
	});
	// The close-box action must leave the window closed.
	SwingUtilities.invokeAndWait(window[0]::doDefaultCloseAction);
	assertTrue(window[0].isClosed());
	SwingUtilities.invokeAndWait(main::dispose);
	assertTrue(executed.contains("INSERT INTO TPORTES (CODIGO, NOMBRE) VALUES (?, ?) [4, Debidos]"), executed.toString());
    }

    @Test
    void theListShowsTheRowsAndCopiesTheChosenOne() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	answers.put("SELECT TPORTES.CODIGO, TPORTES.NOMBRE FROM TPORTES", List.<Object[]>of(new Object[] { 1, "Pagados" },
		new Object[] { 2, "Debidos" }, new Object[] { 5, "Urgentes" }));
	TableDefinition list = CarrierTypeWindow.createWindow(context);
	DataRow chosen = new DataRow("CODIGO", "NOMBRE");
	chosen.set("CODIGO", 2);
	// search waits for the dialog to be answered. So the click on its default button is scheduled
	// beforehand on a one-shot 300 ms timer, which finds the showing dialog by its title.
	javax.swing.Timer accept = new javax.swing.Timer(300, e -> {
	    for (java.awt.Window w : java.awt.Window.getWindows())
		if (w.isShowing() && w instanceof javax.swing.JDialog d && "Tipos de portes".equals(d.getTitle()))
		    d.getRootPane().getDefaultButton().doClick();
	});
	accept.setRepeats(false);
	accept.start();
	// Rows are matched on CODIGO. Accepting copies the chosen row's NOMBRE into chosen, here
	// Debidos for code 2.
	list.search("CODIGO", chosen, false);
	assertTrue(list.isAccepted());
	assertEquals(3, list.getRowCount());
	assertEquals("Debidos", chosen.getValue("NOMBRE"));
	assertTrue(executed.contains("SELECT TPORTES.CODIGO, TPORTES.NOMBRE FROM TPORTES ORDER BY TPORTES.CODIGO []"),
		executed.toString());
    }
}
