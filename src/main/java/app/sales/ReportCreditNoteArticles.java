package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_NCS_ARTICULOS (ARTINI, ARTFIN, FAMILIA, SOLNEC, EXNSM, included types, excluded types), as
 * ArticleNeedsReport calls it: the needs of each article. Its stock and minimum (ARTICALM), the
 * units pending to serve (sales orders) and to receive (purchase orders) and those forecast
 * (COMPREVISION) give NECESARIO, the units missing to keep the minimum. A row with the family
 * (FAMILIA, NOMBRE) comes before its articles. SOLNEC leaves out the articles not needed, EXNSM
 * those with a negative stock and no minimum; the types keep the articles of one of the included
 * types (ARTTIPOS), or leave out those of one of the excluded; null criteria are ignored.
 */
public class ReportCreditNoteArticles extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("FAMILIA", Types.CHAR);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        for (String column : new String[] { "STOCKUNI", "STOCKMIN", "PDTSERUNI", "PDTRECUNI", "COMPREVISION", "NECESARIO" })
            rowType.add(column, Types.DECIMAL);
    }

    /** The sums that make the needs of an article, in the order of their columns, from STOCKUNI. */
    private static final String[] SUMS = {
        "SELECT STOCKUNI,STOCKMIN FROM ARTICALM WHERE ARTICULO=?",
        "SELECT UNIDADES-UNISERVIDO-UNIANULADO FROM VENPEDLIN WHERE ARTICULO=? AND SERVIDO=FALSE",
        "SELECT UNIDADES-UNISERVIDO-UNIANULADO FROM COMPEDLIN WHERE ARTICULO=? AND SERVIDO=FALSE",
        "SELECT UNIDADES FROM COMPREVISION WHERE ARTICULO=?" };
    private static final String[][] COLUMNS = { { "STOCKUNI", "STOCKMIN" }, { "PDTSERUNI" }, { "PDTRECUNI" }, { "COMPREVISION" } };

    private Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT CODIGO,NOMBRE,FAMILIA,F.NOMBRE FROM ARTICULOS,FAMILIAS F WHERE FAMILIA*=F.CODIGO");
        List<Object> values = new ArrayList<>();
        String[] conditions = { " AND CODIGO>=?", " AND CODIGO<=?", " AND FAMILIA=?" };
        for (int i = 0; i < conditions.length; i++)
            if (parameters.get(i) != null) {
                sql.append(conditions[i]);
                values.add(parameters.get(i));
            }
        boolean onlyNeeded = Boolean.TRUE.equals(parameters.get(3)), noNegative = Boolean.TRUE.equals(parameters.get(4));
        String included = (String) parameters.get(5), codes = included != null ? included : (String) parameters.get(6);
        ExistenceChecker types = new ExistenceChecker();
        types.attach(this);
        List<SQLRow> rows = new ArrayList<>();
        setRowType(rowType);
        Object family = null;
        try (PreparedStatement st = prepare(sql.append(" ORDER BY FAMILIA,CODIGO").toString())) {
            for (int i = 0; i < values.size(); i++)
                st.setObject(i + 1, values.get(i));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    if (!ReportListing.typesPass(types, "ARTTIPOS", "ARTICULO", rs.getString(1), included != null, codes))
                        continue;
                    SQLRow row = needs(rs.getString(1));
                    BigDecimal stock = row.getBigDecimal("STOCKUNI"), minimum = row.getBigDecimal("STOCKMIN");
                    if (onlyNeeded && row.getBigDecimal("NECESARIO").signum() <= 0
                        || noNegative && stock.signum() < 0 && minimum.signum() == 0)
                        continue;
                    if (rs.getObject(3) != null && !rs.getObject(3).equals(family)) {
                        SQLRow header = newRow();
                        header.set("FAMILIA", family = rs.getObject(3));
                        header.set("NOMBRE", rs.getObject(4));
                        rows.add(header);
                    }
                    row.set("ARTICULO", rs.getString(1));
                    row.set("NOMBRE", rs.getObject(2));
                    rows.add(row);
                }
            }
        } finally {
            types.close();
        }
        result = rows.iterator();
    }

    /** A row with the article's sums and NECESARIO: minimum + to serve - stock - to receive - forecast, when above zero. */
    private SQLRow needs(String article) throws SQLException
    {
        SQLRow row = newRow();
        for (int i = 0; i < SUMS.length; i++)
            try (PreparedStatement st = prepare(SUMS[i])) {
                st.setObject(1, article);
                for (String column : COLUMNS[i])
                    row.set(column, Amounts.ZERO);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next())
                        for (int c = 0; c < COLUMNS[i].length; c++)
                            row.add(COLUMNS[i][c], rs.getBigDecimal(c + 1));
                }
            }
        BigDecimal need = row.getBigDecimal("STOCKMIN").add(row.getBigDecimal("PDTSERUNI")).subtract(row.getBigDecimal("STOCKUNI"))
            .subtract(row.getBigDecimal("PDTRECUNI")).subtract(row.getBigDecimal("COMPREVISION"));
        row.set("NECESARIO", need.signum() > 0 ? need : Amounts.ZERO);
        return row;
    }

    @Override
    public SQLRow nextRow()
    {
        return result.hasNext() ? result.next() : null;
    }
}
