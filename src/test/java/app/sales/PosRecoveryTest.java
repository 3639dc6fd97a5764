package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * A document of the till taken back to it from "Documentos TPV" (FRM_TICKETS, Menú "Recuperar en el TPV"), on a year
 * made from the company menu, the till (PRO_TPV) typed with the keys: a ticket goes on in the till, as an order served
 * at the till does, a delivery on account is deleted and leaves the till's new sale to it, and a till closed by its close
 * box takes nothing; the notes paid in "Cobro de notas pendientes" (PRO_NOTASCOBRAR) stay paid once the program ends.
 */
class PosRecoveryTest {

    @Test
    void aTicketRecoveredTakesALineTypedAtTheTillAndIsSoldAgain() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTTPVREC");
	EmpresaMenu menu = DesktopStartTest.started("GESTTPVREC");
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'ANA RUIZ')");
	    st.executeUpdate("INSERT INTO REPRESENTANTES (TIPO,CODIGO) VALUES ('R',1)");
	    // No printer here: the till's tickets are not printed as they are sold.
	    st.executeUpdate("UPDATE CAJASPV SET PRNDIRECTO=FALSE");
	    // The till serves the orders of series P: one of article 1 at 10 typed in FRM_VENPEDIDOS for customer 1.
	    st.executeUpdate("UPDATE CAJASPV SET PEDSERIE='P'");
	    OrderContext order = DesktopStartTest.open(menu, "FRM_VENPEDIDOS", OrderContext.class);
	    DesktopStartTest.onEdt(() -> {
		order.orderForm.newRecord();
		order.orderForm.series.setObject("P");
		DesktopStartTest.type(order.orderForm.department, 1);
		order.orderForm.save();
		order.linesForm.newRecord();
		DesktopStartTest.type(order.linesForm.article, "1");
		DesktopStartTest.type(order.linesForm.units, BigDecimal.ONE);
		DesktopStartTest.type(order.linesForm.price, BigDecimal.TEN);
		order.linesForm.save();
		order.dispose();
		return null;
	    });
	    // Till 1 of warehouse 1, seller 1: ticket 1 of article 1 sold in cash.
	    PosWindow till = DesktopStartTest.open(menu, "PRO_TPV", PosWindow.class);
	    typed(till.warehouse, "1\t1\n");
	    typed(till.seller, "1\t");
	    typed(till.client, "\n");
	    line(till);
	    chosen(button(till, "Finalizar")::doClick, "Ticket directo - efectivo");
	    // Taken back from its window: a line typed in the till is added to it, and it is sold again with both.
	    recovered(menu, 1);
	    line(till);
	    chosen(button(till, "Finalizar")::doClick, "Ticket directo - efectivo");
	    String sold = "SELECT CODIGO,TIPO,TOTAL,L.LINEA FROM TICKETS,TICKETSLIN L WHERE CODIGO=L.TICKET AND CODIGO=1 ORDER BY L.LINEA";
	    assertEquals(List.of("1,T,27.84,1", "1,T,27.84,2"), CompanyCreationTest.rows(other, sold));
	    // The order served at the till (its Menú "Servicio de pedidos"): a line typed is added to its ticket, sold with both.
	    chosen(button(till, "Menú")::doClick, "Servicio de pedidos");
	    accepted(DesktopStartTest.find(TableDefinition.class), null);
	    for (int i = 0; i < 100 && !DesktopStartTest.onEdt(till.ticketTable::hasRows); i++) Thread.sleep(50);
	    // Its list closed, a click into the article gives the till the focus back (no window manager gives it here).
	    clicked(till.article);
	    line(till);
	    chosen(button(till, "Finalizar")::doClick, "Ticket directo - efectivo");
	    assertEquals(List.of("2,T,26.02,1", "2,T,26.02,2"), CompanyCreationTest.rows(other, sold.replace("CODIGO=1", "CODIGO=2")));
	    // A note, and 1,00 on account of it in cash from its window (UnTicket, from the till's pending notes).
	    line(till);
	    chosen(button(till, "Finalizar")::doClick, "Nota");
	    SaleNoteDialog finished = DesktopStartTest.find(SaleNoteDialog.class);
	    unticked(finished);
	    EventQueue.invokeAndWait(button(finished, "Aceptar")::doClick);
	    chosen(button(till, "Menú")::doClick, "Consultar notas pendientes");
	    accepted(DesktopStartTest.find(TableDefinition.class), null);
	    TicketLookup note = DesktopStartTest.frame(menu, TicketLookup.class);
	    chosen(note.menuButton::doClick, "Entrega a cuenta en efectivo");
	    DeliveryPaymentDialog payment = DesktopStartTest.find(DeliveryPaymentDialog.class);
	    List<DecimalField> amounts = new ArrayList<>();
	    DesktopStartTest.collect(payment.getContentPane(), DecimalField.class, amounts);
	    unticked(payment);
	    typed(amounts.stream().filter(DecimalField::isEnabled).findFirst().get(), "1\t");
	    EventQueue.invokeAndWait(((NavigationToolBar) payment.getToolBarComponent()).newButton::doClick);
	    EventQueue.invokeAndWait(note::dispose);
	    // The delivery taken back is deleted, the note owes its total again, and the till's new sale takes the next line.
	    recovered(menu, Integer.valueOf(CompanyCreationTest.rows(other, "SELECT CODIGO FROM TICKETS WHERE ACTNOTA IS NOT NULL").get(0)));
	    assertEquals(List.of("N,0.00,true"), CompanyCreationTest.rows(other, "SELECT TIPO,ENTREGADO,PENDIENTE FROM TICKETS WHERE TIPO<>'T'"));
	    line(till);
	    assertEquals(List.of("A,13.92"), CompanyCreationTest.rows(other, "SELECT TIPO,TOTAL FROM TICKETS WHERE TIPO='A'"));
	    // The till closed by its close box, which backs out as Cancelar does (the sale parked, the seller, the till left):
	    // ticket 1 taken back stays as it was.
	    chosen(till::doDefaultCloseAction, "Aparcar venta");
	    for (int i = 0; i < 3; i++) EventQueue.invokeAndWait(till::doDefaultCloseAction);
	    assertEquals(true, DesktopStartTest.onEdt(till::isClosed));
	    recovered(menu, 1);
	    assertEquals(List.of("1,T,27.84,1", "1,T,27.84,2"), CompanyCreationTest.rows(other, sold));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) if (w != menu) w.dispose();
	    });
	    DesktopStartTest.close(menu);
	}
    }

    @Test
    void thePendingNotesPaidStayPaidOnceTheProgramEnds() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTTPVCOB");
	EmpresaMenu menu = DesktopStartTest.started("GESTTPVCOB");
	try {
	    try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
		st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'ANA RUIZ')");
		st.executeUpdate("INSERT INTO REPRESENTANTES (TIPO,CODIGO) VALUES ('R',1)");
		st.executeUpdate("UPDATE CAJASPV SET PRNDIRECTO=FALSE");
	    }
	    // Two notes of the till's customer, then "Cobro de notas pendientes": the customer typed, all that is pending paid in cash.
	    PosWindow till = DesktopStartTest.open(menu, "PRO_TPV", PosWindow.class);
	    typed(till.warehouse, "1\t1\n");
	    typed(till.seller, "1\t");
	    typed(till.client, "\n");
	    for (int i = 0; i < 2; i++) {
		clicked(till.article); // the focus back in the till once the note's window is closed
		line(till);
		chosen(button(till, "Finalizar")::doClick, "Nota");
		SaleNoteDialog note = DesktopStartTest.find(SaleNoteDialog.class);
		unticked(note);
		EventQueue.invokeAndWait(button(note, "Aceptar")::doClick);
	    }
	    PendingNotesPaymentForm payment = DesktopStartTest.open(menu, "PRO_NOTASCOBRAR", PendingNotesPaymentForm.class);
	    unticked(payment);
	    clicked(payment.cliente);
	    typed(payment.cliente, "1\t");
	    EventQueue.invokeAndWait(button(payment, "Aceptar")::doClick);
	    for (int i = 0; i < 100 && DesktopStartTest.onEdt(payment::isShowing); i++) Thread.sleep(50);
	} finally {
	    // The program ends as Salir ends it: its connection closed, nothing more committed.
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) if (w != menu) w.dispose();
	    });
	    DesktopStartTest.close(menu);
	}
	try (Connection again = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    assertEquals(List.of("13.92,false", "13.92,false"), CompanyCreationTest.rows(again, "SELECT ENTREGADO,PENDIENTE FROM TICKETS WHERE TIPO='N'"));
	    assertEquals(List.of("T,13.92", "T,13.92"), CompanyCreationTest.rows(again, "SELECT TIPO,TOTAL FROM TICKETS WHERE ACTNOTA IS NOT NULL"));
	}
    }

    /** FRM_TICKETS from the menu, Buscar, the ticket of the code accepted in the list, and Menú "Recuperar en el TPV". */
    private static void recovered(BaseMenu menu, Integer code) throws Exception {
	PosDocumentWindow documents = DesktopStartTest.open(menu, "FRM_TICKETS", PosDocumentWindow.class);
	EventQueue.invokeLater(documents.searchButton::doClick);
	accepted(DesktopStartTest.find(TableDefinition.class), code);
	chosen(documents.menuButton::doClick, "Recuperar en el TPV");
	for (int i = 0; i < 100 && DesktopStartTest.onEdt(documents::isShowing); i++) Thread.sleep(50);
    }

    /** The list's row of the code (its first, for null) chosen with the list's default button. */
    private static void accepted(TableDefinition list, Integer code) throws Exception {
	EventQueue.invokeAndWait(() -> {
	    for (int i = 0; i < list.getRowCount(); i++)
		if (code == null || code.equals(list.getRow(i).getValue("CODIGO"))) {
		    list.grid.setRowSelectionInterval(i, i);
		    break;
		}
	    SwingUtilities.getRootPane(list).getDefaultButton().doClick();
	});
	DesktopStartTest.onEdt(() -> null);
    }

    /**
     * Article 1 typed with Enter, then Enter in the line's Dto (the field that saves a line for a user who may change
     * prices), once the till has given the focus to its Unidades (0,2 s after a new line is offered).
     */
    private static void line(PosWindow till) throws Exception {
	Thread.sleep(300);
	typed(till.article, "1\n");
	typed((Component) till.ticketRow.getField("DESCUENTO"), "\n");
    }

    /** A click into the field, which gives its window the focus back where no window manager gives it. */
    private static void clicked(Component field) throws Exception {
	Robot robot = new Robot();
	Point at = DesktopStartTest.onEdt(field::getLocationOnScreen);
	robot.mouseMove(at.x + 4, at.y + 4);
	robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
	robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    /** The keys typed from the field, once it has the focus. */
    private static void typed(Component field, String keys) throws Exception {
	EventQueue.invokeAndWait(field::requestFocusInWindow);
	for (int i = 0; i < 100 && !DesktopStartTest.onEdt(field::isFocusOwner); i++) Thread.sleep(50);
	RatioSummaryTest.type(keys);
    }

    /** The boxes ticked in the window (its printing) clicked off. */
    private static void unticked(Container window) throws Exception {
	List<CheckBox> boxes = new ArrayList<>();
	DesktopStartTest.collect(window, CheckBox.class, boxes);
	EventQueue.invokeAndWait(() -> boxes.stream().filter(CheckBox::isSelected).forEach(CheckBox::doClick));
    }

    /** The button of the window with that caption. */
    private static JButton button(Container window, String caption) {
	Container all = window instanceof RootPaneContainer r ? r.getRootPane() : window;
	List<JButton> buttons = new ArrayList<>();
	DesktopStartTest.collect(all, ToolButton2.class, buttons);
	DesktopStartTest.collect(all, JButton.class, buttons);
	return buttons.stream().filter(b -> caption.equals(b.getText().trim())).findFirst().get();
    }

    /** The item of the choice that the action offers, once it shows. */
    private static void chosen(Runnable action, String item) throws Exception {
	EventQueue.invokeLater(action);
	PopupMenu choice = DesktopStartTest.find(PopupMenu.class);
	EventQueue.invokeAndWait(() -> button(choice, item).doClick());
	for (int i = 0; i < 100 && DesktopStartTest.onEdt(choice::isShowing); i++) Thread.sleep(50);
	DesktopStartTest.onEdt(() -> null);
    }
}
