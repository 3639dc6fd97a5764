/*
 * Checks the any/all type filter against a small database: ExistenceChecker is registered as
 * procedure TIPOS_COMPROBAR, three customers are stored with their types in CLITIPOS, and
 * customers() runs the reports' query once for each case. Customer 1 has type A, customer 2 has A
 * and B, and customer 3 has none, so each assertion pins one outcome of the filter.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XArray;

/**
 * The type filter of the reports' "Clasificación" tabs: a query joins TIPOS_COMPROBAR as the
 * reports write it and keeps the rows whose code has any (or all) of the chosen types.
 */
class TypeFilterQueryTest {

    /**
     * Runs the filter query for the given types and returns the matching customer codes. The ORDER
     * BY keeps the list in a fixed order, so it can be compared with List.of.
     */
    private static List<Integer> customers(Connection c, boolean all, String... types) throws SQLException {
        List<Integer> out = new ArrayList<>();
        // Each CLIENTES row passes its CODIGO to the procedure, together with the child table
        // CLITIPOS and its key column CLIENTE, and WHERE TIPOS_COMPROBAR keeps only the rows whose
        // procedure result is true.
        try (PreparedStatement ps = c.prepareStatement("SELECT CODIGO FROM CLIENTES,TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CODIGO,?,?)"
                + " WHERE TIPOS_COMPROBAR ORDER BY CODIGO")) {
            // The first parameter picks the mode: true needs all of the types, false any one of
            // them.
            ps.setObject(1, all);
            // The types go to the procedure as a single array parameter, however many are given.
            ps.setObject(2, XArray.valueOf((Object[]) types));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) out.add(rs.getInt(1));
        }
        return out;
    }

    @Test
    void keepsTheCustomersWithAnyOrAllOfTheTypes() throws Exception {
        // The procedure has to be registered before the connection runs the query that names it.
        XDriver.addProcedure("TIPOS_COMPROBAR", ExistenceChecker.class);
        try (Connection c = new EngineConnection(TestServer.url("TIPOSCOMP"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CLITIPOS (CLIENTE INTEGER NOT NULL, TIPO CHAR(5) NOT NULL, PRIMARY KEY (CLIENTE, TIPO))");
            for (int i = 1; i <= 3; i++) st.executeUpdate("INSERT INTO CLIENTES (CODIGO) VALUES (" + i + ")");
            st.executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (1,'A')");
            st.executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (2,'A')");
            st.executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (2,'B')");
            // Either A or B matches customers 1 and 2; only 2 has both; nobody has C, so the last
            // result is an empty list.
            assertEquals(List.of(1, 2), customers(c, false, "A", "B"));
            assertEquals(List.of(2), customers(c, true, "A", "B"));
            assertEquals(List.of(), customers(c, false, "C"));
        }
    }
}
