/*
 * Registers INF_TPVVENDEDOR, then stores one seller contact and six tickets that differ in
 * warehouse, type and day. It calls the procedure with seller 7 and warehouse 1 and reads one row
 * per day. Each row carries the seller's name and separate totals by ticket type.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** INF_TPVVENDEDOR as SellerSalesReport calls it: each seller's day, tickets and invoices apart. */
class SellerSalesReportTest {

    @Test
    void sumsEachSellersDayByTypeWithinTheWarehouseAndLeavesParkedTicketsOut() throws Exception {
        XDriver.addProcedure("INF_TPVVENDEDOR", ReportPosSeller.class);
        try (Connection c = new EngineConnection(TestServer.url("TPVVENDEDOR"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40), PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("CREATE TABLE TICKETS (CODIGO INTEGER NOT NULL, ALMACEN INTEGER, TIPO CHAR(1), FECHA DATE, VENDEDOR INTEGER,"
                    + " TOTAL DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',7,'Ana')");
            // Only ticket 5 is in warehouse 2 and only ticket 4 has type A, so both fall out of
            // the sums.
            String[] tickets = { "1,1,'T','2026-03-01',7,10.50", "2,1,'F','2026-03-01',7,20", "3,1,'T','2026-03-01',7,4",
                                 "4,1,'A','2026-03-01',7,99", "5,2,'T','2026-03-01',7,50", "6,1,'N','2026-03-02',7,1" };
            for (String ticket : tickets)
                st.executeUpdate("INSERT INTO TICKETS (CODIGO,ALMACEN,TIPO,FECHA,VENDEDOR,TOTAL) VALUES (" + ticket + ")");
            try (PreparedStatement ps = c.prepareStatement("CALL INF_TPVVENDEDOR (?,?,?,?)")) {
                ps.setObject(1, 7);
                // The second and third arguments are left null, and both days still come back.
                ps.setObject(2, null);
                ps.setObject(3, null);
                ps.setObject(4, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    // On the first day the T tickets of 10.50 and 4 give 14.50 and the F ticket
                    // gives 20.00. No ticket counts toward ALBTOT.
                    assertEquals("Ana 01-03-2026 14.50 20.00 0", rs.getString("NOMBRE").trim() + " " + rs.getString("FECHA") + " "
                            + rs.getBigDecimal("TICKETTOT") + " " + rs.getBigDecimal("FACTURATOT") + " " + rs.getBigDecimal("ALBTOT"));
                    assertTrue(rs.next());
                    // The second day's single N ticket of 1 lands in ALBTOT with no ticket total,
                    // and NOMBRE is not read on this row.
                    assertEquals("02-03-2026 0 1.00", rs.getString("FECHA") + " " + rs.getBigDecimal("TICKETTOT") + " " + rs.getBigDecimal("ALBTOT"));
                    assertFalse(rs.next());
                }
            }
        }
    }
}
