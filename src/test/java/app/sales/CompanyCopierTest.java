/*
 * Builds a main database holding company 1's year 2026, two users and an empty company 2. It then
 * copies the year into company 2 through the copy dialog's form and checks the main database's
 * rows and the new year's data, profile lines and users. With a display, it starts the program,
 * repeats the copy onto company 2, which now has 2026, and expects a duplicate-key refusal that
 * leaves the copied year intact.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The copy of a company's year into a new company (CompanyCopier): its tables, its users and their accesses. */
class CompanyCopierTest {

    @Test
    void copiesTheYearWithTheUsersThatHaveAccess() throws Exception {
	DatabaseServer.registerProcedures();
	CompanyCreationTest.mainDatabase("GESTCOPIA");
	CompanyCreationTest.create(1);
	Connection main = CompanyCreationTest.main;
	try (Statement st = main.createStatement()) {
	    st.executeUpdate("CREATE USER ANA,'x' SET NAME='Ana',USERGROUP=NULL,MAXCONN=1");
	    st.executeUpdate("CREATE USER LUIS,'y' SET NAME='Luis',USERGROUP=NULL,MAXCONN=1");
	    // ANA has EACCESO TRUE and LUIS has FALSE; the accesses checked after the copy include ANA
	    // and not LUIS.
	    st.executeUpdate("INSERT INTO USUARIOS (USUARIO,EACCESO) VALUES ('ANA',TRUE)");
	    st.executeUpdate("INSERT INTO USUARIOS (USUARIO,EACCESO) VALUES ('LUIS',FALSE)");
	    st.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (2,'Copia')");
	}
	// mainDatabase turns autocommit off on main, so the users and company 2 are committed here
	// before the copy.
	main.commit();
	List<String> profile;
	try (Connection year = new EngineConnection("jdbc:bd4://GESTCOPIA_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // A marker account, whose name is looked for in the copy.
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('999','Copiada',3)");
	    year.commit();
	    // A menu profile, whose lines reference it (and come before it by name).
	    MenuPermissionsTest.saveProfile(year, 1, "Mostrador");
	    profile = CompanyCreationTest.rows(year, "SELECT MENU FROM MENLINEAS");
	}
	// A name with '/' is refused before anything is done.
	assertThrows(SQLException.class, () -> {
	    try (PreparedStatement ps = main.prepareStatement("CALL GEST_COPIAR_EMPRESA (?,?,?)")) {
		ps.setObject(1, "Copia");
		ps.setObject(2, 2);
		ps.setObject(3, "../X");
		ps.executeUpdate();
	    }
	});
	// The company menu's "Copiar ejercicio a otra empresa": the year 2026 of company 1 into company 2.
	CompanyCopyDialog window = (CompanyCopyDialog) new ReleaseMenuCatalog().create("PRO_COPIAREMPRESA", CompanyCreationTest.context(main, true));
	CompanyCopyDialog.Form form = (CompanyCopyDialog.Form) window.dialog;
	form.source.setObject(1);
	form.year.setObject(2026);
	form.company.setObject(2);
	form.companyName.setObject("Copia");
	// accept runs the copy of year 2026 from company 1 into company 2, named Copia.
	form.accept();
	assertEquals("[2,2026]", CompanyCreationTest.rows(main, "SELECT EMPRESA,ANYO FROM BDDATOS WHERE EMPRESA=2").toString());
	// Company 2's year is reachable by DBA and ANA; LUIS gets no access row.
	assertEquals("[2,2026,ANA, 2,2026,DBA]", CompanyCreationTest.rows(main, "SELECT EMPRESA,ANYO,USUARIO FROM ACCESOS WHERE EMPRESA=2 ORDER BY USUARIO").toString());
	try (Connection copy = new EngineConnection("jdbc:bd4://GESTCOPIA_2026_2", "DBA", "SQL")) {
	    assertEquals("[Copiada]", CompanyCreationTest.rows(copy, "SELECT NOMBRE FROM CUENTAS WHERE CODIGO='999'").toString());
	    assertEquals(profile, CompanyCreationTest.rows(copy, "SELECT MENU FROM MENLINEAS"));
	    // Besides the main database's rows, the copied database holds ANA as a user of its own.
	    assertEquals("[ANA]", CompanyCreationTest.rows(copy, "SELECT LOGIN FROM SYS.USERS WHERE LOGIN<>'DBA'").toString());
	}
	main.close();
	// The same copy in the program started, onto company 2 that has 2026 now: its fields typed and Aceptar.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	EmpresaMenu program = DesktopStartTest.started("GESTCOPIA");
	try {
	    CompanyCopyDialog.Form again = DesktopStartTest.open(program, "COPIAREMPRESA", CompanyCopyDialog.Form.class);
	    List<JButton> buttons = new ArrayList<>();
	    DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(again.source, 1);
		DesktopStartTest.type(again.year, 2026);
		DesktopStartTest.type(again.company, 2);
		DesktopStartTest.collect(again.getRootPane(), JButton.class, buttons);
		return null;
	    });
	    // invokeLater, not invokeAndWait: the refusal's option pane is modal, so the click does
	    // not return until the pane closes, and find waits for the pane instead.
	    EventQueue.invokeLater(buttons.stream().filter(b -> b.getText().equals("Aceptar")).findFirst().get()::doClick);
	    JOptionPane refused = DesktopStartTest.find(JOptionPane.class);
	    // Company 2 already has 2026, so the insert into BDDATOS fails on its key and its message
	    // is shown as is.
	    assertEquals("INSERT INTO DBA.BDDATOS: No se puede almacenar una clave repetida.", refused.getMessage());
	} finally {
	    // All open dialogs, among them the option pane and the form, are disposed on the event
	    // thread before the program is closed.
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
	    });
	    DesktopStartTest.close(program);
	}
	// Company 2's year, read once the program has ended, is still there with its rows.
	try (Connection copy = new EngineConnection("jdbc:bd4://GESTCOPIA_2026_2", "DBA", "SQL")) {
	    assertEquals("[Copiada]", CompanyCreationTest.rows(copy, "SELECT NOMBRE FROM CUENTAS WHERE CODIGO='999'").toString());
	}
    }
}
