/*
 * Checks, through the payment orders window on a company year, that deleting an order runs the
 * registered ORDENESPAGO_DELETE procedure and undoes what the order did. The test seeds one bank,
 * one supplier with nothing pending, order 3 and one paid payment of 80.25 linked to that order,
 * and commits them. It then loads the order in the window's panel and deletes it. Afterwards the
 * order and its link rows are gone, the payment is back to situation 0 with no payment date, and
 * the supplier's pending total has risen from 0 to 80.25.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The payment orders window (FRM_ORDENESPAGO): an order deleted in it (ORDENESPAGO_DELETE) gives its payments back to pending and to the supplier's pending total. */
class PaymentOrderWindowTest {

    @Test
    void aDeletedOrderLeavesItsPaymentsPendingAgain() throws Exception {
	// As ProcedureRegistry and ProcedureRegistry2 register them.
	XDriver.addProcedure("QUERY", QueryCursor.class);
	XDriver.addProcedure("ORDENESPAGO_DELETE", PaymentOrderCanceller.class);
	try (Connection year = CompanyCreationTest.year("GESTORDPAGO"); Statement st = year.createStatement()) {
	    // The seed rows are kept in one transaction until the commit below, and only then does the
	    // window load them.
	    year.setAutoCommit(false);
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',9,'CAJA DEL SUR')");
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO) VALUES ('B',9)");
	    st.executeUpdate("INSERT INTO PROVEEDORES (TIPO,CODIGO,PAGOSPDT) VALUES ('P',4,0)");
	    st.executeUpdate("INSERT INTO ORDENESPAGO (CODIGO,FECHA,BANCO,FCARGO) VALUES (3,'2026-04-01',9,'2026-04-10')");
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO,SITUACION,FECHAPAG) VALUES (1,'P',4,'FP-7',80.25,1,'2','2026-04-10')");
	    st.executeUpdate("INSERT INTO PAGOSORDEN (ORDEN,PAGO,FECHAVEN,CONTIP,CONCOD) VALUES (3,1,'2026-04-10','P',4)");
	    year.commit();
	    PaymentOrderWindow window = DesktopStartTest.onEdt(() -> (PaymentOrderWindow) new ReleaseMenuCatalog().create("FRM_ORDENESPAGO",
		    TreasuryJobsTest.context(year), new AccountingParams(year)));
	    assertTrue(window.paymentOrderPanel.load(3));
	    window.paymentOrderPanel.delete();
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CODIGO FROM ORDENESPAGO"));
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT PAGO FROM PAGOSORDEN"));
	    assertEquals(List.of("0,null"), CompanyCreationTest.rows(year, "SELECT SITUACION,FECHAPAG FROM PAGOS"));
	    assertEquals(List.of("80.25"), CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM PROVEEDORES"));
	}
	CompanyCreationTest.main.close();
    }
}
