/*
 * Drives the payment and collection windows built from the menu catalog through newRecord, setting
 * fields and save, and then reads back the rows they wrote. The payment test first saves with
 * contact code 5, which has no CONTACTOS row, and expects a validation error. It then saves the
 * same row with supplier 4. The collection test saves a collection for customer 1 and checks that
 * customer's pending total.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The payments' window (FRM_PAGOS) saves a pending payment to a supplier, and refuses one to a
 * contact that is not there; the collections' window (FRM_COBROS) saves a pending collection of a
 * customer, whose pending collections it adds to. */
class PaymentWindowTest {

    @Test
    void aPaymentIsSavedPendingForAKnownSupplier() throws Exception {
	CompanyCreationTest.mainDatabase("GESTPAGOS");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTPAGOS_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // The company year may already have these tables, so each one is created only when it is
	    // missing.
	    if (!bd4.jdbc.Procedure.hasTable(year, "CONTACTOS"))
		st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40),"
			+ " PRIMARY KEY (TIPO, CODIGO))");
	    if (!bd4.jdbc.Procedure.hasTable(year, "FORMASPAGO"))
		st.executeUpdate("CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',4,'Suministros')");
	    PaymentWindow frame = (PaymentWindow) new ReleaseMenuCatalog().create("FRM_PAGOS", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    BaseForm form = frame.currentForm();
	    form.newRecord();
	    DataRow row = form.getRow();
	    row.set("CONCOD", 5);
	    row.set("DOCUMENTO", "FP-7");
	    row.set("FECHAVEN", new XDate(20260415));
	    row.set("IMPORTE", new java.math.BigDecimal("80.25"));
	    // Contact 5 does not exist, so save fails with the "Sujeto pasivo" message; the same row
	    // is then corrected and saved, and only one payment row results.
	    assertEquals("Sujeto pasivo", assertThrows(ValidationException.class, form::save).getMessage());
	    row.set("CONCOD", 4);
	    form.save();
	    // The saved row gets code 1, contact type P, exchange rate 1 and situation 0, none of
	    // which the test set.
	    assertEquals(List.of("1,P,4,FP-7,15-04-2026,80.25,1.000000,0"),
		    CompanyCreationTest.rows(year, "SELECT CODIGO,CONTIP,CONCOD,DOCUMENTO,FECHAVEN,IMPORTE,CAMBIO,SITUACION FROM PAGOS"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void aCollectionIsSavedPendingForACustomer() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTCOBROSW")) {
	    // Registers the procedures of ProcedureRegistry2 before the window is built.
	    ProcedureRegistry2.registerProcedures();
	    CollectionWindow frame = (CollectionWindow) new ReleaseMenuCatalog().create("FRM_COBROS", CustomerCardTest.context(year),
		    new AccountingParams(year));
	    BaseForm form = frame.currentForm();
	    form.newRecord();
	    form.getRow().set("CLIENTE", 1);
	    form.getRow().set("DOCUMENTO", "R-3");
	    form.getRow().set("FECHAVEN", new XDate(20260430));
	    form.getRow().set("IMPORTE", new java.math.BigDecimal("60.50"));
	    form.save();
	    assertEquals(List.of("1,R-3,30-04-2026,60.50,1.000000,0"),
		    CompanyCreationTest.rows(year, "SELECT CLIENTE,DOCUMENTO,FECHAVEN,IMPORTE,CAMBIO,SITUACION FROM COBROS"));
	    // The customer's PAGOSPDT equals the 60.50 just saved, so the collection's amount was
	    // added to the customer's pending collections.
	    assertEquals(List.of("60.50"), CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=1"));
	}
	CompanyCreationTest.main.close();
    }
}
