/*
 * Seeds a year database with one remittance to bank 2 holding two collections of client 5, which
 * are already at the bank. It opens the FRM_REMESAS form, loads the remittance and the effect of
 * collection 2, and clicks the "Pagado" button of the effects' popup menu. The database must then
 * show only that effect paid on its due date, with its 200 taken off the remittance's total to
 * collect, the bank's risk and the client's pending collections.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * The remittances window (FRM_REMESAS, run under Xvfb): an effect of the remittance marked as paid
 * from its menu (REMESAS_ACT_RIESGOS) is paid on its due date, and its amount leaves the
 * remittance's total to collect, the bank's risk and the client's pending collections.
 */
class RemittanceWindowTest {

    @Test
    void anEffectMarkedAsPaidLeavesTheRemittanceAndTheBanksRisk() throws Exception {
	// Skipped without a display, because the popup menu must really show.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// As ProcedureRegistry and ProcedureRegistry2 register them.
	XDriver.addProcedure("QUERY", QueryCursor.class);
	// REMESAS_ACT_RIESGOS is the procedure that the paid action runs, so RiskUpdater must be
	// registered before the form opens.
	XDriver.addProcedure("REMESAS_ACT_RIESGOS", RiskUpdater.class);
	try (Connection year = CompanyCreationTest.year("GESTREMWIN"); Statement st = year.createStatement()) {
	    // The seed rows go in as one transaction that is committed before the form is built on the
	    // same connection.
	    year.setAutoCommit(false);
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',5,'Luis Gil')");
	    // PAGOSPDT 300 is the sum of the two collections, 100 + 200.
	    st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,MONEDA,PAGOSPDT) VALUES ('C',5,1,300)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',2,'Banco Ejemplo')");
	    // The bank's current risk of 300 equals the remittance's TOTALC, the two collections
	    // together.
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO,RLIMITE,RACTUAL) VALUES ('B',2,1000,300)");
	    st.executeUpdate("INSERT INTO REMESAS (CODIGO,FECHA,BANCO,TIPO,TOTALC,TOTPAG,TOTIMP) VALUES (1,'2026-03-01',2,'C',300,0,0)");
	    for (int i = 1; i <= 2; i++) {
		// Situation '1' marks each collection as already at the bank, and the amounts are 100 and
		// 200, each linked to remittance 1 through COBROSREM.
		st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,FECHAVEN,DOCUMENTO,CAMBIO,IMPORTE) VALUES (" + i
			+ ",5,'1','2026-03-1" + i + "','F-" + i + "',1," + (i * 100) + ")");
		st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO,CLIENTE,FECHAVEN) VALUES (1," + i + ",5,'2026-03-1" + i + "')");
	    }
	    year.commit();
	    RemittanceForm window = DesktopStartTest.onEdt(() -> (RemittanceForm) new ReleaseMenuCatalog().create("FRM_REMESAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year)));
	    // Loads remittance 1, then the effect of collection 2 of client 5, due on the 12th. Both
	    // loads must report success.
	    assertTrue(DesktopStartTest.onEdt(() -> window.remittanceEditor.load(1) && window.effectsForm.load(1, 5, new XDate(20260312), 2)));
	    // The effects' menu: "Pagado".
	    EventQueue.invokeLater(() -> window.effectsForm.runTask(window.effectsForm::showMenu));
	    JButton paid = null;
	    // Polls up to about 10 seconds for a showing PopupMenu. The button is looked for only
	    // among the components of the first child of its content pane, and matched by its exact
	    // text.
	    for (int i = 0; i < 200 && paid == null; i++) {
		Thread.sleep(50);
		for (Window w : Window.getWindows())
		    if (w.isShowing() && w instanceof PopupMenu menu)
			for (Component c : ((JComponent) menu.getContentPane().getComponent(0)).getComponents())
			    if (c instanceof JButton b && b.getText().equals("Cambiar situación del efecto a 'Pagado'")) paid = b;
	    }
	    EventQueue.invokeAndWait(paid::doClick);
	    List<String> effect = List.of();
	    // FECHAPAG is read back in day-month-year form and must equal the effect's due date.
	    for (int i = 0; i < 100 && !effect.contains("2,12-03-2026"); i++) {
		Thread.sleep(50);
		effect = CompanyCreationTest.rows(year, "SELECT SITUACION,FECHAPAG FROM COBROS WHERE CODIGO=2");
	    }
	    assertEquals(List.of("2,12-03-2026"), effect);
	    assertEquals(List.of("1"), CompanyCreationTest.rows(year, "SELECT SITUACION FROM COBROS WHERE CODIGO=1"));
	    // TOTALC drops from 300 to 100 and TOTPAG rises from 0 to 200 by the amount paid.
	    assertEquals(List.of("100.00,200.00"), CompanyCreationTest.rows(year, "SELECT TOTALC,TOTPAG FROM REMESAS"));
	    // 300 - 200: the paid effect leaves the bank's risk.
	    assertEquals(List.of("100.00"), CompanyCreationTest.rows(year, "SELECT RACTUAL FROM BANCOS WHERE CODIGO=2"));
	    // 300 - 200: the paid effect leaves the client's pending collections.
	    assertEquals(List.of("100.00"), CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=5"));
	    EventQueue.invokeAndWait(window::dispose);
	}
	CompanyCreationTest.main.close();
    }
}
