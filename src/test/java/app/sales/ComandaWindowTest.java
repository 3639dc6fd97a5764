package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The restaurant orders' window (menu FRM_COMANDAS) on a year made from the company menu: the header of
 * an order is typed with the keys, the till first, and saved with Guardar, taking the till's customer.
 */
class ComandaWindowTest {

    @Test
    void theHeaderOfAnOrderIsTypedAndSaved() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCOMTYPED");
	EmpresaMenu menu = DesktopStartTest.started("GESTCOMTYPED");
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
	    st.executeUpdate("INSERT INTO COMANZONAS (ALMACEN,NUMERO,NOMBRE) VALUES (1,1,'Terraza')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA')");
	    st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (3,'R')");
	    ComandaWindow window = DesktopStartTest.open(menu, "FRM_COMANDAS", ComandaWindow.class);
	    // A click into the till's warehouse, then: warehouse 1, till 1 (its day loads), zone 1, table 7,
	    // waiter 3; the customer is the till's (customer 1), as a new order takes it.
	    Robot robot = new Robot();
	    Point at = DesktopStartTest.onEdt(() -> window.order.warehouse.getLocationOnScreen());
	    robot.mouseMove(at.x + 4, at.y + 4);
	    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
	    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	    for (char c : "1\t1\t1\t7\t3\t".toCharArray()) {
		int key = c == '\t' ? KeyEvent.VK_TAB : KeyEvent.VK_0 + c - '0';
		robot.waitForIdle();
		robot.keyPress(key);
		robot.keyRelease(key);
	    }
	    robot.waitForIdle();
	    EventQueue.invokeLater(window.saveButton::doClick);
	    for (int i = 0; i < 100 && CompanyCreationTest.rows(other, "SELECT MESA FROM COMANDAS").isEmpty(); i++) Thread.sleep(50);
	    assertEquals(List.of("1,1,7,3,1,0.00"), CompanyCreationTest.rows(other, "SELECT ALMACEN,ZONA,MESA,CAMARERO,CLIENTE,TOTAL FROM COMANDAS"));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
