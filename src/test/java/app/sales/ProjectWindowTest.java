package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The projects window (menu FRM_PROYECTOS) on a company year: a project is saved with an expense,
 * and its tabs list the documents of the project.
 */
class ProjectWindowTest {

    @Test
    void savedProjectKeepsItsExpensesAndListsItsDocuments() throws Exception {
	Connection year = CompanyCreationTest.year("GESTPROY");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
	    st.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,PROYECTO,FECHAINI) VALUES (3,7,5,'2026-01-01')");
	    st.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,PROYECTO,FECHAINI) VALUES (4,7,6,'2026-01-01')");
	}
	year.commit();
	ProjectForm window = (ProjectForm) new ReleaseMenuCatalog().create("FRM_PROYECTOS", CompanyCreationTest.context(year, true),
		new ManagementParams(year));
	ProjectForm2 project = window.generalPanel;
	project.newRecord();
	project.getRow().set("CODIGO", 5);
	project.getRow().set("NOMBRE", "NAVE INDUSTRIAL");
	project.getRow().set("CLIENTE", 7);
	project.save();

	ProjectExpensesPanel expenses = window.contactPanel;
	expenses.newRecord();
	expenses.getRow().set("NOMBRE", "Licencia de obras");
	expenses.getRow().set("IMPORTE", new BigDecimal("350"));
	expenses.save();
	assertEquals(List.of("5,1,Licencia de obras,350.00"),
		CompanyCreationTest.rows(year, "SELECT PROYECTO,LINEA,NOMBRE,IMPORTE FROM PROYECGAS"));

	project.load(5);
	// Only the contract of the project is listed.
	assertEquals(1, window.documentsPanel.getTable().getRowCount());
	assertEquals(3, window.documentsPanel.getTable().getRow(0).getValue("CODIGO"));
	year.close();
    }
}
