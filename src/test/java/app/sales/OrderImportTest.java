/*
 * Drives IMPORTAR_VENPEDIDOS through JDBC on a database the test builds with just the tables the
 * procedure reads and writes, calling it once per CSV line with a single array parameter. The
 * first call carries the import's header values (year, date, series and family code), and each
 * later call carries one row. Rows sharing a reference end up as one order, and a row with a new
 * reference gets the next number in the series. The assertions read the orders and lines back, and
 * a row naming an unknown article makes the call fail with an SQLException.
 */
package app.sales;

import static app.sales.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XArray;
import lib.util.XDate;

/**
 * IMPORTAR_VENPEDIDOS as the CSV import calls it: the header of the import, then a row a line;
 * rows of one reference make one order, with a freight line and lines without article taxed as
 * the family.
 */
class OrderImportTest {

    /**
     * The whole row goes in as one XArray parameter, so the procedure receives the array object
     * rather than one SQL parameter per column.
     */
    private static void call(PreparedStatement ps, XArray values) throws SQLException {
        ps.setObject(1, values);
        ps.executeUpdate();
    }

    /** A CSV row: its number, then the 36 values, of which the test sets reference, customer, freight, recipient and line. */
    private static XArray row(int number, String reference, Integer customer, String freight, String article, String text, String units, String price) {
        // There are 37 slots: index 0 holds the CSV row number and indexes 1 to 36 hold the
        // values. Slots the test does not set stay null, so the procedure sees those columns as
        // empty.
        Object[] v = new Object[37];
        v[0] = number;
        v[1] = reference;
        v[3] = customer;
        // A null freight leaves the slot null, and the expected lines show such an order with no
        // freight line (P-2).
        v[4] = freight == null ? null : new BigDecimal(freight);
        // The recipient name is built from the reference, so ENOMBREF shows which row's header
        // values each order kept, e.g. "Destinatario P-1".
        v[21] = "Destinatario " + reference;
        v[31] = article;
        v[32] = text;
        v[34] = new BigDecimal(units);
        v[35] = new BigDecimal(price);
        return XArray.valueOf(v);
    }

    @Test
    void rowsOfOneReferenceMakeOneOrder() throws Exception {
        // Binds the name used in the CALL to OrderWriter, so the connection dispatches the call to
        // it.
        XDriver.addProcedure("IMPORTAR_VENPEDIDOS", OrderWriter.class);
        try (Connection c = new EngineConnection(TestServer.url("IMPPEDIDOS"), "DBA", "SQL"); Statement st = c.createStatement();
                PreparedStatement ps = c.prepareStatement("CALL IMPORTAR_VENPEDIDOS (?)")) {
            st.executeUpdate("CREATE TABLE VENPEDIDOS (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, SERVIDO BIT,"
                    + " CLIENTE INTEGER, FPEDIDO DATE, REPRESENTANTE INTEGER, COMISION DECIMAL(2), JEFEZONA INTEGER, COMISIONJ DECIMAL(2),"
                    + " REFERENCIA CHAR(30), FORMAPAGO INTEGER, DTOCOM DECIMAL(2), DTOESP DECIMAL(2), DTOPPAG DECIMAL(2), TPORTES INTEGER,"
                    + " PORTES DECIMAL(2), EMBALAJES DECIMAL(2), CAMBIO DECIMAL(6), TOTPEDIDO DECIMAL(2), TOTPENDIENTE DECIMAL(2) DEFAULT 0,"
                    + " TOTSERVIDO DECIMAL(2), TOTANULADO DECIMAL(2), ENOMBREF CHAR(40), ENOMBREC CHAR(40), EDOMICILIO CHAR(40),"
                    + " EDOMICILIO2 CHAR(40), ECPOSTAL CHAR(8), EPOBLACION CHAR(40), EPROVINCIA CHAR(40), EPAIS CHAR(40),"
                    + " ETELEFONO CHAR(20), EEMAIL CHAR(120), PRIMARY KEY (ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, LINEA INTEGER NOT NULL,"
                    + " ARTICULO CHAR(20), NOMBRE CHAR(40), OBSERV CHAR(120), UNIDADES DECIMAL(3), PRECIO DECIMAL(4), DESCUENTO DECIMAL(2),"
                    + " DTO1 DECIMAL(2), DTO2 DECIMAL(2), DTO3 DECIMAL(2), TIPOIVA INTEGER, UNISERVIDO DECIMAL(3), UNIANULADO DECIMAL(3), SERVIDO BIT, CANON CHAR(20),"
                    + " PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, MONEDA INTEGER, DTOCOM DECIMAL(2), DTOESP DECIMAL(2),"
                    + " DTOPPAG DECIMAL(2), TPORTES INTEGER, REPRESENTANTE INTEGER, CFACTURAR INTEGER, PDTSERV DECIMAL(2) DEFAULT 0, PDTFACT DECIMAL(2) DEFAULT 0, PAGOSPDT DECIMAL(2) DEFAULT 0, RLIMITE DECIMAL(2), RSEGURO DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE REPRESENTANTES (CODIGO INTEGER NOT NULL, COMISION DECIMAL(2), JEFEZONA INTEGER, COMISIONJ DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE FAMILIAS (CODIGO CHAR(20) NOT NULL, NOMBRE CHAR(40), TIPOIVA INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL, TIPOIVA INTEGER, PRIMARY KEY (CODIGO))");
            // Customer 4 has commercial discount 2 and representative 3, and representative 3 has
            // a 5 % commission. These reappear as REPRESENTANTE 3, COMISION 5 and DTOCOM 2 on both
            // expected orders.
            st.executeUpdate("INSERT INTO CLIENTES (CODIGO,MONEDA,DTOCOM,DTOESP,DTOPPAG,TPORTES,REPRESENTANTE) VALUES (4,1,2,0,0,1,3)");
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,JEFEZONA,COMISIONJ) VALUES (3,5,NULL,0)");
            // Family WEB has VAT type 2, which the freight line and the line without an article
            // take. Article TORN has type 1, which its lines take.
            st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE,TIPOIVA) VALUES ('WEB','Tienda web',2)");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,TIPOIVA) VALUES ('TORN',1)");

            // The header call writes no order of its own: only the two referenced orders show up
            // in the expected rows.
            call(ps, XArray.valueOf(2026, new XDate(20260315), "W", "WEB"));
            call(ps, row(2, "P-1", 4, "6.50", "TORN", null, "3", "0.40"));
            call(ps, row(3, "P-1", 4, "6.50", null, "Caja regalo", "1", "2"));
            // A different reference, so a second order (number 2) holding only its article line,
            // since its freight is null.
            call(ps, row(4, "P-2", 4, null, "TORN", null, "10", "0.40"));
            assertEquals(List.of("2026,W,1,P-1,4,3,5,2,Destinatario P-1", "2026,W,2,P-2,4,3,5,2,Destinatario P-2"),
                    rows(c, "SELECT ANYO,SERIE,NUMERO,REFERENCIA,CLIENTE,REPRESENTANTE,COMISION,DTOCOM,ENOMBREF FROM VENPEDIDOS ORDER BY NUMERO"));
            // The freight of P-1 is its first line, taxed as the family; P-2 has none.
            assertEquals(List.of("1,1,null,Gastos de envío,1,6.5,2", "1,2,TORN,null,3,0.4,1", "1,3,null,Caja regalo,1,2,2",
                    "2,1,TORN,null,10,0.4,1"), rows(c, "SELECT NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,TIPOIVA FROM VENPEDLIN ORDER BY NUMERO,LINEA"));

            // NADA has no ARTICULOS row, so the call throws an SQLException whose message names
            // the article.
            SQLException e = assertThrows(SQLException.class, () -> call(ps, row(5, "P-3", 4, null, "NADA", null, "1", "1")));
            assertEquals(true, e.getMessage().contains("No existe el artículo NADA"));
        }
    }
}
