/*
 * Looks up one article serial's price, stock units, expiry and location for a warehouse, and
 * produces at most one row per execute. execute reads the joined article, serial-type and
 * warehouse-stock data through queryArticleRow and picks the price with choosePrice. It then fills
 * the shared row and sets hasResult, which nextRow consumes once. Both statements are prepared on
 * first use and released by close.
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

public
class ArticleSaleQuery extends Procedure
{
    private PreparedStatement lookupStatement;
    private PreparedStatement purchasePriceStatement;
    /**
     * Set by execute when the lookup found a row, cleared by the next nextRow call.
     */
    private boolean hasResult;
    private final SQLRow row = createRow(ROW_TYPE);

    static private final SQLRowType ROW_TYPE = new SQLRowType();

    static {
        ROW_TYPE.add("PRECIO", 3);
        ROW_TYPE.add("STOCKUNI", 3);
        ROW_TYPE.add("CADUCIDAD", 91);
        ROW_TYPE.add("UBICACION", 1);
    }

    @Override
    public void execute(XArray parameters) throws SQLException {
        // Arguments are, in order: article code, serial, warehouse number, purchase flag and
        // tax-included flag; each is cast to that type, so another order fails with
        // ClassCastException.
        Iterator iterator = parameters.iterator();
        String article = (String)iterator.next();
        String serial = (String)iterator.next();
        Integer warehouse = (Integer)iterator.next();
        boolean isPurchase = ((Boolean)iterator.next()).booleanValue();
        boolean includeIva = ((Boolean)iterator.next()).booleanValue();
        assert !iterator.hasNext();

        // Reset first, so a lookup that finds no row makes nextRow return null instead of the
        // previous row.
        hasResult = false;
        ResultSet rs = queryArticleRow(article, serial, warehouse);
        if (rs.next()) {
                row.set("PRECIO", choosePrice(
                    article, serial, rs, isPurchase, includeIva));
                row.set("STOCKUNI", rs, "M.STOCKUNI");
                row.set("CADUCIDAD", rs);
                row.set("UBICACION", rs);

                hasResult = true;
        }
    }

    /**
     * Returns null when the serial type's PRECIOSER is false. Otherwise a purchase gets the latest
     * purchase-line price, and a sale gets PVENTAIVA when isImporteReal is true and PVENTA when it
     * is false.
     */
    private BigDecimal choosePrice(String article, String serial,
        ResultSet rs, boolean isPurchase, boolean isImporteReal)
        throws SQLException
    {
        BigDecimal price = null;

        // Si el tipo de serie no lleva precio, se devuelve 'null'.
        if (!rs.getBoolean("T.PRECIOSER")) {
            return price;
        }
        if (isPurchase) {
            // A purchase price is returned as stored, so callers must pass false for the
            // tax-included flag on purchases.
            assert isImporteReal == false;
            price = queryPurchasePrice(article, serial);
        } else {
            price = isImporteReal
                ? rs.getBigDecimal("PVENTAIVA")
                : rs.getBigDecimal("PVENTA");
        }
        return price;
    }

    /**
     * The warehouse stock table is outer-joined with *= on article, serial and warehouse, so a
     * serial with no stock row in that warehouse still yields a row.
     */
    private ResultSet queryArticleRow(String article, String serial,
        Integer warehouse) throws SQLException
    {
        if (lookupStatement == null)
        {
            lookupStatement = prepare(
                "SELECT PVENTA,PVENTAIVA,"+
                "CADUCIDAD,UBICACION,T.PRECIOSER,M.STOCKUNI "+
                "FROM ARTSERIES,ARTICULOS A,ARTSERTIP T,ARTSERALM M "+
                "WHERE ARTICULO=? AND SERIE=? AND ARTICULO=A.CODIGO "+
                "AND A.SERTIP=T.CODIGO "+
                "AND ARTICULO*=M.ARTICULO AND SERIE*=M.SERIE "+
                "AND ?*=M.ALMACEN");
        }
        // Parameters are bound in the order the placeholders appear: article, serial, warehouse.
        int col = 1;
        lookupStatement.setObject(col++, article);
        lookupStatement.setObject(col++, serial);
        lookupStatement.setObject(col++, warehouse);
        return lookupStatement.executeQuery();
    }

    /**
     * Returns PRECIO from the first COMALBLIN row for the article and serial in descending FECHA
     * order, or null when there is none.
     */
    private BigDecimal queryPurchasePrice(String article, String serial)
        throws SQLException
    {
        BigDecimal price = null;

        if (purchasePriceStatement == null) {
            purchasePriceStatement = prepare(
                "SELECT PRECIO FROM COMALBLIN "+
                "ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC "+
                "INDEX ARTICULO=?,ARTSERIE=?");
            // Only the first row is ever read, so fetching one row at a time is enough.
            purchasePriceStatement.setFetchSize(1);
        }
        purchasePriceStatement.setObject(1, article);
        purchasePriceStatement.setObject(2, serial);
        ResultSet rs = purchasePriceStatement.executeQuery();
        if (rs.next()) {
            price = rs.getBigDecimal(1);
        }
        return price;
    }

    @Override
    public SQLRow nextRow()
    {
        // The row is handed out once per execute; the next nextRow call returns null.
        boolean notEmpty = hasResult;
        hasResult = false;
        return (notEmpty)? row: null;
    }

    @Override
    public void close()
    {
        closeQuietly(lookupStatement);
        lookupStatement = null;
        closeQuietly(purchasePriceStatement);
        purchasePriceStatement = null;
    }
}
