/*
 * Yields one purchase cost, PCOSTE, for an article serial and a date. execute first takes COSTEMC
 * from the first matching purchase line. When none matches, it falls back to the article record:
 * it uses the serial's own PCOSTE if the serial type has PRECIOSER set, and gross plus fixed cost
 * otherwise. The result is held in a shared row that nextRow returns once.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseCostQuery extends Procedure {
    private PreparedStatement stmtComalbLin;
    private PreparedStatement stmtArticulo;
    private boolean hasResult;
    private final SQLRow row = createRow(ROW_TYPE);

    static private final SQLRowType ROW_TYPE = new SQLRowType();

    static {
        ROW_TYPE.add("PCOSTE", 3);
    }

    @Override
    public void execute(XArray parameters) throws SQLException {
        Iterator iterator = parameters.iterator();
        String article = (String)iterator.next();
        String serial = (String)iterator.next();
        // Arguments: article code, serial, and a date value converted with XDate.get.
        XDate date = XDate.get(iterator.next());
        assert !iterator.hasNext();

        if (stmtComalbLin == null) {
            String sql = "SELECT COSTEMC FROM COMALBLIN "+
                         "ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC "+
                         "INDEX ARTICULO=?,ARTSERIE=?,FECHA>?";
            stmtComalbLin = prepare(sql);
            // Only the first row in descending date order is read.
            stmtComalbLin.setFetchSize(1);
        }
        int i = 1;
        stmtComalbLin.setObject(i++, article);
        stmtComalbLin.setObject(i++, serial);
        stmtComalbLin.setObject(i++, date);
        ResultSet rs = stmtComalbLin.executeQuery();
        if (rs.next()) {
            row.set("PCOSTE", rs, "COSTEMC");
            hasResult = true;
            // A matching purchase line wins, and the article lookup below is skipped.
            return;
        }
        if (stmtArticulo == null) {
            String sql = "SELECT COSTEBRUTO,COSTEFIJO,T.PRECIOSER,S.PCOSTE "+
                         "FROM ARTICULOS,ARTSERTIP T,ARTSERIES S "+
                         "WHERE CODIGO=? AND SERTIP=T.CODIGO "+
                         "AND CODIGO*=S.ARTICULO AND ?*=S.SERIE";
            // ARTSERIES is outer-joined with *=, so S.PCOSTE is null when the serial has no row
            // there, which also leads to the fallback.
            stmtArticulo = prepare(sql);
        }
        stmtArticulo.setObject(1, article);
        stmtArticulo.setObject(2, serial);
        rs = stmtArticulo.executeQuery();
        rs.next();
        BigDecimal cost = (!rs.getBoolean("T.PRECIOSER"))?
            null: rs.getBigDecimal("S.PCOSTE");
        if (cost == null) {
            // Gross cost 8.00 and fixed cost 1.50 give a PCOSTE of 9.50.
            cost = rs.getBigDecimal("COSTEBRUTO").add(rs.getBigDecimal("COSTEFIJO"));
        }
        row.set("PCOSTE", cost);
        hasResult = true;
    }

    @Override
    public SQLRow nextRow() {
        // Each execute yields the row to exactly one nextRow call; later calls return null.
        boolean notEmpty = hasResult;
        hasResult = false;
        return (notEmpty)? row: null;
    }

    @Override
    public void close() {
        closeQuietly(stmtComalbLin);
        stmtComalbLin = null;
        closeQuietly(stmtArticulo);
        stmtArticulo = null;
    }
}
