/*
 * Runs the stock-zeroing and article-lookup procedures of the sales code against throwaway
 * TestServer databases, and checks that the desktop's procedure registration resolves names by
 * itself. Each procedure test first binds its name to the implementing class with
 * XDriver.addProcedure, then opens an EngineConnection. It creates only the tables and columns the
 * procedure reads, seeds a few rows, and compares results as comma-joined rows from
 * TestServer.rows. The exec helper binds values for the seeding inserts and for the STOCK_CERO
 * call.
 */
package app.sales;

import static app.sales.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * Procedures of ProcedureRegistry2 as their callers run them over loopback: STOCK_CERO and
 * CBARTICULO; and the desktop's registration of its names.
 */
class Registry2ProceduresTest {

    /**
     * Binds each value to the statement's markers in order, the first value to marker 1, and runs
     * it with execute, so the same helper serves inserts and CALLs; with no values the SQL runs as
     * written.
     */
    private static void exec(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.execute();
        }
    }

    /**
     * Stock per article and warehouse (ARTICALM) and per article, serial and warehouse
     * (ARTSERALM), in units and boxes; the STOCK_CERO test expects both to be zeroed.
     */
    private static void stockTables(Statement st) throws SQLException {
        st.executeUpdate("CREATE TABLE ARTICALM (ARTICULO CHAR(15) NOT NULL, ALMACEN INTEGER NOT NULL, STOCKUNI DECIMAL(12,3), STOCKCAJ INTEGER, PRIMARY KEY (ARTICULO, ALMACEN))");
        st.executeUpdate("CREATE TABLE ARTSERALM (ARTICULO CHAR(15) NOT NULL, SERIE CHAR(20) NOT NULL, ALMACEN INTEGER NOT NULL, STOCKUNI DECIMAL(12,3), STOCKCAJ INTEGER, CEROUNI BIT, PRIMARY KEY (ARTICULO, SERIE, ALMACEN))");
    }

    @Test
    void stockZeroAdjustsEverySerialAndArticleOfTheWarehouseOnly() throws Exception {
        XDriver.addProcedure("STOCK_CERO", StockZero.class);
        try (Connection c = new EngineConnection(TestServer.url("STOCKCERO"), "DBA", "SQL"); Statement st = c.createStatement()) {
            stockTables(st);
            // AJUSTES and AJUSLIN receive the adjustment the procedure writes; only its lines are
            // checked below.
            st.executeUpdate("CREATE TABLE AJUSTES (ALMACEN INTEGER NOT NULL, FECHA DATE NOT NULL, PRIMARY KEY (ALMACEN, FECHA))");
            st.executeUpdate("CREATE TABLE AJUSLIN (ALMACEN INTEGER NOT NULL, FECHA DATE NOT NULL, LINEA INTEGER NOT NULL, ARTICULO CHAR(15),"
                    + " ARTSERIE CHAR(20), UNIDADES DECIMAL(12,3), CAJAS INTEGER, PRIMARY KEY (ALMACEN, FECHA, LINEA))");
            // Warehouse 1 holds A1 with 10 units and 2 boxes, and A2 with 5 units, all of them
            // under serial S1; warehouse 2 holds 4 units and 1 box of A1, which must stay
            // untouched.
            exec(c, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A1',1,10,2)");
            exec(c, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A2',1,5,0)");
            exec(c, "INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A2','S1',1,5,0)");
            exec(c, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A1',2,4,1)");
            // Zeroes warehouse 1; the second argument is an XDate for the adjustment.
            exec(c, "CALL STOCK_CERO (?,?)", 1, new XDate(20260630));
            assertEquals(List.of("A1,1,0,0", "A1,2,4,1", "A2,1,0,0"), rows(c, "SELECT ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ FROM ARTICALM ORDER BY ARTICULO,ALMACEN"));
            assertEquals(List.of("0"), rows(c, "SELECT STOCKUNI FROM ARTSERALM"));
            // Two adjustment lines, each the negative of the stock it clears: first the serial
            // line, -5 units of A2 S1, then -10 units of A1 with no serial. A2 gets no article
            // line of its own, so its 5 units are adjusted only once.
            assertEquals(List.of("1,A2,S1,-5", "2,A1,null,-10"), rows(c, "SELECT LINEA,ARTICULO,ARTSERIE,UNIDADES FROM AJUSLIN ORDER BY LINEA"));
        }
    }

    @Test
    void articleLookupPricesBySupplierTariffCustomerTariffOrLevel() throws Exception {
        // Bound to ArticleLookup before any CALL below; each CALL returns one row for the article
        // found, or none.
        XDriver.addProcedure("CBARTICULO", ArticleLookup.class);
        try (Connection c = new EngineConnection(TestServer.url("CBARTICULO"), "DBA", "SQL"); Statement st = c.createStatement()) {
            // The lookup's source columns: VAT type, net flag, costs, sale scale, box units,
            // commissions, the price with VAT and five price levels PVENTA1 to PVENTA5.
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(15) NOT NULL, NOMBRE CHAR(40), CBARRAS CHAR(15), TIPOIVA INTEGER, NETO BIT,"
                    + " COSTEBRUTO DECIMAL(12,4), COSTEFIJO DECIMAL(12,4), ESCALAV INTEGER, UNICAJA DECIMAL(12,3), COMISION DECIMAL(5,2), COMISIONJ DECIMAL(5,2), PVENTAIVA DECIMAL(12,2), PVENTA1 DECIMAL(12,4), PVENTA2 DECIMAL(12,4), PVENTA3 DECIMAL(12,4),"
                    + " PVENTA4 DECIMAL(12,4), PVENTA5 DECIMAL(12,4), SERTIP INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE ARTSERTIP (CODIGO INTEGER NOT NULL, NUMERACION CHAR(1), VENTADISP BIT, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE PREFIJOSPV (ARTICULO CHAR(20) NOT NULL, SUFIJO INTEGER, PRIMARY KEY (ARTICULO))");
            st.executeUpdate("CREATE TABLE TARIFASPRO (ARTICULO CHAR(15) NOT NULL, PROVEEDOR INTEGER NOT NULL, PRECIO DECIMAL(12,4), DESCUENTO DECIMAL(5,2),"
                    + " DTO1 DECIMAL(5,2), DTO2 DECIMAL(5,2), DTO3 DECIMAL(5,2), PRIMARY KEY (ARTICULO, PROVEEDOR))");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, TARIFA INTEGER, TARIFACLI CHAR(3), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE TARIFASPRE (TARIFA CHAR(3) NOT NULL, ARTICULO CHAR(15) NOT NULL, PRECIO DECIMAL(12,4), PRIMARY KEY (TARIFA, ARTICULO))");
            // TOR has bar code 8400001, gross cost 2, price with VAT 12.1 and levels 10, 9, 8, 7
            // and 6.
            exec(c, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,CBARRAS,TIPOIVA,NETO,COSTEBRUTO,PVENTAIVA,PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5)"
                    + " VALUES ('TOR','Tornillo','8400001',1,FALSE,2,12.1,10,9,8,7,6)");
            // Supplier 3 has a tariff for TOR with DESCUENTO 5 and DTO1 5; supplier 4 has none.
            exec(c, "INSERT INTO TARIFASPRO (ARTICULO,PROVEEDOR,PRECIO,DESCUENTO,DTO1,DTO2,DTO3) VALUES ('TOR',3,4,5,5,0,0)");
            // Customer 7 has price level 2 only; customer 8 also has its own tariff ESP.
            exec(c, "INSERT INTO CLIENTES (CODIGO,TARIFA,TARIFACLI) VALUES (7,2,NULL)");
            exec(c, "INSERT INTO CLIENTES (CODIGO,TARIFA,TARIFACLI) VALUES (8,2,'ESP')");
            // ESP prices TOR at 8.5. In the first call below, by bar code for supplier 3, the
            // supplier tariff supplies DESCUENTO 5 and DTO1 5 and sets TARIFA true.
            exec(c, "INSERT INTO TARIFASPRE (TARIFA,ARTICULO,PRECIO) VALUES ('ESP','TOR',8.5)");
            // CODIGO, NOMBRE, TIPOIVA, PVENTAIVA, PRECIO, DESCUENTO, DTO1, DTO2, DTO3, TARIFA, NETO, then the costs, scale, box and commissions
            assertEquals(List.of("TOR,Tornillo,1,12.1,2,5,5,0,0,true,false,2,null,null,null,null,null,null,null,false"), rows(c, "CALL CBARTICULO (?,?,?,?)", "8400001", "P", 3, new BigDecimal(2)));
            // Supplier 4 has no tariff row, so every discount is 0 and TARIFA is false; the price
            // is still 2, equal to TOR's COSTEBRUTO.
            assertEquals(List.of("TOR,Tornillo,1,12.1,2,0,0,0,0,false,false,2,null,null,null,null,null,null,null,false"), rows(c, "CALL CBARTICULO (?,?,?,?)", "TOR", "P", 4, null));
            // Customer 7 gets its level 2 price, PVENTA2 = 9, with TARIFA false.
            assertEquals(List.of("TOR,Tornillo,1,12.1,9,0,0,0,0,false,false,2,null,null,null,null,null,null,null,false"), rows(c, "CALL CBARTICULO (?,?,?,?)", "TOR", "C", 7, null));
            // The till's bar code prefix of the article is told (PREFIJOSPV).
            exec(c, "INSERT INTO PREFIJOSPV (ARTICULO,SUFIJO) VALUES ('TOR',5)");
            // Customer 8's tariff ESP takes over from its level 2, giving 8.5 and TARIFA true;
            // with the PREFIJOSPV row in place, the last column turns true.
            assertEquals(List.of("TOR,Tornillo,1,12.1,8.5,0,0,0,0,true,false,2,null,null,null,null,null,null,null,true"), rows(c, "CALL CBARTICULO (?,'TPV',?,?)", "TOR", "C", 8));
            // An unknown code returns no row rather than an error.
            assertEquals(List.of(), rows(c, "CALL CBARTICULO (?,?,?,?)", "NADA", "C", 7, null));
        }
    }

    @Test
    void theDesktopsRegistrationResolvesTheNamesOfProcedureRegistry2() throws Exception {
        // BaseMenu.connectMain registers the procedures this way before it opens the embedded databases.
        DatabaseServer.registerProcedures();
        // No addProcedure call in this test binds this name; registerProcedures alone maps it to
        // QuoteLineSource.
        assertEquals(QuoteLineSource.class, XDriver.getProcedure("GEST_CREAR_EMPRESA"));
        try (Connection c = new EngineConnection(TestServer.url("REGISTRO2"), "DBA", "SQL"); Statement st = c.createStatement()) {
            // ARTICDESGL_CALCULAR is never bound with addProcedure in this class, so the CALL
            // below relies on the names registerProcedures put in the driver.
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL, NOMBRE CHAR(40), TIPOIVA INTEGER, COSTEBRUTO DECIMAL(2),"
                    + " COSTEFIJO DECIMAL(2), COSTEMANUAL BIT, ESCALAC INTEGER, ESCALAV INTEGER, MARGENV BIT, MARGEN1 DECIMAL(2),"
                    + " PVENTA1 DECIMAL(2), PVENTAIVA DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE ARTICDESGL (ARTICULO CHAR(20) NOT NULL, MATPRIMA CHAR(20) NOT NULL, UNIDADES DECIMAL(3), PRIMARY KEY (ARTICULO,MATPRIMA))");
            // X has gross cost 2, fixed cost 1, and no rows in ARTICDESGL.
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,COSTEMANUAL,ESCALAC) VALUES ('X','X',2,1,FALSE,2)");
            // Takes the third comma-separated field of each returned row; for X it is 3.
            assertEquals(List.of("3"), rows(c, "CALL ARTICDESGL_CALCULAR ('SELECT','X')").stream().map(r -> r.split(",")[2]).toList());
        }
    }
}
