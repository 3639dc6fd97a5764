/*
 * Tests the projects window on a company year database in two ways: through form objects built
 * from the release menu catalog, and through a started desktop program driven on the event thread.
 * The first test seeds a customer and two contracts, saves project 5 with one expense, then
 * reloads the project and checks that the documents tab lists only the contract whose PROYECTO is
 * 5. The second types a customer, two projects and a sales delivery note tied to project 1. It
 * then reloads each project and counts the rows of the materials panel.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The projects window (menu FRM_PROYECTOS) on a company year: a project is saved with an expense,
 * and its tabs list the documents of the project, a sales note typed with it among them.
 */
class ProjectWindowTest {

    @Test
    void savedProjectKeepsItsExpensesAndListsItsDocuments() throws Exception {
	Connection year = CompanyCreationTest.year("GESTPROY");
	try (Statement st = year.createStatement()) {
	    // The contact and customer rows come first so the contracts have customer 7. Contract 3
	    // points at project 5 and contract 4 at project 6, which gives the documents tab one row
	    // to keep and one to leave out.
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
	    st.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,PROYECTO,FECHAINI) VALUES (3,7,5,'2026-01-01')");
	    st.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,PROYECTO,FECHAINI) VALUES (4,7,6,'2026-01-01')");
	}
	year.commit();
	ProjectForm window = (ProjectForm) new ReleaseMenuCatalog().create("FRM_PROYECTOS", CompanyCreationTest.context(year, true),
		new ManagementParams(year));
	ProjectRecordForm project = window.generalPanel;
	project.newRecord();
	project.getRow().set("CODIGO", 5);
	project.getRow().set("NOMBRE", "NAVE INDUSTRIAL");
	project.getRow().set("CLIENTE", 7);
	project.save();

	// The field contactPanel is typed as the expenses panel, so this is the expense form of the
	// window.
	ProjectExpensesPanel expenses = window.contactPanel;
	expenses.newRecord();
	expenses.getRow().set("NOMBRE", "Licencia de obras");
	expenses.getRow().set("IMPORTE", new BigDecimal("350"));
	expenses.save();
	assertEquals(List.of("5,1,Licencia de obras,350.00"),
		CompanyCreationTest.rows(year, "SELECT PROYECTO,LINEA,NOMBRE,IMPORTE FROM PROYECGAS"));

	// Of the two seeded contracts, only code 3 carries project 5, so after this load the tab must
	// hold exactly that one row.
	project.load(5);
	// Only the contract of the project is listed.
	assertEquals(1, window.documentsPanel.getTable().getRowCount());
	assertEquals(3, window.documentsPanel.getTable().getRow(0).getValue("CODIGO"));
	year.close();
    }

    @Test
    void aNoteTypedWithAProjectIsListedInItsProject() throws Exception {
	// The test is skipped when no display is available.
	assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTPROYALB");
	EmpresaMenu menu = DesktopStartTest.started("GESTPROYALB");
	// A second connection to the same database, used to read VENALBARANES apart from the program's
	// own connection.
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    // Customer 7 typed in its card, projects 1 and 2 in FRM_PROYECTOS.
	    DesktopStartTest.saved(DesktopStartTest.open(menu, "FRM_CLIENTES", OrderLinesForm.class).linesTable, 7, "Obras del Norte SL");
	    ProjectForm projects = DesktopStartTest.open(menu, "FRM_PROYECTOS", ProjectForm.class);
	    for (int code = 1; code <= 2; code++) {
		// The loop variable is copied into an effectively final local so the lambda can capture
		// it.
		int c = code;
		DesktopStartTest.onEdt(() -> {
		    projects.generalPanel.newRecord();
		    projects.generalPanel.getRow().set("CODIGO", c);
		    projects.generalPanel.getRow().set("NOMBRE", "OBRA " + c);
		    projects.generalPanel.getRow().set("CLIENTE", 7);
		    projects.generalPanel.save();
		    return null;
		});
	    }
	    // A note of customer 7 typed in FRM_VENALBARANES with project 1, laid out, which shows its name, and saved.
	    SalesDeliveryNoteHeader note = DesktopStartTest.open(menu, "FRM_VENALBARANES", SalesDeliveryNotesWindow.class).header;
	    // After code 1 is typed, the name label shows the project's name "OBRA 1", and the code
	    // field is still on screen.
	    assertEquals(List.of("OBRA 1", true), DesktopStartTest.onEdt(() -> {
		note.newRecord();
		note.year.setObject(2026);
		note.series.setObject("V");
		DesktopStartTest.type(note.customer, 7);
		note.paymentForm.setObject(1);
		DesktopStartTest.type(note.projectCode, 1);
		note.save();
		return List.of(note.projectName.getText(), note.projectCode.isShowing());
	    }));
	    assertEquals(List.of("1"), CompanyCreationTest.rows(other, "SELECT PROYECTO FROM VENALBARANES"));
	    // Project 1's notes tab lists it, project 2's does not.
	    assertEquals(List.of(1, 0), DesktopStartTest.onEdt(() -> {
		projects.generalPanel.load(1);
		int first = projects.materialsPanel.getTable().getRowCount();
		projects.generalPanel.load(2);
		return List.of(first, projects.materialsPanel.getTable().getRowCount());
	    }));
	} finally {
	    // Every open window is disposed on the event thread even when an assertion fails, so no
	    // windows are left for later tests.
	    java.awt.EventQueue.invokeAndWait(() -> {
		for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
