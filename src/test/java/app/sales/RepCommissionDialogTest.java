package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The representatives' window (FRM_REPRESENTANTES): the card stores its CONTACTOS row through the
 * FRM_REPRESENTANTES procedure and its REPRESENTANTES row beside it, and is not its own zone head; the Comisión tab stores the representative's commission for a
 * client, who must exist; closed with a change, the window asks once: Sí stores it, No leaves the row as it was.
 */
class RepCommissionDialogTest {

    @Test
    void aRepresentativeIsStoredWithItsCommissionForAClient() throws Exception {
	CompanyCreationTest.mainDatabase("GESTREPCOMIS");
	XDriver.addProcedure("FRM_REPRESENTANTES", AgentForm.class);
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTREPCOMIS_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'Bricolaje Norte')");
	    RepCommissionDialog window = new RepCommissionDialog(CustomerCardTest.context(year), new ManagementParams(year), false);
	    window.initDetailPanel();
	    BaseForm card = window.representativeForm;
	    card.newRecord();
	    card.getRow().set("CODIGO", 3);
	    card.getRow().set("NOMBREF", "Ana Ruiz");
	    card.save();
	    assertEquals(List.of("R,3,Ana Ruiz"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO = 'R'"));
	    assertEquals(List.of("R,3,0.00,0.00"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,COMISION,COMISIONJ FROM REPRESENTANTES"));
	    field(RepresentativeForm.class, card, "jefezona").setObject(3);
	    assertEquals("El jefe de zona no puede ser él mismo.", assertThrows(java.sql.SQLException.class, card::save).getMessage());
	    field(RepresentativeForm.class, card, "jefezona").setObject(null);
	    BaseForm commission = window.commission;
	    commission.newRecord();
	    commission.getRow().set("CLIENTE", 8);
	    assertEquals("Cliente", assertThrows(ValidationException.class, commission::save).getMessage());
	    commission.getRow().set("CLIENTE", 7);
	    commission.getRow().set("COMISION", new java.math.BigDecimal("4.50"));
	    commission.save();
	    assertEquals(List.of("3,7,4.50"), CompanyCreationTest.rows(year, "SELECT REPRESENTANTE,CLIENTE,COMISION FROM REPCOMISIONES"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theCardClosedWithAChangeAsksOnceAndSavesItOnlyOnSi() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTREPCLOSE");
	EmpresaMenu menu = DesktopStartTest.started("GESTREPCLOSE");
	try (Connection check = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    // Representative 3 typed with a commission of 5 and the window closed: one question, Sí stores him.
	    typedAndClosed(menu, 3, "Ana Ruiz", "5", "S\u00ed");
	    assertEquals(List.of("R,3,Ana Ruiz,5.00"), CompanyCreationTest.rows(check,
		    "SELECT C.TIPO,C.CODIGO,C.NOMBREF,R.COMISION FROM CONTACTOS C,REPRESENTANTES R WHERE C.TIPO=R.TIPO AND C.CODIGO=R.CODIGO"));
	    // Read again in a new window, his commission changed to 7 and the window closed: No leaves 5.
	    typedAndClosed(menu, 3, null, "7", "No");
	    assertEquals(List.of("3,5.00"), CompanyCreationTest.rows(check, "SELECT CODIGO,COMISION FROM REPRESENTANTES"));
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    /** The window of the menu opened, the code typed and left (a stored one is read), the name and commission typed, and the window closed with the answer given. */
    private static void typedAndClosed(EmpresaMenu menu, int code, String name, String commission, String answer) throws Exception {
	RepCommissionDialog window = DesktopStartTest.open(menu, "FRM_REPRESENTANTES", RepCommissionDialog.class);
	DesktopStartTest.onEdt(() -> {
	    RepresentativeForm card = window.representativeForm;
	    DesktopStartTest.type((TextField) card.getRow().getField("CODIGO"), code);
	    if (name != null) card.getRow().set("NOMBREF", name);
	    DesktopStartTest.type(field(RepresentativeForm.class, card, "comision"), new BigDecimal(commission));
	    return null;
	});
	assertEquals(1, closed(window, answer).size());
    }

    /** The window closed by its close box, each question it asks answered so: their messages, once the window is closed. */
    static List<Object> closed(JInternalFrame window, String answer) throws Exception {
	EventQueue.invokeLater(window::doDefaultCloseAction);
	List<Object> asked = new ArrayList<>();
	for (int i = 0; i < 100 && !window.isClosed(); i++) {
	    Thread.sleep(50);
	    EventQueue.invokeAndWait(() -> {
		List<JOptionPane> questions = new ArrayList<>();
		for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog d) DesktopStartTest.collect(d.getContentPane(), JOptionPane.class, questions);
		for (JOptionPane q : questions) {
		    asked.add(q.getMessage());
		    q.setValue(answer);
		    SwingUtilities.getWindowAncestor(q).dispose();
		}
	    });
	}
	assertTrue(window.isClosed(), "still open after " + asked);
	return asked;
    }

    /** A field of a form that the form keeps to itself, as the user sees it. */
    static TextField field(Class<?> form, Object of, String name) throws ReflectiveOperationException {
	java.lang.reflect.Field field = form.getDeclaredField(name);
	field.setAccessible(true);
	return (TextField) field.get(of);
    }

    /** A representative typed with its commission in the window of the menu (FRM_REPRESENTANTES) and saved; the window, whose Comisión tab takes its lines. */
    static RepCommissionDialog typed(Connection year, int code, String name, String commission) throws Exception {
	RepCommissionDialog window = (RepCommissionDialog) new ReleaseMenuCatalog().create("FRM_REPRESENTANTES", CustomerCardTest.context(year),
		new ManagementParams(year));
	BaseForm card = window.representativeForm;
	card.newRecord();
	card.getRow().set("CODIGO", code);
	card.getRow().set("NOMBREF", name);
	field(RepresentativeForm.class, card, "comision").setObject(new java.math.BigDecimal(commission));
	card.save();
	return window;
    }

    /** The representative's commission for the customer, typed in the Comisión tab of its window. */
    static void typedLine(RepCommissionDialog window, int customer, String commission) throws Exception {
	BaseForm line = window.commission;
	line.newRecord();
	line.getRow().set("CLIENTE", customer);
	line.getRow().set("COMISION", new java.math.BigDecimal(commission));
	line.save();
    }
}
