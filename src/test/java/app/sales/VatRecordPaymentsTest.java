/*
 * Builds the payment, collection and PAGOSIVA/COBROSIVA tables by hand on fresh test databases,
 * then drives ContactVatBook and InvoiceCalculator with the command arrays they take ("INSERT" or
 * "DELETE" plus the record key). Each test checks the rows written and the contact's pending total
 * through the rows helper. The last test uses a full company year and only requires that a
 * received record holding a DUA can be found and saved again without an exception.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The dues that a VAT record leaves (VatRecord.postPayments and deleteTransfer): payments of a
 * received invoice through ContactVatBook, collections of an issued one through InvoiceCalculator,
 * each with the commands VatRecord builds; and the customs document (DUA) that a received record keeps.
 */
class VatRecordPaymentsTest {

    /**
     * Returns each row as its columns joined by commas. BigDecimals lose trailing zeros, so a
     * DECIMAL(2) 100.00 reads "100" and 0.00 reads "0"; other values go through String.valueOf and
     * trim, which drops CHAR padding and turns SQL NULL into "null". Dates read as the driver's
     * objects print them.
     */
    private static List<String> rows(Statement st, String sql) throws SQLException {
	List<String> out = new ArrayList<>();
	try (ResultSet rs = st.executeQuery(sql)) {
	    int n = rs.getMetaData().getColumnCount();
	    while (rs.next()) {
		List<String> b = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
		    Object v = rs.getObject(i);
		    b.add(v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : String.valueOf(v).trim());
		}
		out.add(String.join(",", b));
	    }
	}
	return out;
    }

    @Test
    void receivedInvoicePaymentsFollowTheTermsAndGoWithTheRecord() throws Exception {
	try (Connection c = new EngineConnection(TestServer.url("VATPAYMENTS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    // Payment form 3 has two due days, 30 and 60, so the invoice below is split into two
	    // payments.
	    st.executeUpdate("CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL, TIPO INTEGER, DIASVEN CHAR(40), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO, TIPO, DIASVEN) VALUES (3, 2, '30 60')");
	    st.executeUpdate("CREATE TABLE PROVEEDORES (CODIGO INTEGER NOT NULL, PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO, PAGOSPDT) VALUES (7, 0)");
	    st.executeUpdate("CREATE TABLE PAGOS (CODIGO INTEGER NOT NULL, CONTIP CHAR(1), CONCOD INTEGER, SITUACION CHAR(1), FECHAVEN DATE,"
		    + " FECHAPAG DATE, DOCUMENTO CHAR(20), FORMAPAGO INTEGER, CAMBIO DECIMAL(6), IMPORTE DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE PAGOSIVA (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, PAGO INTEGER NOT NULL,"
		    + " TRIBPDTENV BIT NOT NULL, PRIMARY KEY (ANYO, SERIE, NUMERO, PAGO))");

	    // Manual commit lets the test commit the inserted dues and later roll back only the change
	    // that marks a payment as paid.
	    c.setAutoCommit(false);
	    ContactVatBook book = new ContactVatBook();
	    book.setConnection(c);
	    // As insertCreditorDocs builds it, with the supplier's payment days (none here).
	    book.execute(XArray.valueOf("INSERT", 2024, "A", 15, "P", 7, true, BigDecimal.ONE, new BigDecimal("100.01"),
		    "A.15 FAC-9", new XDate(20240110), 3, null, null));
	    // From 10-01-2024, 30 days reach 09-02-2024 and 60 days reach 10-03-2024, counting 29 days
	    // in February 2024. The 100.01 is split into 50.01 and 50, with the odd cent on the first
	    // due.
	    assertEquals(List.of("1,P,7,0,09-02-2024,A.15 FAC-9,50.01", "2,P,7,0,10-03-2024,A.15 FAC-9,50"),
		    rows(st, "SELECT CODIGO,CONTIP,CONCOD,SITUACION,FECHAVEN,DOCUMENTO,IMPORTE FROM PAGOS"));
	    // Each payment is linked to record 2024/A/15 and flagged as pending to send.
	    assertEquals(List.of("2024,A,15,1,true", "2024,A,15,2,true"), rows(st, "SELECT ANYO,SERIE,NUMERO,PAGO,TRIBPDTENV FROM PAGOSIVA"));
	    // The supplier's pending total rises by the whole invoice, 0 + 100.01.
	    assertEquals(List.of("100.01"), rows(st, "SELECT PAGOSPDT FROM PROVEEDORES"));

	    // Committing here makes the two pending dues the state that the rollback below returns to.
	    c.commit();

	    // A paid payment stops the record's payments from going.
	    st.executeUpdate("UPDATE PAGOS SET SITUACION='2' WHERE CODIGO=2");
	    // Payment 2 now has SITUACION '2', so the delete is refused with an SQLException.
	    assertThrows(SQLException.class, () -> book.execute(XArray.valueOf("DELETE", 2024, "A", 15)));
	    // The rollback undoes the SITUACION update, so both dues are pending again and the next
	    // delete is allowed.
	    c.rollback();
	    book.execute(XArray.valueOf("DELETE", 2024, "A", 15));
	    assertEquals(List.of(), rows(st, "SELECT CODIGO FROM PAGOS"));
	    assertEquals(List.of(), rows(st, "SELECT PAGO FROM PAGOSIVA"));
	    // Deleting the record takes its 100.01 back off the supplier, leaving 0.
	    assertEquals(List.of("0"), rows(st, "SELECT PAGOSPDT FROM PROVEEDORES"));
	    book.close();
	}
    }

    @Test
    void issuedInvoiceCollectionsTakeTheGivenDues() throws Exception {
	try (Connection c = new EngineConnection(TestServer.url("VATCOLLECTIONS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO, PAGOSPDT) VALUES (4, 0)");
	    st.executeUpdate("CREATE TABLE COBROS (CODIGO INTEGER NOT NULL, CLIENTE INTEGER, SITUACION CHAR(1), FECHAVEN DATE, FECHAPAG DATE,"
		    + " GRUPO INTEGER, DOCUMENTO CHAR(20), FORMAPAGO INTEGER, CAMBIO DECIMAL(6), IMPORTE DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE COBROSIVA (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, COBRO INTEGER NOT NULL,"
		    + " PRIMARY KEY (ANYO, SERIE, NUMERO, COBRO))");

	    InvoiceCalculator calculator = new InvoiceCalculator();
	    calculator.setConnection(c);
	    // As insertSupplierDocs builds it when the invoice brings its dues.
	    XArray dues = XArray.valueOf(XArray.valueOf(new XDate(20240301), new BigDecimal("60")),
		    XArray.valueOf(new XDate(20240401), new BigDecimal("61")));
	    // The dues array supplies each date and amount, so the collections take 01-03 for 60 and
	    // 01-04 for 61. Together these make the invoice's 121.
	    calculator.execute(XArray.valueOf("INSERT", 2024, "B", 3, 4, BigDecimal.ONE, new BigDecimal("121"), "B.3",
		    new XDate(20240201), 1, dues));
	    assertEquals(List.of("1,4,0,01-03-2024,60", "2,4,0,01-04-2024,61"),
		    rows(st, "SELECT CODIGO,CLIENTE,SITUACION,FECHAVEN,IMPORTE FROM COBROS"));
	    assertEquals(List.of("2024,B,3,1", "2024,B,3,2"), rows(st, "SELECT ANYO,SERIE,NUMERO,COBRO FROM COBROSIVA"));
	    // The customer's pending total becomes 60 + 61 = 121.
	    assertEquals(List.of("121"), rows(st, "SELECT PAGOSPDT FROM CLIENTES"));

	    calculator.execute(XArray.valueOf("DELETE", 2024, "B", 3));
	    assertEquals(List.of(), rows(st, "SELECT CODIGO FROM COBROS"));
	    // The delete removes both collections and brings the customer's total back to 0.
	    assertEquals(List.of("0"), rows(st, "SELECT PAGOSPDT FROM CLIENTES"));
	    calculator.close();
	}
    }

    @Test
    void aReceivedDuaWithItsBaseInTheFifthSlotIsComplete() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTDUA")) {
	    CompanyCreationTest.execute(year, "INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOPER,TIPOFAC,TIPOREG,DUA) VALUES ('DU','Importaciones','X','N','C',TRUE)");
	    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'Proveedor')");
	    CompanyCreationTest.execute(year, "INSERT INTO PROVEEDORES (CODIGO) VALUES (7)");
	    // DUABIM5 holds 100 and the other DUA bases are 0, so the fifth slot is the only one with
	    // a base.
	    CompanyCreationTest.insert(year, "INSERT INTO IVASOP (FECHAREG,FECHAOPE,FECHADOC,ANYO,SERIE,NUMERO,CONTIP,CONCOD,CAMBIO,DUANUMERO,DUAFECHA,DUAFECHAREG,DUABASEEX,DUABIM1,DUABIM2,DUABIM3,DUABIM4,DUABIM5)"
		    + " VALUES (?,?,?,2026,'DU',1,'P',7,1,'DUA-5',?,?,0,0,0,0,0,100)", 20260310, new XDate(20260310), new XDate(20260305), new XDate(20260305), new XDate(20260310));
	    year.commit();
	    // Rewriting a received record whose DUA has its only base in the fifth VAT slot.
	    VatRecord record = new VatRecord();
	    record.setConnection(year);
	    record.prepareRecord("IVASOP");
	    // find loads the record with key 2026/DU/1 and returns true when it exists.
	    assertEquals(true, record.find(2026, "DU", 1));
	    record.setOptions(XArray.valueOf(false, false, false));
	    // The test passes if save completes without throwing; nothing is read back.
	    record.save();
	}
	CompanyCreationTest.main.close();
    }
}
