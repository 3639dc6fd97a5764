package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The possible customers' window (FRM_OPERCLIENTES): a possible customer of an operator is saved through
 * the FRM_OPERCLIENTES procedure. */
class ModuloTest {

    @Test
    void aPossibleCustomerIsSaved() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("FRM_OPERCLIENTES", OperatorCustomerForm.class);
	try (Connection year = CompanyCreationTest.year("GESTOPERCLI"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',1,'ANA RUIZ')");
	    st.executeUpdate("INSERT INTO OPERARIOS (TIPO,CODIGO,COSTEHORAF) VALUES ('O',1,0)");
	    Modulo window = (Modulo) new ReleaseMenuCatalog().create("FRM_OPERCLIENTES", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    BaseForm form = window.clientesForm;
	    form.newRecord();
	    form.getRow().set("OPERARIO", 1);
	    form.getRow().set("CODIGO", 5);
	    form.getRow().set("NOMBREF", "Talleres del Sur");
	    form.save();
	    assertEquals(List.of("5,1,Talleres del Sur"), TestServer.rows(year, "SELECT CODIGO,OPERARIO,NOMBREF FROM OPERCLIENTES"));
	}
    }
}
