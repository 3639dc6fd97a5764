package app.sales;

import static app.sales.CompanyCreationTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * COMPEDIDOS_MOVER_PDTE on a company year, on orders typed in the purchase orders window (FRM_COMPEDIDOS) and never
 * received: what is pending moves to a new order of the given date, with its totals; the old order keeps a partly annulled
 * line's annulled units, served, with its totals, or, left with nothing, is deleted and its key given to the new order; the
 * supplier's PDTSERV follows the orders' pending totals.
 */
class PurchaseOrderMoveTest {

    @Test
    void thePendingUnitsMoveToANewOrder() throws Exception {
        try (Connection year = CompanyCreationTest.year("GESTMOVER")) {
            ProcedureRegistry2.registerProcedures();
            try (Statement st = year.createStatement()) {
                st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')");
                st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'P',1,TRUE,1,0,0,0,0,0,0)");
                st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('TOR10','TORNILLO 10 MM',1)");
            }
            PurchaseOrderWindow window = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
            // Order A: 10 x 2 with 4 annulled, and 4 x 1 untouched; order B: 3 x 1 untouched.
            for (String[] order : new String[][] { { "A", "10", "2", "4", "4", "1", "0" }, { "B", "3", "1", "0" } }) {
                PurchaseOrderHeader header = window.purchaseHeader;
                header.newRecord();
                header.year.setObject(2026);
                header.series.setObject(order[0]);
                header.orderDate.setObject(new XDate(20260201));
                header.department.setObject(7);
                header.refreshLookups();
                header.save();
                for (int i = 1; i < order.length; i += 3) {
                    PurchaseOrderLines lines = window.purchaseLines;
                    lines.newRecord();
                    lines.article.setObject("TOR10");
                    lines.warehouse.setObject(1);
                    lines.units.setObject(new BigDecimal(order[i]));
                    lines.price.setObject(new BigDecimal(order[i + 1]));
                    lines.cancelledUnits.setObject(new BigDecimal(order[i + 2]));
                    lines.save();
                }
            }
            for (String series : new String[] { "A", "B" })
                try (PreparedStatement ps = year.prepareStatement("CALL COMPEDIDOS_MOVER_PDTE (?,?,?,?,?)")) {
                    ps.setObject(1, 2026);
                    ps.setObject(2, series);
                    ps.setObject(3, 1);
                    ps.setObject(4, 7);
                    ps.setObject(5, new XDate(20260310));
                    ps.executeQuery().close();
                }
            // A/1 keeps the 4 annulled units, nothing left to serve; A/2, of 10 March, takes the 6 pending and the untouched line. B/1's only line
            // went to a new order, which took B/1's key.
            String lines = "SELECT L.SERIE,L.NUMERO,L.LINEA,L.UNIDADES,L.UNIANULADO,L.SERVIDO FROM COMPEDLIN L", byKey = " ORDER BY L.SERIE,L.NUMERO,L.LINEA";
            assertEquals(List.of("A,1,1,4.000,4.000,true", "A,2,1,6.000,0.000,false", "A,2,2,4.000,0.000,false", "B,1,1,3.000,0.000,false"), rows(year, lines + byKey));
            assertEquals(List.of("A,1,01-02-2026,8.00,0.00,8.00,true", "A,2,10-03-2026,16.00,16.00,0.00,false", "B,1,10-03-2026,3.00,3.00,0.00,false"),
                    rows(year, "SELECT SERIE,NUMERO,FPEDIDO,TOTPEDIDO,TOTPENDIENTE,TOTANULADO,SERVIDO FROM COMPEDIDOS ORDER BY SERIE,NUMERO"));
            // Every line has its order, and the supplier's pending to serve is its orders' (exchange rate 1).
            assertEquals(rows(year, lines + byKey), rows(year, lines + ",COMPEDIDOS P WHERE P.ANYO=L.ANYO AND P.SERIE=L.SERIE AND P.NUMERO=L.NUMERO" + byKey));
            assertEquals(List.of("19.00"), rows(year, "SELECT PDTSERV FROM PROVEEDORES WHERE CODIGO=7"));
        }
        CompanyCreationTest.main.close();
    }
}
