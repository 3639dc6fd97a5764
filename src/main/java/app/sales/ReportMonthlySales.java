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
import lib.util.XDate;

/**
 * INF_VENTAS_MENSUALES (criteria), as MonthlyArticleSalesReport calls it: the units (UNI1 to
 * UNI12) and amounts (IMP1 to IMP12) that each article sold in each month of the year, with the
 * year's totals in UNI13 and IMP13, from the sales delivery note lines that have an article (text
 * lines are left out); with CLIENTES, one row for
 * each client and article. The months without sales are zero, and so are UNI0 and IMP0, the previous
 * year's: that year has its own database. The criteria are (ANYO, CLIENTE, ARTICULO, FAMILIA, CLIENTES, IMPBRUTOS, ...), the
 * three codes ignored when null; IMPBRUTOS takes the amounts before the line discount; the modes
 * and codes of the client and article types keep (mode true) or leave out the clients (CLITIPOS)
 * and articles (ARTTIPOS) of one of those types. A call with
 * (CLIENTES) alone uses the criteria of the connection's last full call.
 */
public class ReportMonthlySales extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("ESCALAV", Types.INTEGER);
        for (int i = 0; i <= 13; i++) {
            rowType.add("UNI" + i, Types.DECIMAL);
            rowType.add("IMP" + i, Types.DECIMAL);
        }
    }

    protected Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        if (criteria.size() > 1)
            setAttribute("INF_VENTAS_MENSUALES", criteria);
        XArray kept = (XArray) getAttribute("INF_VENTAS_MENSUALES");
        boolean clients = Boolean.TRUE.equals(criteria.size() > 1 ? criteria.get(4) : criteria.get(0));
        Map<String, SQLRow> rows = new TreeMap<>();
        setRowType(rowType);
        ExistenceChecker clientTypes = checker(), articleTypes = checker();
        try {
        if (kept != null)
            read(kept, rs -> {
                // A text line has no article: the join keeps it, with the article's columns null.
                if (rs.getString("ARTICULO") == null)
                    return null;
                if (!ReportListing.typesPass(clientTypes, "CLITIPOS", "CLIENTE", rs.getObject("B.CLIENTE"), Boolean.TRUE.equals(kept.get(6)), (String) kept.get(7))
                    || !ReportListing.typesPass(articleTypes, "ARTTIPOS", "ARTICULO", rs.getString("ARTICULO"), Boolean.TRUE.equals(kept.get(8)), (String) kept.get(9)))
                    return null;
                String code = (clients ? String.format("%10d", rs.getInt("B.CLIENTE")) : "") + rs.getString("ARTICULO");
                SQLRow row = rows.get(code);
                if (row == null) {
                    rows.put(code, row = newRow());
                    if (clients) {
                        row.set("CLIENTE", rs.getObject("B.CLIENTE"));
                        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
                    }
                    row.set("ARTICULO", rs.getObject("ARTICULO"));
                    row.set("DESCRIP", rs.getObject("A.NOMBRE"));
                    row.set("ESCALAV", rs.getObject("A.ESCALAV"));
                    for (int i = 0; i <= 13; i++) {
                        row.set("UNI" + i, Amounts.ZERO);
                        row.set("IMP" + i, Amounts.ZERO);
                    }
                }
                return row;
            }, "UNI", "IMP", Boolean.TRUE.equals(kept.get(5)), kept.get(1), kept.get(2), kept.get(3));
        } finally {
        clientTypes.close();
        articleTypes.close();
        }
        result = rows.values().iterator();
    }

    /** A checker of the types of the codes, run inside this procedure. */
    protected ExistenceChecker checker()
    {
        ExistenceChecker checker = new ExistenceChecker();
        checker.attach(this);
        return checker;
    }

    /** Finds or makes the row of the current line of rs, or gives null to leave the line out. */
    protected interface Rows
    {
        SQLRow get(ResultSet rs) throws SQLException;
    }

    /**
     * Reads the lines of the year criteria.get(0) (of the client, article and family given) and adds
     * each one's units (when units is not null) and amount to the month's and the year's columns.
     */
    protected void read(XArray criteria, Rows rows, String units, String amounts, boolean gross, Object client, Object article, Object family)
        throws SQLException
    {
        int year = Integer.parseInt(criteria.get(0).toString());
        StringBuilder sql = new StringBuilder("SELECT B.CLIENTE,X.NOMBREF,ARTICULO,A.NOMBRE,A.ESCALAV,B.FECHA,UNIDADES,PRECIO,DESCUENTO"
            + " FROM VENALBLIN,VENALBARANES B,ARTICULOS A,CLIENTES C,CONTACTOS X WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO"
            + " AND ARTICULO=A.CODIGO AND B.CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO AND B.FECHA>=? AND B.FECHA<=?");
        Object[] values = { new XDate(year * 10000 + 101), new XDate(year * 10000 + 1231), client, article, family };
        String[] conditions = { null, null, " AND B.CLIENTE=?", " AND ARTICULO=?", " AND A.FAMILIA=?" };
        for (int i = 2; i < conditions.length; i++)
            if (values[i] != null)
                sql.append(conditions[i]);
        try (PreparedStatement st = prepare(sql.toString())) {
            for (int i = 0, p = 1; i < values.length; i++)
                if (values[i] != null)
                    st.setObject(p++, values[i]);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    SQLRow row = rows.get(rs);
                    if (row == null)
                        continue;
                    BigDecimal quantity = rs.getBigDecimal("UNIDADES"), price = rs.getBigDecimal("PRECIO");
                    BigDecimal amount = price == null || quantity == null ? Amounts.ZERO : Amounts.round(quantity.multiply(price));
                    if (!gross && rs.getBigDecimal("DESCUENTO") != null)
                        amount = amount.subtract(ReportListing.percent(amount, rs.getBigDecimal("DESCUENTO")));
                    int month = XDate.get(rs.getObject("B.FECHA")).getMes();
                    for (String period : new String[] { String.valueOf(month), "13" }) {
                        if (units != null)
                            row.add(units + period, quantity);
                        row.add(amounts + period, amount);
                    }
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
