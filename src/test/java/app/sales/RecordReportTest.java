/*
 * Each test registers a procedure class under a name with XDriver.addProcedure. It then opens a
 * fresh database on the test server, creates only the tables the procedure reads and fills a few
 * rows. Finally it calls the procedure with one XMap parameter holding the filters. The result is
 * flat: a head row per representative or client with its detail columns null, followed by detail
 * rows whose head columns are null. Each row is folded into a comma-joined string, with CHAR
 * values trimmed and decimals stripped of trailing zeros, so one list comparison checks both order
 * and content.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XMap;

/**
 * The record reports as their windows call them: GEST_INF_FICHAS_REPRESENTANTES gives a row per
 * representative of the range, with its contact data and zone head, followed by its client
 * commissions; GEST_INF_FICHAS_CLIENTES follows each client with its pending order lines and their
 * total.
 */
class RecordReportTest {

    /**
     * Shared by both tests' CONTACTOS tables. It ends without a comma, so it sits between the key
     * columns and ", PRIMARY KEY".
     */
    private static final String CONTACT_COLUMNS = "NOMBREF CHAR(40), NOMBREC CHAR(40), DOMICILIO CHAR(40), DOMICILIO2 CHAR(40),"
            + " CPOSTAL CHAR(8), POBLACION CHAR(40), PROVINCIA CHAR(40), PAIS CHAR(40), CODPAIS CHAR(2), DNICIF CHAR(20),"
            + " TELEFONO1 CHAR(20), TELEFONO2 CHAR(20), FAX CHAR(20), EMAIL CHAR(120), WEB CHAR(120), CONTACTO CHAR(40)";

    @Test
    void representativesComeWithTheirClientCommissions() throws Exception {
        // The name must be registered before the CALL below so the engine can find the class that
        // answers it.
        XDriver.addProcedure("GEST_INF_FICHAS_REPRESENTANTES", RepresentativeRecordQuery.class);
        // try-with-resources closes the Statement first, then the Connection.
        try (Connection c = new EngineConnection(TestServer.url("FICHASREP"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, " + CONTACT_COLUMNS + ", PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("CREATE TABLE REPRESENTANTES (CODIGO INTEGER NOT NULL, COMISION DECIMAL(2), COMISIONJ DECIMAL(2), JEFEZONA INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, TIPO CHAR(1), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE REPCOMISIONES (REPRESENTANTE INTEGER NOT NULL, CLIENTE INTEGER NOT NULL, COMISION DECIMAL(2), PRIMARY KEY (REPRESENTANTE,CLIENTE))");
            // Representative 1 has representative 2 as zone head, while 2 and 3 have none.
            // Representative 3 lies outside the INICIO–FIN range of 1 to 2, so no row of it is
            // expected.
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,COMISIONJ,JEFEZONA) VALUES (1,5,0,2)");
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,COMISIONJ,JEFEZONA) VALUES (2,3,1,NULL)");
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,COMISIONJ,JEFEZONA) VALUES (3,4,0,NULL)");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Ana')");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',2,'Luis')");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'Eva')");
            for (int client : new int[] {10, 11}) {
                st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO) VALUES (" + client + ",'C')");
                st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C'," + client + ",'Cliente " + client + "')");
                // Each commission is the client code minus 8: 2 for client 10 and 3 for client 11,
                // as in the expected rows.
                st.executeUpdate("INSERT INTO REPCOMISIONES (REPRESENTANTE,CLIENTE,COMISION) VALUES (1," + client + "," + (client - 8) + ")");
            }
            XMap filters = new XMap();
            // COMISIONES set to true asks for commission rows. Only representative 1 has
            // REPCOMISIONES rows, so only it is followed by detail rows.
            filters.put("COMISIONES", true);
            filters.put("INICIO", 1);
            filters.put("FIN", 2);
            List<String> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("CALL GEST_INF_FICHAS_REPRESENTANTES (?)")) {
                ps.setObject(1, filters);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // COMISION_PORCENT is null on head rows, so it is checked before the cast.
                    // stripTrailingZeros turns 2.00 into 2, and toPlainString keeps values such as
                    // 10 from printing as 1E+1 after the strip.
                    Object commission = rs.getObject("COMISION_PORCENT");
                    rows.add(rs.getObject("CODIGO") + "," + trim(rs.getString("NOMBREF")) + "," + trim(rs.getString("JEFEZONA_NOM"))
                            + "," + rs.getObject("COMISION_CLIENTE") + "," + trim(rs.getString("COMISION_NOMBRE")) + ","
                            + (commission == null ? null : ((BigDecimal) commission).stripTrailingZeros().toPlainString()));
                }
            }
            // The expected rows are: representative 1's head with its zone head's name, its two
            // commission rows, then representative 2's head with no zone head.
            assertEquals(List.of("1,Ana,Luis,null,null,null", "null,null,null,10,Cliente 10,2", "null,null,null,11,Cliente 11,3",
                    "2,Luis,null,null,null,null"), rows);
        }
    }

    private static String trim(String s) {
        // Null must pass through, because head and detail columns are each null on the other kind
        // of row.
        return s == null ? null : s.trim();
    }

    @Test
    void clientsComeWithTheirPendingOrderLinesAndTheirTotal() throws Exception {
        XDriver.addProcedure("GEST_INF_FICHAS_CLIENTES", ClientSalesReport.class);
        try (Connection c = new EngineConnection(TestServer.url("FICHASCLI"), "DBA", "SQL"); Statement st = c.createStatement()) {
            StringBuilder columns = new StringBuilder();
            // CLIENTES is assembled from name lists grouped by type. Each name is followed by its
            // type and ", ", so the PRIMARY KEY clause closes the list.
            for (String name : ("REPRESENTANTE,TIPOG,TARIFA,DESCUENTO,TPORTES,ATRANSPORTE,CFACTURAR,RUTA,NCOPIASA,NCOPIASF").split(","))
                columns.append(name).append(" INTEGER, ");
            for (String name : ("REPASIGCOBROS,ALBVALOR,ALBAGRUP,ALBDESGL,FARTDESGL,FARTAGRUP,FACAUTO,BLOQUEADO").split(","))
                columns.append(name).append(" BIT, ");
            for (String name : ("DTOCOM,DTOESP,DTOPPAG,PGASFIN,IMPORTEMINF,IMPORTEMING,PAGOSPDT,PDTSERV,PDTFACT,RLIMITE").split(","))
                columns.append(name).append(" DECIMAL(2), ");
            for (String name : ("TARIFACLI,PROVEEDOR,CODIGOEAN,SEGUROCLI,SEGUROCOD,FACMAIL").split(","))
                columns.append(name).append(" CHAR(20), ");
            // Both the E and T prefixes add the same eight address columns, sixteen in all.
            for (String prefix : new String[] {"E", "T"})
                for (String name : "NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS".split(","))
                    columns.append(prefix).append(name).append(" CHAR(40), ");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, " + columns + "PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, " + CONTACT_COLUMNS + ", PRIMARY KEY (TIPO,CODIGO))");
            // Each lookup table gets one row with code 1, named after the table. TARIFAS and
            // VENSEGUROS (prefixes TA and VEN) get CHAR codes to match TARIFACLI and SEGUROCOD,
            // which are CHAR(20) in CLIENTES and inserted as '1'. The others take integer codes,
            // like TIPOG, TPORTES and RUTA.
            for (String table : new String[] {"CLIENTEST", "TARIFAS", "VENSEGUROS", "TPORTES", "CLIRUTAS"}) {
                boolean text = table.startsWith("TA") || table.startsWith("VEN");
                st.executeUpdate("CREATE TABLE " + table + " (CODIGO " + (text ? "CHAR(20)" : "INTEGER") + " NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
                st.executeUpdate("INSERT INTO " + table + " (CODIGO,NOMBRE) VALUES (" + (text ? "'1'" : "1") + ",'" + table + "')");
            }
            st.executeUpdate("CREATE TABLE VENPEDIDOS (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, FPEDIDO DATE,"
                    + " FSERVICIO DATE, SERVIDO BIT, CLIENTE INTEGER, PRIMARY KEY (ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, LINEA INTEGER NOT NULL,"
                    + " ARTICULO CHAR(20), FSERVICIO DATE, UNIDADES DECIMAL(3), PRECIO DECIMAL(4), DESCUENTO DECIMAL(2), OBSERV CHAR(120),"
                    + " OBSINT CHAR(120), SERVIDO BIT, PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA), INDEX (SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA))");
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL, NOMBRE CHAR(40), UNICAJA DECIMAL(3), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPOG,TARIFACLI,SEGUROCOD,TPORTES,RUTA) VALUES (4,1,'1','1',1,1)");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',4,'Obras Norte')");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,UNICAJA) VALUES ('TORN','Tornillo',0)");
            // The order and both lines are not served, so both lines count as pending.
            st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,FPEDIDO,SERVIDO,CLIENTE) VALUES (2026,'A',1,'2026-03-02',FALSE,4)");
            st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,SERVIDO) VALUES (2026,'A',1,1,'TORN',10,2,10,FALSE)");
            st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,SERVIDO) VALUES (2026,'A',1,2,'TORN',5,2,0,FALSE)");
            XMap filters = new XMap();
            // Only PEDIDOS is true, so the client head is followed only by pending-order rows,
            // with no sales or collections.
            filters.put("VENTAS", false);
            filters.put("COBROS", false);
            filters.put("PEDIDOS", true);
            List<String> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("CALL GEST_INF_FICHAS_CLIENTES (?)")) {
                ps.setObject(1, filters);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Object amount = rs.getObject("PEDIDOS_IMPORTE");
                    // PEDIDOS_NUMERO comes back as series and number joined by a dot, "A.1", and
                    // is null on the head and total rows.
                    rows.add(rs.getObject("CODIGO") + "," + trim(rs.getString("NOMBREF")) + "," + trim(rs.getString("PEDIDOS_NUMERO")) + ","
                            + (amount == null ? null : ((BigDecimal) amount).stripTrailingZeros().toPlainString()));
                }
            }
            // The lines come to 18 and 10, and a last row carries their total.
            assertEquals(List.of("4,Obras Norte,null,null", "null,null,A.1,18", "null,null,A.1,10", "null,null,null,28"), rows);
        }
    }
}
