package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import lib.util.Callback;
import lib.util.XDate;

/**
 * The till's lists of tickets and orders that the POS windows ask for by name, shown under the
 * filters that those windows pass (PosWindow, CashQueryForm), the user accepting the row the list
 * stands on.
 */
class PosListsTest {

    /** Runs the caller while a timer accepts each list that it shows: the captions of the lists' buttons. */
    static List<String> accepting(Callback caller) throws Exception {
	List<String> captions = new ArrayList<>();
	Timer timer = new Timer(100, e -> {
	    for (Window w : Window.getWindows())
		if (w.isShowing() && w instanceof JDialog d) {
		    List<JButton> buttons = new ArrayList<>();
		    DesktopStartTest.collect(d.getContentPane(), JButton.class, buttons);
		    for (JButton b : buttons) captions.add(b.getText());
		    d.getRootPane().getDefaultButton().doClick();
		}
	});
	timer.start();
	try {
	    caller.run();
	} finally {
	    timer.stop();
	}
	return captions;
    }

    private static List<Object> codes(TableDefinition list) {
	List<Object> codes = new ArrayList<>();
	for (int i = 0; i < list.getRowCount(); i++) codes.add(list.getRow(i).getValue("CODIGO"));
	return codes;
    }

    @Test
    void theTillListsShowTheTicketsOfTheDayAndThePendingNotes() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	try (Connection year = CompanyCreationTest.year("GESTTPVLIST")) {
	    String sql = "INSERT INTO TICKETS (FECHA,CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,PENDIENTE,TOTAL) VALUES (?,?,2026,1,?,?,?,?,10)";
	    CompanyCreationTest.insert(year, sql, 20260312, 1, 1, "T", 1, false);
	    CompanyCreationTest.insert(year, sql, 20260312, 2, 1, "T", 2, false);
	    CompanyCreationTest.insert(year, sql, 20260312, 3, 2, "T", 1, false); // another till
	    CompanyCreationTest.insert(year, sql, 20260311, 4, 1, "T", 7, false); // another day
	    CompanyCreationTest.insert(year, sql, 20260310, 5, 1, "N", 1, true); // a note still pending
	    CompanyCreationTest.insert(year, sql, 20260312, 6, 1, "N", 2, false); // a note collected
	    CompanyCreationTest.insert(year, sql, 20260312, 7, 1, "A", null, false); // a ticket parked
	    AppContext2 context = LookupListsTest.context(new ReleaseMenuCatalog(), year);
	    assertEquals("Documentos TPV", context.getTableDefinition("TICKETS").getTitle());

	    // PosWindow: the tickets of the day and till, on the last one.
	    DataRow filters = new DataRow("FECHA", "ALMACEN", "CAJA", "TIPO", "NUMERO", "CODIGO");
	    filters.set("FECHA", new XDate(20260312));
	    filters.set("ALMACEN", 1);
	    filters.set("CAJA", 1);
	    filters.set("TIPO", "T");
	    filters.set("NUMERO", Integer.MAX_VALUE);
	    TableDefinition tickets = context.getTableDefinition("TicketsDiaTipo");
	    accepting(() -> tickets.showFiltered("NUMERO", filters, true));
	    assertEquals(List.of(1, 2), codes(tickets));
	    assertEquals(2, tickets.getSelectedRow().getValue("CODIGO"));

	    // CashQueryForm: the same day, till and type as the keys of a search.
	    DataRow keys = new DataRow("FECHA", "ALMACEN", "CAJA", "TIPO", "CODIGO");
	    keys.set("FECHA", new XDate(20260312));
	    keys.set("ALMACEN", 1);
	    keys.set("CAJA", 1);
	    keys.set("TIPO", "T");
	    TableDefinition query = context.getTableDefinition("TicketsDiaTipo");
	    accepting(() -> query.search("NUMERO", keys, true));
	    assertEquals(List.of(1, 2), codes(query));

	    // PosWindow: the notes of the till still pending, of any day.
	    DataRow notes = new DataRow("PENDIENTE", "TIPO", "ALMACEN", "FECHA", "CAJA", "NUMERO", "CODIGO");
	    notes.set("PENDIENTE", true);
	    notes.set("TIPO", "N");
	    notes.set("ALMACEN", 1);
	    notes.set("FECHA", new XDate(20260312));
	    notes.set("CAJA", 1);
	    TableDefinition pending = context.getTableDefinition("NotasPdtes");
	    accepting(() -> pending.showFiltered("FECHA", notes, true));
	    assertEquals(List.of(5), codes(pending));

	    // PosWindow: the tickets parked at the till that day; the one chosen opens in the one-ticket window.
	    DataRow parked = new DataRow("PENDIENTE", "TIPO", "FECHA", "ALMACEN", "CAJA", "NUMERO", "CODIGO");
	    parked.set("PENDIENTE", false);
	    parked.set("TIPO", "A");
	    parked.set("FECHA", new XDate(20260312));
	    parked.set("ALMACEN", 1);
	    parked.set("CAJA", 1);
	    TableDefinition aside = context.getTableDefinition("TicketsAparcados");
	    accepting(() -> aside.showFiltered("FECHA", parked, true));
	    assertEquals(List.of(7), codes(aside));
	    PosDocumentWindow one = (PosDocumentWindow) new ReleaseMenuCatalog().create("FRM_UnTicket", context, new AccountingParams(year),
		    new ManagementParams(year));
	    one.onRecord(tickets.getSelectedRow());
	    assertEquals(2, one.ticketForm.number.getObject());

	    // PosWindow: the orders of the till's series still to be served.
	    String order = "INSERT INTO VENPEDIDOS (FPEDIDO,ANYO,SERIE,NUMERO,SERVIDO) VALUES (?,2026,?,?,?)";
	    CompanyCreationTest.insert(year, order, 20260305, "PT", 1, false);
	    CompanyCreationTest.insert(year, order, 20260306, "PT", 2, true);
	    CompanyCreationTest.insert(year, order, 20260306, "PV", 3, false);
	    DataRow serie = new DataRow("SERIE", "SERVIDO", "FPEDIDO", "NUMERO");
	    serie.set("SERIE", "PT");
	    serie.set("SERVIDO", false);
	    TableDefinition orders = context.getTableDefinition("VenPedidosPdtesSerie");
	    accepting(() -> orders.showFiltered("FPEDIDO", serie, true));
	    assertEquals(1, orders.getSelectedRow().getValue("NUMERO"));
	    assertEquals(1, orders.getRowCount());
	    // The tills and the received VAT series that the lists link to read their tables.
	    for (String name : List.of("CAJASPV", "IVASSOP")) context.getTableDefinition(name).reload();
	}
	CompanyCreationTest.main.close();
    }
}
