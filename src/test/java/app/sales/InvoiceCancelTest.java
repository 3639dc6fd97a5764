/*
 * Builds, in a fresh database, only the tables that invoice cancelling touches: one invoice, one
 * delivery note linked to it, an empty TRABAJOS and the note's customer. InvoiceLinker is run on
 * that invoice. one() then reads single values back as text to check the IVANUL record, the
 * cleared print flag, the unlinked note and the customer's pending amount.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XArray;

/** Cancelling a sales invoice (VENFACTURAS_ANULAR) as SalesInvoiceView calls it. */
class InvoiceCancelTest {

    /**
     * Reads the first column of the first row. A BigDecimal loses its trailing zeros; anything
     * else goes through String.valueOf and is trimmed, so SQL NULL reads as "null".
     */
    private static String one(Statement st, String sql) throws Exception {
	try (ResultSet rs = st.executeQuery(sql)) {
	    rs.next();
	    Object v = rs.getObject(1);
	    return v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : String.valueOf(v).trim();
	}
    }

    @Test
    void aCancelledInvoiceIsRecordedAndFreesItsDeliveryNotes() throws Exception {
	try (Connection c = new EngineConnection(TestServer.url("VENFACANULAR"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE IVANUL (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, FECHA DATE, HORA TIME,"
		    + " PRIMARY KEY (ANYO, SERIE, NUMERO))");
	    st.executeUpdate("CREATE TABLE VENFACTURAS (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, IMPRIMIR BIT,"
		    + " PRIMARY KEY (ANYO, SERIE, NUMERO))");
	    st.executeUpdate("INSERT INTO VENFACTURAS (ANYO, SERIE, NUMERO, IMPRIMIR) VALUES (2024, 'A', 7, TRUE)");
	    st.executeUpdate("CREATE TABLE VENALBARANES (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, CLIENTE INTEGER,"
		    + " CAMBIO DECIMAL(6), TOTALBARAN DECIMAL(2), FACANYO INTEGER, FACSERIE CHAR(2), FACNUMERO INTEGER, PRIMARY KEY (ANYO, SERIE, NUMERO),"
		    + " UNIQUE (FACANYO, FACSERIE, FACNUMERO, ANYO, SERIE, NUMERO))");
	    st.executeUpdate("INSERT INTO VENALBARANES (ANYO, SERIE, NUMERO, CLIENTE, CAMBIO, TOTALBARAN, FACANYO, FACSERIE, FACNUMERO) VALUES (2024, 'A', 1, 9, 1, 80.50, 2024, 'A', 7)");
	    // TRABAJOS stays empty, so the delivery note is the only document linked to invoice 7.
	    st.executeUpdate("CREATE TABLE TRABAJOS (ANYO INTEGER NOT NULL, DEPARTAMENTO CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, CLIENTE INTEGER,"
		    + " CAMBIO DECIMAL(6), IMPORTEFAC DECIMAL(2), PREFACMAT DECIMAL(2), PREFACMOB DECIMAL(2), FACANYO INTEGER, FACSERIE CHAR(2),"
		    + " FACNUMERO INTEGER, PRIMARY KEY (ANYO, DEPARTAMENTO, NUMERO), UNIQUE (FACANYO, FACSERIE, FACNUMERO, ANYO, DEPARTAMENTO, NUMERO))");
	    st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, CFACTURAR INTEGER, PDTFACT DECIMAL(2), PRIMARY KEY (CODIGO))");
	    // PDTFACT starts at 0, so after cancelling it holds the freed note's 80.50 total, read
	    // back as 80.5.
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO, PDTFACT) VALUES (9, 0)");

	    InvoiceLinker linker = new InvoiceLinker();
	    linker.setConnection(c);
	    // The argument list is true, followed by the invoice key: year, series and number.
	    linker.execute(XArray.valueOf(true, XArray.valueOf(2024, "A", 7)));
	    linker.close();

	    assertEquals("1", one(st, "SELECT COUNT FROM IVANUL WHERE ANYO=2024 AND SERIE='A' AND NUMERO=7"));
	    assertEquals("false", one(st, "SELECT IMPRIMIR FROM VENFACTURAS"));
	    // The note's link to the invoice is cleared.
	    assertEquals("null", one(st, "SELECT FACNUMERO FROM VENALBARANES"));
	    // The delivery note is pending to invoice again.
	    assertEquals("80.5", one(st, "SELECT PDTFACT FROM CLIENTES"));
	}
    }
}
