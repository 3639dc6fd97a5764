package app.sales;

import static app.sales.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * COMPEDIDOS_MOVER_PDTE: what is still pending of a purchase order moves to a new order of the
 * given date; a partly served line keeps its served units on the old order.
 */
class PurchaseOrderMoveTest {

    @Test
    void thePendingUnitsMoveToANewOrder() throws Exception {
        XDriver.addProcedure("COMPEDIDOS_MOVER_PDTE", PurchaseOrderSave.class);
        try (Connection c = new EngineConnection(TestServer.url("MOVERPDTE"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE PARCONT (CODIGO INTEGER NOT NULL, FECHA0 DATE, PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO PARCONT (CODIGO,FECHA0) VALUES (1,'2026-01-01')");
            st.executeUpdate("CREATE TABLE PROVEEDORES (CODIGO INTEGER NOT NULL, MONEDA INTEGER, FORMAPAGO INTEGER, DTOCOM DECIMAL(2),"
                    + " DTOESP DECIMAL(2), DTOPPAG DECIMAL(2), TPORTES INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES) VALUES (9,1,1,0,0,0,1)");
            st.executeUpdate("CREATE TABLE COMPEDIDOS (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, PROVEEDOR INTEGER,"
                    + " FPEDIDO DATE, CAMBIO DECIMAL(6), FORMAPAGO INTEGER, DTOCOM DECIMAL(2), DTOESP DECIMAL(2), DTOPPAG DECIMAL(2),"
                    + " TPORTES INTEGER, SERVIDO BIT, TOTPEDIDO DECIMAL(2), TOTPENDIENTE DECIMAL(2), TOTSERVIDO DECIMAL(2),"
                    + " TOTANULADO DECIMAL(2), PRIMARY KEY (ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE COMPEDLIN (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, LINEA INTEGER NOT NULL,"
                    + " ARTICULO CHAR(20), UNIDADES DECIMAL(3), UNISERVIDO DECIMAL(3), UNIANULADO DECIMAL(3), SERVIDO BIT, CANON CHAR(10),"
                    + " PRECIO DECIMAL(4), PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA), INDEX (ANYO,SERIE,NUMERO,SERVIDO,LINEA),"
                    + " FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES COMPEDIDOS)");
            st.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FPEDIDO,CAMBIO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO)"
                    + " VALUES (2026,'A',1,9,'2026-02-01',1,FALSE,0,0,0,0)");
            st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO,PRECIO)"
                    + " VALUES (2026,'A',1,1,'TORN',10,3,2,FALSE,1)");
            st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO,PRECIO)"
                    + " VALUES (2026,'A',1,2,'CLAVO',4,0,0,FALSE,1)");
            try (PreparedStatement ps = c.prepareStatement("CALL COMPEDIDOS_MOVER_PDTE (?,?,?,?,?)")) {
                ps.setObject(1, 2026);
                ps.setObject(2, "A");
                ps.setObject(3, 1);
                ps.setObject(4, 9);
                ps.setObject(5, new XDate(20260310));
                ps.executeQuery().close();
            }
            // The old order keeps the 5 served and cancelled units of line 1; the new order takes its
            // 5 pending units and the untouched line 2.
            assertEquals(List.of("1,1,TORN,5", "2,1,TORN,5", "2,2,CLAVO,4"),
                    rows(c, "SELECT NUMERO,LINEA,ARTICULO,UNIDADES FROM COMPEDLIN ORDER BY NUMERO,LINEA"));
            assertEquals(List.of("1,01-02-2026", "2,10-03-2026"), rows(c, "SELECT NUMERO,FPEDIDO FROM COMPEDIDOS ORDER BY NUMERO"));
        }
    }
}
