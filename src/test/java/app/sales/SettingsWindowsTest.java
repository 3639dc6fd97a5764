package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The sales settings' window (FRM_PARVENTAS) opens on the one PARVENTAS row that the new year has and saves its
 * changes. */
class SettingsWindowsTest {

    @Test
    void theSalesSettingsRowIsEditedInPlace() throws Exception {
	CompanyCreationTest.mainDatabase("GESTPARVEN");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTPARVEN_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    SalesSettingsWindow frame = (SalesSettingsWindow) new ReleaseMenuCatalog().create("FRM_PARVENTAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    frame.prepareForms();
	    BaseForm form = frame.currentForm();
	    DataRow row = form.getRow();
	    assertEquals(1, row.getInt("CODIGO"));
	    row.set("CTOSFACTXT", "Periodo facturado");
	    form.save();
	    assertEquals(List.of("1,V,Periodo facturado"), CompanyCreationTest.rows(year, "SELECT CODIGO,VENSERIE,CTOSFACTXT FROM PARVENTAS"));
	}
	CompanyCreationTest.main.close();
    }
}
