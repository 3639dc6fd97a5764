package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XArray;

/** The possible customers' window (FRM_OPERCLIENTES): a possible customer of an operator is saved through
 * the FRM_OPERCLIENTES procedure, with its follow-up and its classification. */
class ModuloTest {

    @Test
    void aPossibleCustomerIsSaved() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("FRM_OPERCLIENTES", OperatorCustomerForm.class);
	XDriver.addProcedure("INF_SEG_PERSONAL", ReportStaffTracking.class);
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
	    // Its follow-up keeps the concept typed, and its classification takes a type of TIPOSCLI; an unknown one is refused.
	    st.executeUpdate("INSERT INTO SEGTIPOS (CODIGO,NOMBRE) VALUES ('1','Llamada')");
	    st.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('VIP','Preferente')");
	    window.seguimientoForm.newRecord();
	    ((TextField) window.seguimientoForm.getRow().getField("SEGTIPO")).setText("1");
	    window.seguimientoForm.save();
	    assertEquals(List.of("1,5,1"), TestServer.rows(year, "SELECT OPERARIO,CLIENTE,SEGTIPO FROM OPERCLISEG"));
	    // The staff's follow-up report lists it with the possible customer's name, and one without a concept too.
	    window.seguimientoForm.newRecord();
	    window.seguimientoForm.save();
	    List<String> report = TestServer.rows(year, "CALL INF_SEG_PERSONAL (?)", new XArray(Arrays.asList(null, null, 1, null, null)));
	    assertEquals(List.of("1,ANA RUIZ,5,Talleres del Sur,1,Llamada", "1,ANA RUIZ,5,Talleres del Sur,null,null"),
		    report.stream().map(r -> r.replaceFirst(",[^,]*-2026", "").replaceFirst(",null$", "")).toList());
	    BaseForm types = window.clasificacionForm;
	    for (String type : new String[] { "MAL", "VIP" }) {
		types.newRecord();
		types.getRow().set("TIPO", type);
		if (type.equals("MAL")) assertEquals("Tipos", assertThrows(ValidationException.class, types::save).getMessage());
		else types.save();
	    }
	    assertEquals(List.of("5,VIP"), TestServer.rows(year, "SELECT CLIENTE,TIPO FROM OPERCLITIPOS"));
	    // "Pasar a clientes" makes it a customer with the type, currency, payment method and tariff it means.
	    XDriver.addProcedure("OPERCLIENTES_MENU", OperatorCustomerMenu.class);
	    CompanyCreationTest.execute(year, "CALL OPERCLIENTES_MENU (?,?)", "CLIENTES", 5);
	    assertEquals(List.of("1,1,1,1"), TestServer.rows(year, "SELECT TIPOG,MONEDA,FORMAPAGO,TARIFA FROM CLIENTES,CONTACTOS N WHERE CODIGO=N.CODIGO AND TIPO=N.TIPO AND N.NOMBREF='Talleres del Sur'"));
	}
    }
}
