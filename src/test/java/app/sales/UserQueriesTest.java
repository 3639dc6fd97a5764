package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The user queries (FRM_QUERYDEF, ModuleOwner): a query saved in the window runs by its name through CALL QUERYDEF. */
class UserQueriesTest {

    @Test
    void aSavedQueryRunsByItsName() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTCONSULTAS")) {
	    year.setAutoCommit(false);
	    DatabaseServer.registerProcedures();
	    ModuleOwner window = DesktopStartTest.onEdt(() -> (ModuleOwner) new ReleaseMenuCatalog().create("FRM_QUERYDEF",
		    CustomerCardTest.context(year)));
	    BaseForm form = window.master;
	    DesktopStartTest.onEdt(() -> {
		form.newRecord();
		form.getRow().set("CODIGO", 1);
		form.getRow().set("NOMBRE", "MONEDAS");
		form.getRow().set("FICHERO", "monedas");
		form.getRow().set("SENTENCIA", "SELECT CODIGO,NOMBRE FROM MONEDAS ORDER BY CODIGO");
		form.save();
		return null;
	    });
	    // Its users tab: the user typed is kept for the query on the form.
	    BaseForm users = window.userForm;
	    DesktopStartTest.onEdt(() -> {
		users.newRecord();
		users.getRow().set("USUARIO", "DBA");
		users.save();
		return null;
	    });
	    assertEquals(List.of("1,DBA"), CompanyCreationTest.rows(year, "SELECT CODIGO,USUARIO FROM QUERYUSR"));
	    List<String> rows = new ArrayList<>();
	    try (PreparedStatement ps = year.prepareStatement("CALL QUERYDEF (?)")) {
		ps.setObject(1, "MONEDAS");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) rows.add(rs.getString(2).trim());
	    }
	    // The accounting currency that a new year seeds (MONEDAS 1).
	    assertEquals(List.of("1"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM MONEDAS"));
	    assertEquals(CompanyCreationTest.rows(year, "SELECT NOMBRE FROM MONEDAS").stream().map(String::trim).toList(), rows);
	}
	CompanyCreationTest.main.close();
    }
}
