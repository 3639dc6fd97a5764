package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * INF_REPVENART (criteria), as SalesByRepReport calls it: the sales (delivery note lines) of each
 * representative. The long call gives the options form's values in bind order (FECHAINI,
 * FECHAFIN, ... REPRESENTANTE at 5, CLIENTE at 6, DETALLAR at 8, ARTICULO at 11, FAMILIA at 12,
 * VENTAS at 14, IMPBRUTOS at 15, INVENSINR at 16, ...) and the filter lists, and is kept for the
 * connection; the short call gives (DETALLAR, ORDENREP, ORDENAF, VENTAS) and lists the sales of
 * the criteria kept last. IMPBRUTOS takes the amounts before the line discount; without INVENSINR
 * the sales without a representative are left out. DETALLAR "ARTICULOS" or "FAMILIAS" gives a
 * header row for each representative (REPRESENTANTE, NOMBRE; NOMBRE null for the sales without
 * one) followed by a row for each article or family, with its share of the representative's
 * sales; null gives one row for each representative, with its share of all the sales.
 */
public class ReportSalesRepArticles extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("REPRESENTANTE", Types.INTEGER);
        rowType.add("CODIGO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("CAJAS", Types.DECIMAL);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("PRECIO", Types.DECIMAL);
        rowType.add("PORCENT", Types.DECIMAL);
    }

    private Iterator<SQLRow> result;
    private boolean gross;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray options = (XArray) parameters.get(0);
        if (options.size() > 4)
            setAttribute("INF_REPVENART", options);
        XArray criteria = (XArray) getAttribute("INF_REPVENART");
        String detail = (String) (options.size() > 4 ? options.get(7) : options.get(0));
        boolean families = "FAMILIAS".equals(detail);
        StringBuilder sql = new StringBuilder("SELECT B.REPRESENTANTE,R.NOMBREF,")
            .append(families ? "A.FAMILIA,F.NOMBRE" : "ARTICULO,A.NOMBRE")
            .append(",CAJAS,UNIDADES,PRECIO,DESCUENTO FROM VENALBLIN,VENALBARANES B,ARTICULOS A,CONTACTOS R")
            .append(families ? ",FAMILIAS F" : "")
            .append(" WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO AND 'R'*=R.TIPO AND B.REPRESENTANTE*=R.CODIGO")
            .append(families ? " AND A.FAMILIA=F.CODIGO" : "");
        List<Object> values = new ArrayList<>();
        String[] conditions = { "B.FECHA>=?", "B.FECHA<=?", null, null, "B.REPRESENTANTE=?", "B.CLIENTE=?", null, null, null, null, "ARTICULO=?", "A.FAMILIA=?" };
        for (int i = 0; criteria != null && i < conditions.length; i++)
            if (conditions[i] != null && criteria.get(i) != null) {
                sql.append(" AND ").append(conditions[i]);
                values.add(criteria.get(i));
            }
        if (criteria != null && !Boolean.TRUE.equals(criteria.get(15)))
            sql.append(" AND B.REPRESENTANTE<>NULL");
        gross = criteria != null && Boolean.TRUE.equals(criteria.get(14));
        sql.append(" ORDER BY B.REPRESENTANTE,").append(families ? "A.FAMILIA" : "ARTICULO");
        List<SQLRow> rows = new ArrayList<>();
        setRowType(rowType);
        try (PreparedStatement st = prepare(sql.toString())) {
            for (int i = 0; i < values.size(); i++)
                st.setObject(i + 1, values.get(i));
            try (ResultSet rs = st.executeQuery()) {
                read(rs, detail != null, rows);
            }
        }
        result = rows.iterator();
    }

    /** Fills rows: a header and its detail rows for each representative, or one total row for each. */
    private void read(ResultSet rs, boolean detailed, List<SQLRow> rows) throws SQLException
    {
        SQLRow header = null, line = null;
        List<SQLRow> group = new ArrayList<>();
        while (rs.next()) {
            Integer rep = rs.getObject(1) == null ? 0 : rs.getInt(1);
            if (header == null || !rep.equals(header.get("REPRESENTANTE"))) {
                header = newRow();
                header.set("REPRESENTANTE", rep);
                header.set("CODIGO", String.valueOf(rep));
                header.set("NOMBRE", rs.getObject(2));
                rows.add(header);
                group.add(header);
                line = null;
            }
            if (detailed && (line == null || !sameValue(line.get("CODIGO"), rs.getString(3)))) {
                line = newRow();
                line.set("CODIGO", rs.getString(3));
                line.set("NOMBRE", rs.getObject(4));
                rows.add(line);
            }
            BigDecimal amount = rs.getBigDecimal(7) == null ? Amounts.ZERO : Amounts.round(rs.getBigDecimal(6).multiply(rs.getBigDecimal(7)));
            if (!gross && rs.getBigDecimal(8) != null)
                amount = amount.subtract(ReportListing.percent(amount, rs.getBigDecimal(8)));
            for (SQLRow row : detailed ? new SQLRow[] { header, line } : new SQLRow[] { header }) {
                row.add("CAJAS", rs.getBigDecimal(5));
                row.add("UNIDADES", rs.getBigDecimal(6));
                row.add("IMPORTE", amount);
            }
        }
        BigDecimal total = Amounts.ZERO;
        for (SQLRow row : group)
            total = total.add(row.getBigDecimal("IMPORTE"));
        for (SQLRow row : rows) {
            if (row.get("REPRESENTANTE") != null)
                header = row;
            BigDecimal base = detailed ? header.getBigDecimal("IMPORTE") : total;
            if (row.getBigDecimal("UNIDADES").signum() != 0)
                row.set("PRECIO", row.getBigDecimal("IMPORTE").divide(row.getBigDecimal("UNIDADES"), 4, RoundingMode.HALF_UP));
            if (base.signum() != 0)
                row.set("PORCENT", row.getBigDecimal("IMPORTE").multiply(Amounts.HUNDRED).divide(base, 2, RoundingMode.HALF_UP));
        }
        if (detailed)
            for (SQLRow row : group) {
                row.setNull("CODIGO");
                row.setNull("CAJAS");
                row.setNull("UNIDADES");
                row.setNull("IMPORTE");
                row.setNull("PRECIO");
                row.setNull("PORCENT");
            }
    }

    @Override
    public SQLRow nextRow()
    {
        return result.hasNext() ? result.next() : null;
    }
}
