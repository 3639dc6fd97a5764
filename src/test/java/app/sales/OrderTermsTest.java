package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The terms of an order (FRM_VENPEDIDOS) in the program started (run under Xvfb): a new order copies its customer's
 * discounts, those typed over them are the ones it keeps, read back and saved again, and only another customer copies his.
 */
class OrderTermsTest {

    @Test
    void theDiscountsTypedInAnOrderAreKeptAndOnlyAnotherCustomerCopiesHis() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTPEDDTO");
	EmpresaMenu menu = DesktopStartTest.started("GESTPEDDTO");
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    // Customers 20 (4 / 3 / 2) and 21 (8 / 0 / 1) typed in their card, which shows them saved over those of his type.
	    CustomerForm card = DesktopStartTest.open(menu, "FRM_CLIENTES", OrderLinesForm.class).linesTable;
	    for (String[] c : new String[][] { { "20", "Obras Norte SL", "4", "3", "2" }, { "21", "Reformas Sur SL", "8", "0", "1" } })
		assertEquals(List.of(c[2] + ".00", c[3] + ".00", c[4] + ".00"), DesktopStartTest.onEdt(() -> {
		    card.newRecord();
		    card.getRow().set("CODIGO", Integer.valueOf(c[0]));
		    card.getRow().set("NOMBREF", c[1]);
		    card.commercialDiscount.setObject(new BigDecimal(c[2]));
		    card.specialDiscount.setObject(new BigDecimal(c[3]));
		    card.promptPaymentDiscount.setObject(new BigDecimal(c[4]));
		    card.save();
		    return List.of(String.valueOf(card.commercialDiscount.getObject()), String.valueOf(card.specialDiscount.getObject()),
			    String.valueOf(card.promptPaymentDiscount.getObject()));
		}));
	    // A new order of customer 20 copies his discounts; 7.50 / 6 / 1.50 are typed over them and saved.
	    OrderContext window = DesktopStartTest.open(menu, "FRM_VENPEDIDOS", OrderContext.class);
	    SalesOrderHeader order = window.orderForm;
	    List<Object> copied = DesktopStartTest.onEdt(() -> {
		order.newRecord();
		order.series.setObject("A");
		DesktopStartTest.type(order.department, 20);
		List<Object> shown = discounts(order);
		order.lineDiscount.setObject(new BigDecimal("7.50"));
		order.orderDiscount.setObject(new BigDecimal("6"));
		order.paymentDiscount.setObject(new BigDecimal("1.50"));
		order.save();
		return shown;
	    });
	    assertEquals(List.of("4.00", "3.00", "2.00"), copied);
	    List<Object> typed = List.of("7.50", "6.00", "1.50");
	    assertEquals(typed, DesktopStartTest.onEdt(() -> discounts(order)));
	    String stored = "SELECT DTOCOM,DTOESP,DTOPPAG FROM VENPEDIDOS WHERE CLIENTE=20";
	    assertEquals(List.of("7.50,6.00,1.50"), CompanyCreationTest.rows(other, stored));
	    // Nuevo, then Buscar and the order picked: it shows its own discounts.
	    DesktopStartTest.onEdt(() -> {
		order.newRecord();
		return order.series.requestFocusInWindow();
	    });
	    EventQueue.invokeLater(window.searchButton::doClick);
	    TableDefinition list = DesktopStartTest.find(TableDefinition.class);
	    EventQueue.invokeAndWait(() -> {
		list.select(list.getRow(0));
		((javax.swing.JDialog) SwingUtilities.getWindowAncestor(list)).getRootPane().getDefaultButton().doClick();
	    });
	    for (int i = 0; i < 40 && list.isShowing(); i++) Thread.sleep(50);
	    assertEquals(typed, DesktopStartTest.onEdt(() -> discounts(order)));
	    // The customer field left as it was, and Guardar: the order keeps them.
	    DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(order.department, 20);
		order.save();
		return null;
	    });
	    assertEquals(typed, DesktopStartTest.onEdt(() -> discounts(order)));
	    assertEquals(List.of("7.50,6.00,1.50"), CompanyCreationTest.rows(other, stored));
	    // Another customer copies his.
	    EventQueue.invokeAndWait(() -> DesktopStartTest.type(order.department, 21));
	    assertEquals(List.of("8.00", "0.00", "1.00"), DesktopStartTest.onEdt(() -> discounts(order)));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    /** The order's commercial, special and prompt payment discounts as the window shows them. */
    private static List<Object> discounts(SalesOrderHeader order) {
	return List.of(String.valueOf(order.lineDiscount.getObject()), String.valueOf(order.orderDiscount.getObject()),
		String.valueOf(order.paymentDiscount.getObject()));
    }
}
