/*
 * One embedded database is opened once for the class and shared by every test through the static
 * db, then closed after all of them. context answers AppContext2 calls through a dynamic proxy:
 * only hasExtendedFeatures and getConnection return values, and every other method returns null.
 * The navigation test builds a DataDialog over SERIES on the Swing thread and finds its move
 * buttons by tool tip. Focus changes are delivered by calling the field's listeners directly. The
 * units test drives a GridBinder the same way, and the edition test reads a private field by
 * reflection.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;
import lib.util.ValueHolder;

/**
 * The record buttons of a data dialog and the fields joined to one another: the move buttons of the
 * dialog's tool bar walk the records of an embedded database in the order of their (composite) key, a units field follows
 * the boxes typed, and a field of the extended edition stays disabled in the edition that runs.
 */
class RecordNavigationTest {
    private static Connection db;

    @BeforeAll
    static void openDatabase() throws Exception {
	// The data folder of a test run before this one stays in use (the engine keeps it).
	if (System.getProperty("security.data") == null)
	    System.setProperty("security.data", Files.createTempDirectory("bd4nav").toString());
	// The NAVTEST/wal folders are made under the data folder before connecting, using the same
	// database name as the URL below.
	File data = new File(System.getProperty("security.data"));
	new File(data, "NAVTEST/wal").mkdirs();
	new LDriver();
	// Loading XDriver by name runs its static setup before DriverManager is asked for the jdbc:bd4
	// URL.
	Class.forName("bd4.jdbc.XDriver");
	db = DriverManager.getConnection("jdbc:bd4://NAVTEST", "DBA", "SQL");
	try (Statement s = db.createStatement()) {
	    // The key is composite. The rows below are inserted out of key order, so the walk shows
	    // sorting by year, then series: z24, a25, b25, a26.
	    s.executeUpdate("CREATE TABLE SERIES (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NOMBRE CHAR(20),"
		    + "PRIMARY KEY (ANYO,SERIE))");
	    for (String v : new String[] { "2025,'B','b25'", "2025,'A','a25'", "2026,'A','a26'", "2024,'Z','z24'" })
		s.executeUpdate("INSERT INTO SERIES (ANYO,SERIE,NOMBRE) VALUES (" + v + ")");
	}
    }

    @AfterAll
    static void close() throws SQLException {
	db.close();
    }

    /** The button of the data dialog's tool bar whose tool tip starts with the text. */
    private static JButton button(DataDialog dialog, String tip) {
	// Only the tool bar's direct children are searched, and the first button whose tip starts with
	// the text wins. No match throws an AssertionError naming the tip, which fails the test.
	for (java.awt.Component c : dialog.getToolBarComponent().getComponents())
	    if (c instanceof JButton b && b.getToolTipText() != null && b.getToolTipText().startsWith(tip)) return b;
	throw new AssertionError(tip);
    }

    @Test
    void theMoveButtonsWalkTheRecordsInKeyOrder() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	AppContext2 context = context(false);
	// All Swing work and the asserts run inside invokeAndWait. A failing assert comes out of it
	// wrapped in an InvocationTargetException.
	SwingUtilities.invokeAndWait(() -> {
	    DataDialog dialog = new DataDialog(context, "Series");
	    DataRow row = new DataRow();
	    LookupField year = new LookupField(4);
	    TextField serie = new TextField(2), name = new TextField(20);
	    row.bind("ANYO", year);
	    row.bind("SERIE", serie);
	    row.bind("NOMBRE", name);
	    TableDefinition list = new TableDefinition(context, "Series", "SERIES", "ANYO,SERIE");
	    list.addColumn("NOMBRE", "Nombre", 20, "NOMBRE");
	    dialog.addDependentAction("ANYO", row, list, false);
	    JButton first = button(dialog, "Primero"), previous = button(dialog, "Anterior"),
		    next = button(dialog, "Siguiente"), last = button(dialog, "Ultimo");
	    assertFalse(first.isEnabled(), "the buttons wait for a field with records to move through");
	    // The listeners are called directly, so the dialog never has to be shown. This focus is
	    // what enables the buttons that were checked disabled just above.
	    focus(year, java.awt.event.FocusEvent.FOCUS_GAINED);

	    first.doClick();
	    assertEquals("z24", name.getObject());
	    next.doClick();
	    assertEquals("a25", name.getObject());
	    next.doClick();
	    assertEquals("b25", name.getObject(), "the second key column orders records of the same year");
	    next.doClick();
	    assertEquals("a26", name.getObject());
	    next.doClick();
	    // At the last record, next leaves the row unchanged instead of wrapping around to the
	    // first.
	    assertEquals("a26", name.getObject(), "past the last record the row stays as it is");
	    previous.doClick();
	    assertEquals("b25", name.getObject());
	    last.doClick();
	    assertEquals("a26", name.getObject());
	    dialog.dispose();
	});
    }

    /** The field gains or loses the focus, as the focus manager tells its listeners. */
    private static void focus(java.awt.Component field, int id) {
	// One event is handed to each registered listener. FOCUS_GAINED calls focusGained, and any
	// other id calls focusLost.
	java.awt.event.FocusEvent e = new java.awt.event.FocusEvent(field, id);
	for (java.awt.event.FocusListener l : field.getFocusListeners())
	    if (id == java.awt.event.FocusEvent.FOCUS_GAINED) l.focusGained(e);
	    else l.focusLost(e);
    }

    @Test
    void theUnitsFollowTheBoxesTyped() {
	DecimalField units = new DecimalField(8, 2);
	LookupField boxes = new LookupField(4);
	ValueHolder perBox = new ValueHolder();
	// The first two arguments are null; this test uses only the units, boxes and per-box holders.
	GridBinder binder = new GridBinder(null, null, units, boxes, perBox);

	perBox.setObject(new BigDecimal("12"));
	boxes.setObject(3);
	focus(boxes, java.awt.event.FocusEvent.FOCUS_LOST);
	// 3 boxes × 12 per box gives 36 units once the boxes field loses focus.
	assertEquals(0, new BigDecimal("36").compareTo(units.getDecimal()));

	// setBoxes, unlike a focus loss, does not recompute, so the units stay at 36 rather than
	// becoming 5 × 12 = 60.
	binder.setBoxes(5);
	assertEquals(0, new BigDecimal("36").compareTo(units.getDecimal()), "a line being shown keeps its units");

	perBox.setObject(null);
	units.setObject(new BigDecimal("7"));
	// With no units per box, the focus loss leaves the 7 typed into units untouched.
	focus(boxes, java.awt.event.FocusEvent.FOCUS_LOST);
	assertEquals(0, new BigDecimal("7").compareTo(units.getDecimal()), "an article without units per box");
    }

    /** The main window of an edition with or without the extended features. */
    private static AppContext2 context(boolean extended) {
	InvocationHandler h = (p, m, args) -> switch (m.getName()) {
	case "hasExtendedFeatures" -> extended;
	case "getConnection" -> db;
	default -> null;
	};
	return (AppContext2) Proxy.newProxyInstance(RecordNavigationTest.class.getClassLoader(),
		new Class<?>[] { AppContext2.class }, h);
    }

    private static TextField vatSeries(OrderSeriesForm window) throws Exception {
	// The field is private, so it is read by name with setAccessible. Renaming it makes
	// getDeclaredField throw NoSuchFieldException.
	java.lang.reflect.Field f = OrderSeriesForm.class.getDeclaredField("vatSeriesField");
	f.setAccessible(true);
	return (TextField) f.get(window);
    }

    @Test
    void aFieldOfTheExtendedEditionStaysDisabledWithoutIt() throws Exception {
	OrderSeriesForm basic = new OrderSeriesForm(context(false));
	TextField field = vatSeries(basic);
	assertFalse(field.isEnabled());
	// The field is checked again after prepareForms and setEditable(true), since both could
	// re-enable the form's fields.
	basic.prepareForms();
	basic.currentForm().setEditable(true);
	assertFalse(field.isEnabled(), "a read-only form made editable again leaves it disabled");

	assertTrue(vatSeries(new OrderSeriesForm(context(true))).isEnabled());
    }
}
