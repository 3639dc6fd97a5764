package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The restaurant orders' window (menu FRM_COMANDAS) on a year made from the company menu: the headers of
 * orders are typed with the keys, the till first, and saved with Guardar, each taking the customer of its
 * zone, else the till's.
 */
class ComandaWindowTest {

    @Test
    void eachOrderTakesTheCustomerOfTheZoneTyped() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCOMZONES");
	EmpresaMenu menu = DesktopStartTest.started("GESTCOMZONES");
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
	    // Zone 1 has no customer of its own, zone 2 has customer 7; the till's customer is 1.
	    for (String sql : new String[] { "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'BAR SOL')",
		    "INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',7)", "INSERT INTO COMANZONAS (ALMACEN,NUMERO,NOMBRE) VALUES (1,1,'Terraza')",
		    "INSERT INTO COMANZONAS (ALMACEN,NUMERO,NOMBRE,CLIENTE) VALUES (1,2,'Salon',7)",
		    "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA')", "INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (3,'R')" })
		st.executeUpdate(sql);
	    ComandaWindow window = DesktopStartTest.open(menu, "FRM_COMANDAS", ComandaWindow.class);
	    // Zone 2, table 10, waiter 3, then the zone changed to 1: the till's customer (customer 1); then Nuevo, zone 2, table 11: the zone's.
	    typed(window.order.warehouse, "1\t1\t2\t10\t3\t");
	    typed(window.order.zone, "1\t");
	    saved(window, other, 1);
	    EventQueue.invokeAndWait(window.newButton::doClick);
	    typed(window.order.zone, "2\t11\t3\t");
	    saved(window, other, 2);
	    assertEquals(List.of("1,1,10,3,1,0.00", "1,2,11,3,7,0.00"), CompanyCreationTest.rows(other, "SELECT ALMACEN,ZONA,MESA,CAMARERO,CLIENTE,TOTAL FROM COMANDAS"));
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    /** A click into the field, its text selected (Ctrl+A) and the keys (digits and tabs) typed over it. */
    private static void typed(Component field, String keys) throws Exception {
	Robot robot = new Robot();
	Point at = DesktopStartTest.onEdt(field::getLocationOnScreen);
	robot.mouseMove(at.x + 4, at.y + 4);
	robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
	robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	robot.waitForIdle();
	robot.keyPress(KeyEvent.VK_CONTROL);
	robot.keyPress(KeyEvent.VK_A);
	robot.keyRelease(KeyEvent.VK_A);
	robot.keyRelease(KeyEvent.VK_CONTROL);
	for (char c : keys.toCharArray()) {
	    int key = c == '\t' ? KeyEvent.VK_TAB : KeyEvent.VK_0 + c - '0';
	    idle(robot);
	    robot.keyPress(key);
	    robot.keyRelease(key);
	}
	idle(robot);
    }

    /** The events sent so far handled (Robot.waitForIdle can wait seconds a key on Xvfb). */
    private static void idle(Robot robot) throws Exception {
	robot.delay(100);
	DesktopStartTest.onEdt(() -> null);
    }

    /** Guardar pressed, waiting until the other connection reads that many orders stored. */
    private static void saved(ComandaWindow window, Connection other, int orders) throws Exception {
	EventQueue.invokeLater(window.saveButton::doClick);
	for (int i = 0; i < 100 && CompanyCreationTest.rows(other, "SELECT MESA FROM COMANDAS").size() < orders; i++) Thread.sleep(50);
    }
}
