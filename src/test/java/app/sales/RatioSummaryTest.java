package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The ratios' summary (INF_RESUMENRATIOS) of a year made by the program, on two entries typed in the journal:
 * the liquidity and cash ratios chosen in its dialog, each the value of its formula over the balance's epigraphs.
 */
class RatioSummaryTest {

    @Test
    void theChosenRatiosAreWorkedOutFromTheBalance() throws Exception {
	Connection year = OfficialBalancesTest.twoEntries("GESTRESRATIOS", "41000001", "40");
	RatioSummaryReport report = (RatioSummaryReport) new DebugMenuCatalog().create("INF_RESUMENRATIOS",
		CompanyCreationTest.context(year, true), new AccountingParams(year));
	List<DataTable2> tables = new ArrayList<>();
	DesktopStartTest.collect(report.dialog3.getContentPane(), DataTable2.class, tables);
	DataTable2 ratios = tables.get(0);
	ratios.refresh();
	ratios.groups.get(0).set("CODIGO", 1);
	ratios.groups.get(1).set("CODIGO", 2);
	DataRow params = report.getFrame().getParams();
	params.set("FECHAINI", new XDate(20260101));
	params.set("FECHAFIN", new XDate(20261231));
	String text = CompanyCreationTest.pdfPages(report, params, year, Files.createTempFile("ratios", ".pdf").toFile()).get(0);
	// Current assets (the bank's 100) and cash over current liabilities (the creditor's 40).
	assertTrue(text.contains("1 ac/pc Liquidez 2,50") && text.contains("2 ef/pc Tesorería 2,50"), text);
	CompanyCreationTest.main.close();
    }

    /**
     * Codes typed in the dialog's grid (INF_RESUMENRATIOS from the menu of a year made by the program, opened showing the
     * grid's lines, reached by Tab from "Fecha fin"): each code's checks
     * run as it is left, the move across the grid staying free. Ratio 1 shows its name, 7 (no ratio) is cleared, and the
     * line, gone back to (Shift+Tab), typed and erased is offered the last code plus one: the summary keeps 1 and 2.
     */
    @Test
    void theCodesTypedShowTheirNamesAndOnlyRatiosAreKept() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTRATIOGRID");
	EmpresaMenu menu = DesktopStartTest.started("GESTRATIOGRID");
	try {
	    RatioSummaryDialog dialog = DesktopStartTest.open(menu, "INF_RESUMENRATIOS", RatioSummaryDialog.class);
	    List<DataTable2> tables = new ArrayList<>();
	    DesktopStartTest.collect(dialog.getContentPane(), DataTable2.class, tables);
	    DataTable2 grid = tables.get(0);
	    List<DateField> dates = new ArrayList<>();
	    DesktopStartTest.collect(dialog.getContentPane(), DateField.class, dates);
	    // The window opens showing the grid's lines, and Tab from "Fecha fin" goes into the first.
	    assertTrue(DesktopStartTest.onEdt(() -> grid.cellAt(0, 0).getComponent().getHeight() > 0));
	    EventQueue.invokeAndWait(() -> dates.get(1).requestFocusInWindow());
	    for (int i = 0; i < 100 && !DesktopStartTest.onEdt(() -> dates.get(1).hasFocus()); i++) Thread.sleep(50);
	    type("\t1\t7\t\u00195\b\t");
	    List<Object> lines = DesktopStartTest.onEdt(() -> Arrays.asList(grid.groups.get(0).getValue("CODIGO"), grid.groups.get(0).getValue("NOMBRE"),
		    grid.groups.get(1).getValue("CODIGO"), grid.groups.get(1).getValue("NOMBRE")));
	    assertEquals(Arrays.asList(1, "Liquidez", 2, "Tesorería"), lines);
	    assertEquals("[1, 2]", DesktopStartTest.onEdt(() -> dialog.collectRatioCodes().toString()));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    menu.getConnection().close();
	}
    }

    /** Keys as the keyboard sends them to the field that holds the focus: characters, Tab, Shift+Tab (\u0019) and BackSpace. */
    static void type(String keys) throws Exception {
	for (char c : keys.toCharArray()) {
	    int code = c == '\t' || c == '\u0019' ? KeyEvent.VK_TAB : c == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.getExtendedKeyCodeForChar(c);
	    int shift = c == '\u0019' ? InputEvent.SHIFT_DOWN_MASK : 0;
	    EventQueue.invokeAndWait(() -> {
		java.awt.Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		EventQueue queue = owner.getToolkit().getSystemEventQueue();
		long now = System.currentTimeMillis();
		queue.postEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, now, shift, code, c));
		if (c >= ' ') queue.postEvent(new KeyEvent(owner, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, c));
		queue.postEvent(new KeyEvent(owner, KeyEvent.KEY_RELEASED, now, shift, code, c));
	    });
	    Thread.sleep(200);
	}
    }
}
