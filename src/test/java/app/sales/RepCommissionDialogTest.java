package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The representatives' window (FRM_REPRESENTANTES): the card stores its CONTACTOS row through the
 * FRM_REPRESENTANTES procedure and its REPRESENTANTES row beside it, and is not its own zone head; the Comisión tab stores the representative's commission for a
 * client, who must exist.
 */
class RepCommissionDialogTest {

    @Test
    void aRepresentativeIsStoredWithItsCommissionForAClient() throws Exception {
	CompanyCreationTest.mainDatabase("GESTREPCOMIS");
	XDriver.addProcedure("FRM_REPRESENTANTES", AgentForm.class);
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTREPCOMIS_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'Bricolaje Norte')");
	    // The user answers "Sí" when the card asks whether to save its changes.
	    RepCommissionDialog window = new RepCommissionDialog(CustomerCardTest.context(year), new ManagementParams(year), false) {
		@Override
		protected RepresentativeForm createRepresentativeForm() {
		    return representativeForm = new RepresentativeForm(this, true) {
			@Override
			public boolean confirmSave() {
			    return true;
			}
		    };
		}
	    };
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

    /** A field of a form that the form keeps to itself, as the user sees it. */
    static TextField field(Class<?> form, Object of, String name) throws ReflectiveOperationException {
	java.lang.reflect.Field field = form.getDeclaredField(name);
	field.setAccessible(true);
	return (TextField) field.get(of);
    }

    /**
     * A representative typed with its commission in the window of the menu (FRM_REPRESENTANTES), "Sí" answered when
     * the card asks whether to save; the window, whose Comisión tab takes its lines.
     */
    static RepCommissionDialog typed(Connection year, int code, String name, String commission) throws Exception {
	RepCommissionDialog window = (RepCommissionDialog) new ReleaseMenuCatalog().create("FRM_REPRESENTANTES", CustomerCardTest.context(year),
		new ManagementParams(year));
	BaseForm card = window.representativeForm;
	card.newRecord();
	card.getRow().set("CODIGO", code);
	card.getRow().set("NOMBREF", name);
	field(RepresentativeForm.class, card, "comision").setObject(new java.math.BigDecimal(commission));
	Throwable[] failed = new Throwable[1];
	Thread save = new Thread(() -> {
	    try {
		card.save();
	    } catch (Throwable e) {
		failed[0] = e;
	    }
	});
	save.start();
	// The card's question, told from any other box still shown, is answered once it has been seen shown.
	java.util.Set<javax.swing.JOptionPane> seen = new java.util.HashSet<>();
	for (int i = 0; i < 400 && save.isAlive(); i++) {
	    java.awt.EventQueue.invokeAndWait(() -> {
		java.util.List<javax.swing.JOptionPane> panes = new java.util.ArrayList<>();
		for (java.awt.Window w : java.awt.Window.getWindows())
		    if (w.isShowing() && w instanceof javax.swing.JDialog d) DesktopStartTest.collect(d.getContentPane(), javax.swing.JOptionPane.class, panes);
		for (javax.swing.JOptionPane question : panes)
		    if (String.valueOf(question.getMessage()).contains("guardar") && !seen.add(question)) {
			question.setValue("S\u00ed");
			javax.swing.SwingUtilities.getWindowAncestor(question).dispose();
		    }
	    });
	    save.join(50);
	}
	if (failed[0] != null) throw new AssertionError(failed[0]);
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
