/*
 * Creates a company year and adds four accounts whose level is the length of their code: 2130 at 4
 * and the other three at 8. It then saves an amortization type through FRM_AMORTIP twice. With the
 * four-character 2130 as CUINMOV the save is refused with a ValidationException. With 21300001 the
 * type is stored.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The amortization types' window (FRM_AMORTIP) saves a type whose accounts take entries, and refuses a
 * group account. */
class AmortTypeFormTest {

    @Test
    void aTypeTakesOnlyAccountsOfTheMovementLevel() throws Exception {
	CompanyCreationTest.mainDatabase("GESTAMORT");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTAMORT_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    for (String account : new String[] {"2130", "21300001", "28130001", "68130001"})
		st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + account + "','Cuenta " + account + "',"
			+ account.length() + ")");
	    AmortTypesFrame frame = (AmortTypesFrame) new DebugMenuCatalog().create("FRM_AMORTIP", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    BaseForm form = frame.currentForm();
	    form.newRecord();
	    DataRow row = form.getRow();
	    row.set("CODIGO", 1);
	    row.set("NOMBRE", "Maquinaria");
	    row.set("MATERIAL", true);
	    row.set("CUINMOV", "2130");
	    row.set("CUAMACU", "28130001");
	    row.set("CUDOTAC", "68130001");
	    // The message names the field and the eight digits it needs. The row keeps its other
	    // values for the second save.
	    assertEquals("Cuenta de Inmovilizado (8 dígitos)", assertThrows(ValidationException.class, form::save).getMessage());
	    row.set("CUINMOV", "21300001");
	    form.save();
	    // METODO was never set on the row, yet it is stored as 1.
	    assertEquals(List.of("1,21300001,28130001,1"), CompanyCreationTest.rows(year, "SELECT CODIGO,CUINMOV,CUAMACU,METODO FROM AMORTIP"));
	}
	CompanyCreationTest.main.close();
    }
}
