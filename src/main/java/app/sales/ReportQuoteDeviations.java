package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_PRESUP_DESVIACIONES (criteria), as BudgetDeviationReport calls it: for each article, the
 * units and amount quoted (PRESUPLIN of the quote PRESANYO, PRESSERIE, PRESNUMERO, or of the
 * project's quotes) against the units and cost of the materials used (TRABAMAT) in the jobs of the
 * project PROYECTO, and the deviation of the cost from the quoted amount. The criteria are
 * (PRESANYO, PRESSERIE, PRESNUMERO, PROYECTO, ORDEN); a null array uses those of the connection's
 * last call. The rows go by article.
 */
public class ReportQuoteDeviations extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("PRESUNIDADES", Types.DECIMAL);
        rowType.add("PRESIMPORTE", Types.DECIMAL);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("COSTE", Types.DECIMAL);
        rowType.add("DESVIACION", Types.DECIMAL);
    }

    private Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        if (criteria != null)
            setAttribute("INF_PRESUP_DESVIACIONES", criteria);
        else
            criteria = (XArray) getAttribute("INF_PRESUP_DESVIACIONES");
        Map<String, SQLRow> articles = new TreeMap<>();
        setRowType(rowType);
        StringBuilder sql = new StringBuilder("SELECT ARTICULO,A.NOMBRE,UNIDADES,PRECIO,DESCUENTO FROM PRESUPLIN,PRESUPUESTOS P,ARTICULOS A"
            + " WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND ARTICULO=A.CODIGO");
        String[] conditions = { " AND ANYO=?", " AND SERIE=?", " AND NUMERO=?", " AND P.PROYECTO=?" };
        int bound = 0;
        for (int i = 0; criteria != null && i < conditions.length; i++)
            if (criteria.get(i) != null) {
                sql.append(conditions[i]);
                bound++;
            }
        if (bound > 0)
            add(articles, sql.toString(), criteria, true);
        if (criteria != null && criteria.get(3) != null)
            add(articles, "SELECT ARTICULO,A.NOMBRE,UNIDADES,PCOSTE FROM TRABAMAT,TRABAJOS B,ARTICULOS A WHERE ANYO=B.ANYO"
                + " AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO AND B.PROYECTO=?", criteria, false);
        for (SQLRow row : articles.values())
            row.set("DESVIACION", row.getBigDecimal("COSTE").subtract(row.getBigDecimal("PRESIMPORTE")));
        result = articles.values().iterator();
    }

    /** Adds the quoted (quote true) or used units and amounts of the query's rows to each article. */
    private void add(Map<String, SQLRow> articles, String sql, XArray criteria, boolean quote) throws SQLException
    {
        try (PreparedStatement st = prepare(sql)) {
            int p = 1;
            for (int i = quote ? 0 : 3; i < 4; i++)
                if (criteria.get(i) != null)
                    // The window sends each value as its text; only the series is not a number.
                    st.setObject(p++, i != 1 && criteria.get(i) instanceof String text ? (Object) Integer.valueOf(text.trim()) : criteria.get(i));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    SQLRow row = articles.get(rs.getString(1));
                    if (row == null) {
                        articles.put(rs.getString(1), row = newRow());
                        row.set("ARTICULO", rs.getString(1));
                        row.set("NOMBRE", rs.getObject(2));
                        for (String column : new String[] { "PRESUNIDADES", "PRESIMPORTE", "UNIDADES", "COSTE" })
                            row.set(column, Amounts.ZERO);
                    }
                    BigDecimal units = rs.getBigDecimal(3) == null ? Amounts.ZERO : rs.getBigDecimal(3), price = rs.getBigDecimal(4);
                    BigDecimal amount = price == null ? Amounts.ZERO : Amounts.round(units.multiply(price));
                    if (quote)
                        amount = amount.subtract(ReportListing.percent(amount, rs.getBigDecimal(5) == null ? Amounts.ZERO : rs.getBigDecimal(5)));
                    row.add(quote ? "PRESUNIDADES" : "UNIDADES", units);
                    row.add(quote ? "PRESIMPORTE" : "COSTE", amount);
                }
            }
        }
    }

    @Override
    public SQLRow nextRow()
    {
        return result.hasNext() ? result.next() : null;
    }
}
