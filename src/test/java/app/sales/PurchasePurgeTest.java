/*
 * Checks that the DEPURAR_COMPRAS procedure removes purchase orders up to a given year along with
 * their lines and attached documents, and takes what they left pending off their supplier. The
 * test builds its own small schema on a test-server database and puts the same order in 2023 and
 * in 2024. It then registers the procedure class with the driver and calls it with seven
 * parameters. Last, it checks the procedure's message, the years left in each table, and the
 * supplier's pending amount.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The purge of purchase documents (DEPURAR_COMPRAS) as PurchaseDebugWindow calls it. */
class PurchasePurgeTest {

    @Test
    void pendingOrdersUpToTheYearGoWithTheirLinesAndDocuments() throws Exception {
	// Both the connection and the statement are closed by the try-with-resources, so the tables
	// exist only for this test's session.
	try (Connection c = new EngineConnection(TestServer.url("PURGECOMPRAS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE COMPEDIDOS (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, SERVIDO BIT,"
		    + " PROVEEDOR INTEGER, CAMBIO DECIMAL(12,6), TOTPEDIDO DECIMAL(12,2), TOTPENDIENTE DECIMAL(12,2), TOTSERVIDO DECIMAL(12,2),"
		    + " TOTANULADO DECIMAL(12,2), PRIMARY KEY (ANYO, SERIE, NUMERO))");
	    st.executeUpdate("CREATE TABLE COMPEDLIN (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, LINEA INTEGER NOT NULL,"
		    + " SERVIDO BIT, UNIDADES DECIMAL(12,3), UNISERVIDO DECIMAL(12,3), UNIANULADO DECIMAL(12,3), PRECIO DECIMAL(12,4),"
		    + " DESCUENTO DECIMAL(5,2), CANON CHAR(15), PRIMARY KEY (ANYO, SERIE, NUMERO, LINEA))");
	    st.executeUpdate("CREATE TABLE PROVEEDORES (CODIGO INTEGER NOT NULL, PDTSERV DECIMAL(12,2), PRIMARY KEY (CODIGO))");
	    // Each order has 3 x 2 pending to serve, which its supplier owes.
	    st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO, PDTSERV) VALUES (5, 12)");
	    st.executeUpdate("CREATE TABLE DOCCOMPEDIDOS (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL, DOCUMENTO CHAR(20),"
		    + " PRIMARY KEY (ANYO, SERIE, NUMERO))");
	    // The two orders differ only in their year. Each has a served line of 1 × 2 and a pending
	    // line of 3 × 2, plus a document P-1, so the year limit alone decides which order goes.
	    for (int year : new int[] {2023, 2024}) {
		st.executeUpdate("INSERT INTO COMPEDIDOS (ANYO, SERIE, NUMERO, SERVIDO, PROVEEDOR, CAMBIO, TOTPEDIDO, TOTPENDIENTE, TOTSERVIDO, TOTANULADO)"
			+ " VALUES (" + year + ", 'A', 1, FALSE, 5, 1, 8, 6, 2, 0)");
		st.executeUpdate("INSERT INTO COMPEDLIN (ANYO, SERIE, NUMERO, LINEA, SERVIDO, UNIDADES, UNISERVIDO, UNIANULADO, PRECIO, DESCUENTO)"
			+ " VALUES (" + year + ", 'A', 1, 1, TRUE, 1, 1, 0, 2, 0)");
		st.executeUpdate("INSERT INTO COMPEDLIN (ANYO, SERIE, NUMERO, LINEA, SERVIDO, UNIDADES, UNISERVIDO, UNIANULADO, PRECIO, DESCUENTO)"
			+ " VALUES (" + year + ", 'A', 1, 2, FALSE, 3, 0, 0, 2, 0)");
		st.executeUpdate("INSERT INTO DOCCOMPEDIDOS (ANYO, SERIE, NUMERO, DOCUMENTO) VALUES (" + year + ", 'A', 1, 'P-1')");
	    }

	    // Up to 2023, no supplier, then only the pending orders; the purge reports what it deleted.
	    XDriver.addProcedure("DEPURAR_COMPRAS", PurgeDocuments.class);
	    // The seven values bind in order to the seven placeholders. executeQuery is used because
	    // the procedure answers with a result set of messages.
	    try (PreparedStatement ps = c.prepareStatement("CALL DEPURAR_COMPRAS (?,?,?,?,?,?,?)")) {
		// The null goes through setObject unchanged and stands for the missing supplier named in
		// the comment above.
		Object[] values = {2023, null, false, false, false, true, false};
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		// A count of 1 means only the 2023 order was purged. The blanks around the message are
		// trimmed before it is compared.
		assertEquals("Depurando pedidos pendientes: 1", rs.getString(1).trim());
		assertFalse(rs.next());
	    }

	    // Distinct years are gathered per table, so the 2023 lines and documents must have gone
	    // with their order and only 2024 rows may remain.
	    for (String table : new String[] {"COMPEDIDOS", "COMPEDLIN", "DOCCOMPEDIDOS"}) {
		List<Integer> years = new ArrayList<>();
		try (ResultSet rs = st.executeQuery("SELECT ANYO FROM " + table)) {
		    while (rs.next()) if (!years.contains(rs.getInt(1))) years.add(rs.getInt(1));
		}
		// The table name is the failure message, which shows which of the three tables kept a 2023
		// row.
		assertEquals(List.of(2024), years, table);
	    }
	    // The supplier owes only what the order left pending.
	    assertEquals(List.of("6"), TestServer.rows(c, "SELECT PDTSERV FROM PROVEEDORES"));
	}
    }
}
