/*
 * Reports stock lots that expire on or before a given date, in two passes. On the first pass,
 * execute reads the filters and scans per-warehouse stock. It sums units over consecutive rows
 * with the same article and series and writes one row per pair into the temporary table
 * #CADUCIDADES. On the later pass, execute opens a query joining that table to article names, and
 * nextRow copies each result by position into outRow.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ExpiryQuery extends bd4.jdbc.Procedure {

    private PreparedStatement stockQuery, insertStatement;
    private SQLQuery expiryQuery;

    private final SQLRow outRow = new SQLRow(columns);

    private static final SQLRowType columns = new SQLRowType();
    static {
        columns.add("ARTICULO", Types.CHAR);
        columns.add("NOMBRE", Types.CHAR);
        columns.add("SERIE", Types.CHAR);
        columns.add("CADUCIDAD", Types.DATE);
        columns.add("UNIDADES", Types.DECIMAL);
    }

    /**
     * A non-empty inner parameter list means the filter pass. An empty one means the report pass,
     * which returns these columns.
     */
    @Override public SQLRowType getRowType (XArray q)
    {
        return ((XArray)q.get(0)).size() > 0? prepareRowType: columns;
    }

    /**
     * The argument wraps one inner array. On the first pass it holds date, article, family and
     * store, any of the last three possibly null. On the report pass it is empty.
     */
    @Override public void execute (XArray q) throws SQLException
    {
        assert q.size() == 1;
        Iterator i = ((XArray)q.get(0)).iterator();
        close();
        if (isFirstPass()) {
            loadStock(XDate.get(i.next()), (String)i.next(),
                      (String)i.next(),(Integer)i.next());
        } else {
            assert !i.hasNext();
            openReport();
        }
    }

    /**
     * Uses a control break on rows sorted by article, series and warehouse, which keeps each
     * article/series group adjacent. The articulo parameter is reused as the current group's
     * article. Example: (A1,S1,3), (A1,S1,2), (A1,S2,4) inserts (A1,S1,5) when S2 arrives, and
     * (A1,S2,4) after the loop. Expiry comes from each group's first row.
     */
    private void loadStock (XDate fecha, String articulo, String familia, Integer tienda)
        throws SQLException
    {
        createTempTable();
        ResultSet rs = queryStock(fecha, articulo, familia, tienda);
        int i = 1;
        String serieBuf = null;
        BigDecimal stockBuf = Amounts.ZERO;
        XDate caducidadBuf = null;
        while (rs.next()) {
            String 
                a = rs.getString("ARTICULO"),
                s = rs.getString("SERIE");
            BigDecimal stock = rs.getBigDecimal("STOCKUNI");
            showProgress(a, i);
            if (a.equals(articulo) && s.equals(serieBuf)) {
                stockBuf = stockBuf.add(stock);
                // i counts rows in the current group and is reported through showProgress.
                i++;
            } else {
                if (serieBuf != null)
                    insertExpiry(articulo, serieBuf, caducidadBuf, stockBuf);
                articulo = a;
                serieBuf = s;
                caducidadBuf = (XDate)rs.getObject("S.CADUCIDAD");
                stockBuf = stock;
                i = 1;
            }
        }
        // Flushes the last group, which no following row triggers.
        if (serieBuf != null)
            insertExpiry(articulo, serieBuf, caducidadBuf, stockBuf);
    }

    /**
     * The primary key covers article, series and expiry, so inserting a repeated triple fails.
     */
    private void createTempTable() throws SQLException
    {
        try (Statement s = createStatement()) {
            s.executeUpdate("CREATE TABLE #CADUCIDADES ("
                            + "ARTICULO  CHAR(15) NOT NULL,"
                            + "SERIE     NCHAR(15) NOT NULL,"
                            + "CADUCIDAD DATE NOT NULL,"
                            + "UNIDADES  DECIMAL(3) NOT NULL,"
                            + "PRIMARY KEY (ARTICULO,SERIE,CADUCIDAD))");
        }
    }

    private void insertExpiry
        (String articulo, String serie, XDate caducidad, BigDecimal unidades)
        throws SQLException
    {
        // Prepared on first use and reused for every group.
        if (insertStatement == null) {
            insertStatement =
                prepareInsert("#CADUCIDADES", "ARTICULO", "SERIE",
                                              "CADUCIDAD", "UNIDADES");
        }
        int i = 1;
        insertStatement.setObject(i++, articulo);
        insertStatement.setObject(i++, serie);
        insertStatement.setObject(i++, caducidad);
        insertStatement.setObject(i++, unidades);
        insertStatement.executeUpdate();
    }

    /**
     * fecha and tienda are written into the SQL text. familia and articulo are bound in that
     * order, matching their positions in the WHERE and INDEX clauses.
     */
    private ResultSet queryStock
        (XDate fecha, String articulo, String familia, Integer tienda)
        throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ARTICULO,SERIE,S.CADUCIDAD,STOCKUNI,STOCKCAJ ");
        sb.append("FROM ARTSERALM,ARTSERIES S");
        if (familia != null)
            sb.append(",ARTICULOS A");
        sb.append(" WHERE ARTICULO=S.ARTICULO AND SERIE=S.SERIE");
        if (familia != null)
            sb.append(" AND ARTICULO=A.CODIGO");
        sb.append(" AND S.CADUCIDAD<>NULL AND S.CADUCIDAD<='" + fecha + "'");
        if (tienda != null)
            sb.append(" AND ALMACEN=" + tienda);
        if (familia != null)
            sb.append(" AND A.FAMILIA=?");
        sb.append(" ORDER BY CEROUNI,ARTICULO,SERIE,ALMACEN");
        sb.append(" INDEX CEROUNI=FALSE");
        if (articulo != null)
            sb.append(",ARTICULO=?");
        stockQuery = prepare(sb.toString());
        int i = 1;
        if (familia != null)
            stockQuery.setObject(i++, familia);
        if (articulo != null)
            stockQuery.setObject(i++, articulo);
        return stockQuery.executeQuery();
    }

    private void openReport()
    {
        final String sql =
            "SELECT ARTICULO,A.NOMBRE,SERIE,CADUCIDAD,UNIDADES"
            + " FROM #CADUCIDADES,ARTICULOS A WHERE ARTICULO=A.CODIGO"
            + " ORDER BY ARTICULO,SERIE,CADUCIDAD";
        expiryQuery = createQuery(sql);
        expiryQuery.run();
    }

    /**
     * Copies columns 1 to 5 by position, so the SELECT list in openReport must stay in the same
     * order as columns.
     */
    @Override public SQLRow nextRow() 
    {
        if (!expiryQuery.hasNext())
            return null;
        for (int i = 1; i <= columns.getColumnCount(); i++)
            outRow.set(i, expiryQuery.get(i));
        expiryQuery.next();
        return outRow;
    }

    @Override public void close()
    {
        closeQuietly(stockQuery);
        stockQuery = null;
        closeQuietly(insertStatement);
        insertStatement = null;
        closeQuietly(expiryQuery);
        expiryQuery = null;
    }
}
