/*
 * Registers ExpiryQuery as INF_CADUCIDADES, builds article, serial and serial-stock tables on a
 * test-server database, and calls the procedure twice on the same prepared statement. The first
 * execute passes the filters and must return no result set. The second, given an empty array, must
 * return the report. The whole exchange is repeated in the same session to check that it works a
 * second time.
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
import lib.util.XArray;

/** INF_CADUCIDADES in its two passes on one statement: the preparing call, then the report; run twice in a session. */
class ExpiryReportTest {

    @Test
    void preparingCallReturnsNoRowsAndTheNextCallListsTheExpiredStock() throws Exception {
        // The name must be registered before the CALL below can resolve the procedure.
        XDriver.addProcedure("INF_CADUCIDADES", ExpiryQuery.class);
        try (Connection c = new EngineConnection(TestServer.url("CADUCIDADES"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(15) NOT NULL, NOMBRE CHAR(30), FAMILIA CHAR(5), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE ARTSERIES (ARTICULO CHAR(15) NOT NULL, SERIE CHAR(15) NOT NULL, CADUCIDAD DATE,"
                    + " PRIMARY KEY (ARTICULO,SERIE))");
            st.executeUpdate("CREATE TABLE ARTSERALM (ARTICULO CHAR(15) NOT NULL, SERIE CHAR(15) NOT NULL, ALMACEN INTEGER NOT NULL,"
                    + " STOCKUNI DECIMAL(3) NOT NULL, STOCKCAJ INTEGER NOT NULL, CEROUNI BIT NOT NULL,"
                    + " PRIMARY KEY (ARTICULO,SERIE,ALMACEN),UNIQUE (CEROUNI,ARTICULO,SERIE,ALMACEN))");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('A1','Leche','F')");
            // L1 expires before the cut-off date passed below and L2 after it, so only L1 belongs
            // in the report.
            st.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE,CADUCIDAD) VALUES ('A1','L1','2026-01-10')");
            st.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE,CADUCIDAD) VALUES ('A1','L2','2026-12-31')");
            // L1 has stock in two warehouses, 4 and 6, which the report shows as 10.000. L2's 5
            // units are left out.
            st.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES ('A1','L1',1,4,0,FALSE)");
            st.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES ('A1','L1',2,6,0,FALSE)");
            st.executeUpdate("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES ('A1','L2',1,5,0,FALSE)");
            // A second run in the same session makes its temporary table anew.
            for (int run = 1; run <= 2; run++)
                try (PreparedStatement ps = c.prepareStatement("CALL INF_CADUCIDADES (?)")) {
                    XArray filters = new XArray();
                    // The first filter is the cut-off date, and the other three are left null.
                    filters.add(new lib.util.XDate(20260630));
                    filters.add(null);
                    filters.add(null);
                    filters.add(null);
                    ps.setObject(1, filters);
                    // false means the preparing call gave an update count rather than a result
                    // set.
                    assertFalse(ps.execute());
                    // An empty array on the same statement asks for the report prepared by the
                    // call above.
                    ps.setObject(1, new XArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals("A1 Leche L1 10.000", rs.getString(1).trim() + " " + rs.getString(2).trim() + " "
                                + rs.getString(3).trim() + " " + rs.getBigDecimal(5));
                        // There is no second row, so L1's two warehouses are not listed
                        // separately.
                        assertFalse(rs.next());
                    }
                }
        }
    }
}
