package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The accounts' window (FRM_CUENTAS) saves a new movement account under its upper account, and a
 * change of its prior years' sums accumulates up the chain.
 */
class AccountModuleTest {

    @Test
    void aNewAccountIsRegisteredAndItsPriorYearsAccumulate() throws Exception {
	XDriver.addProcedure("CUENTAS_REGISTRAR", AccountRegistrar.class);
	CompanyCreationTest.mainDatabase("GESTCTAS");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTCTAS_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // The chart goes but for its movement accounts, which the year's rows name.
	    for (int level = 1; level < 8; level++) st.executeUpdate("DELETE FROM CUENTAS WHERE NIVEL=" + level);
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,DEBEANT,HABERANT,DEBEANT2,HABERANT2) VALUES ('430','Clientes',3,0,0,0,0)");
	    year.commit();
	    AccountingParams params = new AccountingParams(year);
	    AccountModule frame = (AccountModule) new DebugMenuCatalog().create("FRM_CUENTAS", TreasuryJobsTest.context(year), params);
	    BaseForm form = frame.currentForm();
	    String code = "430" + "0".repeat(params.getMovementLevel() - 4) + "2";
	    form.newRecord();
	    form.getRow().set("CODIGO", code);
	    form.getRow().set("NOMBRE", "Cliente uno");
	    form.save();
	    assertEquals(List.of("430"), CompanyCreationTest.rows(year, "SELECT CACUM FROM CUENTAS WHERE CODIGO='" + code + "'"));
	    form.getRow().set("DEBEANT", new BigDecimal("25"));
	    form.save();
	    assertEquals(List.of("25.00"), CompanyCreationTest.rows(year, "SELECT DEBEANT FROM CUENTAS WHERE CODIGO='430'"));
	}
	CompanyCreationTest.main.close();
    }
}
