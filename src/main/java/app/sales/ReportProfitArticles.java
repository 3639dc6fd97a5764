/*
 * Reads the articles in range and, for each one, sums its sold lines from up to three prepared
 * source statements into a row of units, current and line cost, sales and profit. execute consumes
 * the option array through one iterator in a fixed order and builds each chosen source with its
 * own list of values. It then walks the articles, optionally grouping them under family rows. The
 * finished rows sit in a list that nextRow empties from the front. The ticketLines field lets sold
 * tell the ticket source, which has no discount column, from the others.
 */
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
 * INF_BENEFICIOS_ARTICULOS (options): the units sold of each article in a period, at their current
 * cost (COSTEBRUTO + COSTEFIJO), at the cost of the lines (PCOSTE), the sales, the profit and its
 * percent, from the delivery note lines (VENALBLIN), the tickets (TICKETSLIN) and the job materials
 * (TRABAMAT). AVISO is "*" when a line had no cost. With families, each family's row (its totals,
 * FAMILIA set) comes before the rows of its articles (FAMILIA null), or alone without articles.
 * The options are one array, as ArticleReportModule.openQuery gives them: FECHAINI, FECHAFIN,
 * ARTINI, ARTFIN, FAMILIA, ALMACEN, REPRESENTANTE, SITUACION, FACFECHAINI, FACFECHAFIN,
 * ALBARANES, TICKETS, TRABAJOS, DETALLART, DETALLFAM, BENEFVENT, then the mode and the codes of
 * the article types, of the delivery note series, of the departments and of the invoice series.
 */
public class ReportProfitArticles extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("FAMILIA", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("COSTEACT", Types.DECIMAL);
        rowType.add("COSTE", Types.DECIMAL);
        rowType.add("AVISO", Types.CHAR);
        rowType.add("VENTA", Types.DECIMAL);
        rowType.add("BENEFICIO", Types.DECIMAL);
        rowType.add("PORCENT", Types.DECIMAL);
    }

    private final List<SQLRow> rows = new ArrayList<>();
    private boolean benefitFromSales;
    private PreparedStatement ticketLines;

    @Override
    public void execute(XArray call) throws SQLException
    {
        XArray parameters = (XArray) call.get(0);
        // Each next call takes the following option, so skipping or adding one shifts all later
        // ones.
        Iterator<Object> it = parameters.iterator();
        Object from = it.next(), to = it.next(), first = it.next(), last = it.next(), family = it.next(), warehouse = it.next(),
            rep = it.next(), situation = it.next(), invoiceFrom = it.next(), invoiceTo = it.next();
        boolean notes = Boolean.TRUE.equals(it.next()), tickets = Boolean.TRUE.equals(it.next()), jobs = Boolean.TRUE.equals(it.next());
        boolean byArticle = Boolean.TRUE.equals(it.next()), byFamily = Boolean.TRUE.equals(it.next());
        benefitFromSales = Boolean.TRUE.equals(it.next());
        boolean typesIncluded = Boolean.TRUE.equals(it.next());
        String typeCodes = (String) it.next();
        rows.clear();
        setRowType(rowType);
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT CODIGO,NOMBRE,FAMILIA,COSTEBRUTO,COSTEFIJO FROM ARTICULOS WHERE CODIGO>=? AND CODIGO<=?");
        // The range always keeps its two placeholders, so a missing bound is replaced by a fixed
        // string.
        values.add(first == null ? "" : first);
        values.add(last == null ? "\uffff" : last);
        if (family != null) {
            sql.append(" AND FAMILIA=?");
            values.add(family);
        }
        // Family order keeps each family's articles together, which the family change test in the
        // loop relies on. Without it, a family would get a row for each run of its articles.
        sql.append(byFamily ? " ORDER BY FAMILIA,CODIGO" : " ORDER BY CODIGO");
        // Each source gives units, price, cost and (but the tickets) discount of one article's lines.
        List<PreparedStatement> sources = new ArrayList<>();
        List<List<Object>> sourceValues = new ArrayList<>();
        if (notes) {
            List<Object> v = new ArrayList<>();
            // Lines with TIPOLIN V are left out. ARTICULO=? must stay the first placeholder of
            // every source, because sold binds the code at 1 and the values gathered in v from 2
            // on.
            StringBuilder s = new StringBuilder("SELECT UNIDADES,PRECIO,PCOSTE,DESCUENTO FROM VENALBLIN,VENALBARANES B"
                + " WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO=? AND TIPOLIN<>'V'");
            period(s, v, "B.FECHA", from, to);
            condition(s, v, "ALMACEN=?", warehouse);
            condition(s, v, "B.REPRESENTANTE=?", rep);
            invoiced(s, v, situation, invoiceFrom, invoiceTo);
            // Takes the delivery note series mode and codes and skips the department pair, which
            // the jobs branch reads by position from the end. It then takes the invoice series
            // pair.
            codes(s, v, "SERIE", it.next(), it.next());
            it.next();
            it.next();
            codes(s, v, "B.FACSERIE", it.next(), it.next());
            sources.add(prepare(s.toString()));
            sourceValues.add(v);
        } else
            for (int i = 0; i < 6; i++)
                it.next();
        if (tickets) {
            List<Object> v = new ArrayList<>();
            // Tickets are filtered only by period and warehouse. The representative, invoice
            // situation and series options do not apply to them.
            StringBuilder s = new StringBuilder("SELECT UNIDADES,PRECIO,PCOSTE FROM TICKETSLIN WHERE ARTICULO=?");
            period(s, v, "FECHA", from, to);
            condition(s, v, "ALMACEN=?", warehouse);
            sources.add(ticketLines = prepare(s.toString()));
            sourceValues.add(v);
        }
        if (jobs) {
            List<Object> v = new ArrayList<>();
            StringBuilder s = new StringBuilder("SELECT UNIDADES,PRECIO,PCOSTE,DESCUENTO FROM TRABAMAT,TRABAJOS B"
                + " WHERE ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO=?");
            period(s, v, "FECHA", from, to);
            condition(s, v, "ALMACEN=?", warehouse);
            invoiced(s, v, situation, invoiceFrom, invoiceTo);
            // The department mode and codes are the fourth and third options from the end. With 24
            // options, subList(20, 22) gives indexes 20 and 21, whatever the iterator's position.
            Iterator<Object> department = parameters.subList(parameters.size() - 4, parameters.size() - 2).iterator();
            codes(s, v, "DEPARTAMENTO", department.next(), department.next());
            sources.add(prepare(s.toString()));
            sourceValues.add(v);
        }
        ExistenceChecker types = new ExistenceChecker();
        types.attach(this);
        PreparedStatement articles = prepare(sql.toString());
        try {
            for (int i = 0; i < values.size(); i++)
                articles.setObject(i + 1, values.get(i));
            ResultSet rs = articles.executeQuery();
            SQLRow familyRow = null;
            while (rs.next()) {
                String code = rs.getString(1);
                // Types are checked before sold, so an excluded article runs no source queries.
                if (!ReportListing.typesPass(types, "ARTTIPOS", "ARTICULO", code, typesIncluded, typeCodes))
                    continue;
                SQLRow row = sold(code, rs, sources, sourceValues);
                // Articles that sold nothing get no row, so a family row appears only once one of
                // its articles has sold something.
                if (row == null)
                    continue;
                // A new family row starts when FAMILIA differs from the current one's, as
                // sameValue compares them. It is added before its articles so that it heads them.
                if (byFamily && (familyRow == null || !sameValue(familyRow.get("FAMILIA"), rs.getString(3)))) {
                    familyRow = newRow();
                    familyRow.set("FAMILIA", rs.getString(3));
                    familyRow.set("NOMBRE", familyName(rs.getString(3)));
                    rows.add(familyRow);
                }
                if (familyRow != null)
                    add(familyRow, row);
                if (byArticle) {
                    // Under families an article's FAMILIA is left null so that family rows can be
                    // told apart. With neither DETALLART nor DETALLFAM, no row is added at all.
                    row.set("FAMILIA", byFamily ? null : rs.getString(3));
                    rows.add(row);
                }
            }
        } finally {
            closeQuietly(articles);
            for (PreparedStatement source : sources)
                closeQuietly(source);
        }
    }

    /** The row of an article's sales in the sources, or null when it sold nothing. */
    private SQLRow sold(String code, ResultSet article, List<PreparedStatement> sources, List<List<Object>> sourceValues)
        throws SQLException
    {
        BigDecimal units = Amounts.ZERO, cost = Amounts.ZERO, sales = Amounts.ZERO;
        boolean noCost = false;
        for (int i = 0; i < sources.size(); i++) {
            PreparedStatement source = sources.get(i);
            source.setObject(1, code);
            for (int j = 0; j < sourceValues.get(i).size(); j++)
                source.setObject(j + 2, sourceValues.get(i).get(j));
            ResultSet lines = source.executeQuery();
            while (lines.next()) {
                BigDecimal quantity = lines.getBigDecimal(1), price = lines.getBigDecimal(2), unitCost = lines.getBigDecimal(3);
                if (quantity == null)
                    continue;
                units = units.add(quantity);
                // Ticket lines have no fourth column, so their discount is passed as null. A null
                // price counts as zero.
                sales = sales.add(AmountMath.applyDiscount(quantity, price == null ? Amounts.ZERO : price, source == ticketLines ? null : lines.getBigDecimal(4)));
                // One line with no or zero PCOSTE is enough to mark the article with AVISO.
                noCost |= unitCost == null || unitCost.signum() == 0;
                // A null cost adds nothing to COSTE; for example, 4 units at PCOSTE 2.50 add
                // 10.00.
                if (unitCost != null)
                    cost = cost.add(Amounts.round(quantity.multiply(unitCost)));
            }
        }
        // Only an article with zero units and zero sales is dropped. +2 and -2 units at one price
        // give both zero, but at different prices the sales stay non-zero and the article is
        // listed.
        if (units.signum() == 0 && sales.signum() == 0)
            return null;
        // The current unit cost is COSTEBRUTO plus COSTEFIJO from the article row, with nulls as
        // zero. For example, 3.00 + 0.50 for 10 units gives COSTEACT 35.00.
        BigDecimal current = zero(article.getBigDecimal(4)).add(zero(article.getBigDecimal(5)));
        SQLRow row = newRow();
        row.set("ARTICULO", code);
        row.set("NOMBRE", article.getString(2));
        row.set("UNIDADES", units);
        row.set("COSTEACT", Amounts.round(units.multiply(current)));
        row.set("COSTE", cost);
        row.set("AVISO", noCost ? "*" : null);
        row.set("VENTA", sales);
        profit(row);
        return row;
    }

    /** Adds an article's figures to its family's row. */
    private void add(SQLRow family, SQLRow article)
    {
        // Family totals start null, so zero turns the first one into zero before adding.
        for (String column : new String[] { "UNIDADES", "COSTEACT", "COSTE", "VENTA" })
            family.set(column, zero((BigDecimal) family.get(column)).add((BigDecimal) article.get(column)));
        if (article.get("AVISO") != null)
            family.set("AVISO", "*");
        // Profit is recomputed after every article, so the family row is right once its last
        // article is added.
        profit(family);
    }

    private void profit(SQLRow row)
    {
        BigDecimal cost = (BigDecimal) row.get("COSTE"), sales = (BigDecimal) row.get("VENTA");
        // Profit is taken from the line cost COSTE, not the current cost. BENEFVENT is passed on
        // to computeMarginPercent for the percent.
        row.set("BENEFICIO", sales.subtract(cost));
        row.set("PORCENT", AmountMath.computeMarginPercent(benefitFromSales, cost, sales));
    }

    private String familyName(String family) throws SQLException
    {
        PreparedStatement names = prepare("SELECT NOMBRE FROM FAMILIAS WHERE CODIGO=?");
        try {
            names.setObject(1, family);
            ResultSet rs = names.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            closeQuietly(names);
        }
    }

    private static BigDecimal zero(BigDecimal value)
    {
        return value == null ? Amounts.ZERO : value;
    }

    private static void condition(StringBuilder sql, List<Object> values, String condition, Object value)
    {
        // The condition and its value are added together, so placeholders and values stay in step;
        // null adds neither.
        if (value != null) {
            sql.append(" AND ").append(condition);
            values.add(value);
        }
    }

    private static void period(StringBuilder sql, List<Object> values, String column, Object from, Object to)
    {
        condition(sql, values, column + ">=?", from);
        condition(sql, values, column + "<=?", to);
    }

    /** Situation P: not invoiced yet; F: invoiced, within the invoice dates when given. */
    private static void invoiced(StringBuilder sql, List<Object> values, Object situation, Object from, Object to)
    {
        // P keeps the lines whose note or job has no FACANYO; other situations add no condition.
        if ("P".equals(situation))
            sql.append(" AND B.FACANYO=NULL");
        else if ("F".equals(situation)) {
            sql.append(" AND B.FACANYO<>NULL");
            if (from != null || to != null) {
                // With invoice dates, VENFACTURAS is joined by inserting it before the first
                // WHERE, which is the source's own. This grows the FROM list without moving any
                // placeholder.
                sql.insert(sql.indexOf(" WHERE "), ",VENFACTURAS F");
                sql.append(" AND B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
                period(sql, values, "F.FECHA", from, to);
            }
        }
    }

    /** The lines whose column is one of the codes (included) or none of them. */
    private static void codes(StringBuilder sql, List<Object> values, String column, Object included, Object codes)
    {
        if (codes == null)
            return;
        boolean in = Boolean.TRUE.equals(included);
        StringBuilder clause = new StringBuilder();
        for (Object code : (XArray) codes) {
            // Included codes A and B give " AND (SERIE=? OR SERIE=?)" and excluded ones " AND
            // (SERIE<>? AND SERIE<>?)", with a value added for each code.
            clause.append(clause.length() == 0 ? "" : in ? " OR " : " AND ").append(column).append(in ? "=?" : "<>?");
            values.add(code);
        }
        sql.append(" AND (").append(clause).append(')');
    }

    @Override
    public SQLRow nextRow()
    {
        // Hands the rows out from the front and returns null once the list is empty.
        return rows.isEmpty() ? null : rows.remove(0);
    }
}
