/*
 * Creates a company with one year and opens FRM_PARCONT on it through the debug catalog. The test
 * changes the bank group and lock date on the form's row and saves. It then reads PARCONT back to
 * check that its single row, code 1, holds the new values.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The accounting settings' window (FRM_PARCONT) opens on the one PARCONT row and saves its changes. */
class AccountingParametersFormTest {

    @Test
    void theSettingsRowIsEditedInPlace() throws Exception {
	CompanyCreationTest.mainDatabase("GESTPARCONT");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTPARCONT_2026_1", "DBA", "SQL")) {
	    AccountingParametersForm frame = (AccountingParametersForm) new DebugMenuCatalog().create("FRM_PARCONT",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    frame.prepareForms();
	    BaseForm form = frame.currentForm();
	    DataRow row = form.getRow();
	    assertEquals(1, row.getInt("CODIGO"));
	    row.set("GBANCOS", "572");
	    row.set("FECHABLOQ", new XDate(20260331));
	    form.save();
	    // Dates come back as day-month-year, so 20260331 reads 31-03-2026. The one-element list
	    // also shows that the save added no second row.
	    assertEquals(List.of("1,572,31-03-2026"), CompanyCreationTest.rows(year, "SELECT CODIGO,GBANCOS,FECHABLOQ FROM PARCONT"));
	}
	CompanyCreationTest.main.close();
    }
}
