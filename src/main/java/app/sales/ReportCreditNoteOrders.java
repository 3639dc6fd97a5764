/*
 * Lists the sales order lines not yet served, with what each still needs from stock. execute adds
 * a condition for each given criterion, prepares the stock lookup and opens the ordered query.
 * fill then works out the pending units of each line and sums the article's stock. It compares the
 * two for NECESARIO. The stock statement is shared by execute, fill and close, and must be
 * prepared before open, since fill uses it for every line.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_NCS_PEDIDOS (criteria): the needs of the sales orders: each order line (VENPEDLIN) with units
 * still to serve, the article's stock (ARTICALM) and NECESARIO, the units that the stock does not
 * cover. The criteria are (ANYO, SERIE, NUMERO, CLIENTE, ARTICULO), each ignored when null.
 */
public class ReportCreditNoteOrders extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("PDTUNI", Types.DECIMAL);
        rowType.add("STOCKUNI", Types.DECIMAL);
        rowType.add("NECESARIO", Types.DECIMAL);
    }

    /**
     * Reused for every line and closed only by close.
     */
    private PreparedStatement stock;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,LINEA,P.CLIENTE,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO"
            + " FROM VENPEDLIN,VENPEDIDOS P WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND SERVIDO=FALSE AND ARTICULO<>NULL");
        // These follow the order of the criteria, so criterion 3 filters on the order's client and
        // criterion 4 on the article.
        String[] conditions = { "ANYO=?", "SERIE=?", "NUMERO=?", "P.CLIENTE=?", "ARTICULO=?" };
        for (int i = 0; i < conditions.length; i++)
            where(sql, conditions[i], criterion(criteria, i));
        stock = prepare("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO=?");
        open(rowType, sql.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal pending = rs.getBigDecimal("UNIDADES"), units = Amounts.ZERO;
        // A null served or cancelled count takes nothing away: 10 ordered, 3 served and null
        // cancelled leave 7 pending.
        for (String column : new String[] { "UNISERVIDO", "UNIANULADO" })
            if (rs.getBigDecimal(column) != null)
                pending = pending.subtract(rs.getBigDecimal(column));
        stock.setObject(1, rs.getString("ARTICULO"));
        // The stock of every ARTICALM row of the article is added up; an article with no row keeps
        // zero.
        try (ResultSet stocks = stock.executeQuery()) {
            while (stocks.next())
                units = units.add(stocks.getBigDecimal(1));
        }
        row.set("DESCRIP", rs.getObject("NOMBRE"));
        row.set("PDTUNI", pending);
        row.set("STOCKUNI", units);
        // With 7 pending, stock 4 gives 3 and stock 9 gives 0; a negative stock counts as zero, so
        // stock -2 gives 7.
        row.set("NECESARIO", pending.compareTo(units) > 0 ? pending.subtract(units.max(Amounts.ZERO)) : Amounts.ZERO);
        // Lines whose units are all served or cancelled give false.
        return pending.signum() > 0;
    }

    @Override
    public void close()
    {
        // The listing is closed first, and the stock statement after it.
        super.close();
        closeQuietly(stock);
    }
}
