/*
 * Lists sales or purchase orders, and optionally their lines, into an in-memory list that nextRow
 * hands out one by one. execute builds the order query from the non-null criteria and runs it
 * once. It filters each order by its partner's types and, when line detail is asked, runs a second
 * prepared statement for that order's lines. Parameter positions after the partner move by one for
 * sales, since only VENPEDIDOS takes REPRESENTANTE. Both statements and the type checker are
 * closed before execute returns, so all rows exist by then.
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
 * INF_PEDIDOS (table, FECHAINI, FECHAFIN, SERIE, partner, [REPRESENTANTE,] PROYECTO, PENDIENTES,
 * FSERVICIOINI, FSERVICIOFIN, ORDENFSERV, DESGLPDT, DESGLSER, INVISIBLE, DETALLAR, OBSINT, included
 * types, excluded types), as OrderListingReport calls it: the sales (VENPEDIDOS, which adds
 * REPRESENTANTE) or purchase (COMPEDIDOS) orders, by partner (for OrderListLayout's subtotals) or, with
 * ORDENFSERV, by service date, then by number, a row for each with its partner's name
 * (S.NOMBRE), totals and shipping address; with DESGLPDT or DESGLSER, after each order the rows
 * (ANYO null) of its lines with units pending or served, with amounts and what is pending.
 * PENDIENTES TRUE lists the orders not served, FALSE those served; the types keep the partners of
 * one of the included types (CLITIPOS, PROTIPOS), or leave out those of one of the excluded; null
 * criteria are ignored.
 */
public class ReportOrders extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        for (String column : new String[] { "ANYO", "NUMERO", "CLIENTE", "PROVEEDOR", "REPRESENTANTE" })
            rowType.add(column, Types.INTEGER);
        for (String column : new String[] { "SERIE", "S.NOMBRE", "REFERENCIA", "FORMAPAGO", "TPORTES", "ENOMBREF", "ENOMBREC", "EDOMICILIO",
                                            "EDOMICILIO2", "ECPOSTAL", "EPOBLACION", "EPROVINCIA", "EPAIS", "ARTICULO", "A.NOMBRE",
                                            "ARTSERIE", "P.REFERENCIA", "OBSERV" })
            rowType.add(column, Types.CHAR);
        rowType.add("FPEDIDO", Types.DATE);
        rowType.add("FSERVICIO", Types.DATE);
        for (String column : new String[] { "TOTPEDIDO", "PENDIENTE", "DTOCOM", "DTOESP", "DTOPPAG", "COMISION", "PRECIO", "DESCUENTO",
                                            "UNIDADES", "IMPORTE", "PDTUNI", "PDTIMP" })
            rowType.add(column, Types.DECIMAL);
    }

    private Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        String table = (String) parameters.get(0);
        boolean sales = table.equals("VENPEDIDOS");
        // Offset for the indexes after the partner: PROYECTO is 5 for purchases and 6 for sales,
        // and ORDENFSERV is 9 or 10.
        int shift = sales ? 1 : 0;
        String partner = sales ? "CLIENTE" : "PROVEEDOR";
        StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,FPEDIDO,FSERVICIO," + partner + ",X.NOMBREF,REFERENCIA,TOTPEDIDO,TOTPENDIENTE,"
            + "FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES," + (sales ? "REPRESENTANTE,COMISION," : "")
            + "ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS,OBSERV FROM " + table + ",CONTACTOS X"
            + " WHERE '" + (sales ? 'C' : 'P') + "'=X.TIPO AND " + partner + "=X.CODIGO");
        List<Object> values = new ArrayList<>();
        // Each filter pairs its condition with its value. REPRESENTANTE has no value for
        // purchases, so it is never added there.
        Object[][] filters = { { "FPEDIDO>=?", parameters.get(1) }, { "FPEDIDO<=?", parameters.get(2) }, { "SERIE=?", parameters.get(3) },
                               { partner + "=?", parameters.get(4) }, { "REPRESENTANTE=?", sales ? parameters.get(5) : null },
                               { "PROYECTO=?", parameters.get(5 + shift) }, { "FSERVICIO>=?", parameters.get(7 + shift) },
                               { "FSERVICIO<=?", parameters.get(8 + shift) } };
        // Conditions and values are appended together, so placeholder i + 1 always matches values
        // entry i.
        for (Object[] filter : filters)
            if (filter[1] != null) {
                sql.append(" AND ").append(filter[0]);
                values.add(filter[1]);
            }
        Object pending = parameters.get(6 + shift);
        // TRUE keeps the orders with SERVIDO false and FALSE those with it true; null adds no
        // condition.
        if (pending != null)
            sql.append(Boolean.TRUE.equals(pending) ? " AND SERVIDO=FALSE" : " AND SERVIDO=TRUE");
        sql.append(Boolean.TRUE.equals(parameters.get(9 + shift)) ? " ORDER BY FSERVICIO,ANYO,SERIE,NUMERO" : " ORDER BY " + partner + ",ANYO,SERIE,NUMERO");
        boolean pendingLines = Boolean.TRUE.equals(parameters.get(10 + shift)), servedLines = Boolean.TRUE.equals(parameters.get(11 + shift));
        // When included codes are given they are used in include mode. Otherwise the excluded
        // codes, possibly null, are used in exclude mode.
        String included = (String) parameters.get(15 + shift), codes = included != null ? included : (String) parameters.get(16 + shift);
        ExistenceChecker types = new ExistenceChecker();
        types.attach(this);
        List<SQLRow> rows = new ArrayList<>();
        // The row type must be set before newRow builds any row.
        setRowType(rowType);
        // The lines statement is prepared once and rebound for each order.
        try (PreparedStatement orders = prepare(sql.toString());
             PreparedStatement lines = prepare("SELECT ARTICULO,A.NOMBRE,ARTSERIE,PRECIO,DESCUENTO,UNIDADES,UNISERVIDO,UNIANULADO,OBSERV FROM "
                 + (sales ? "VENPEDLIN" : "COMPEDLIN") + ",ARTICULOS A WHERE ARTICULO*=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA"
                 + " INDEX ANYO=?,SERIE=?,NUMERO=?")) {
            for (int i = 0; i < values.size(); i++)
                orders.setObject(i + 1, values.get(i));
            try (ResultSet rs = orders.executeQuery()) {
                while (rs.next()) {
                    if (!ReportListing.typesPass(types, sales ? "CLITIPOS" : "PROTIPOS", partner, rs.getObject(partner), included != null, codes))
                        continue;
                    SQLRow row = newRow();
                    row.set(rs);
                    // The row type has no X.NOMBREF or TOTPENDIENTE, so these values are copied
                    // into S.NOMBRE and PENDIENTE.
                    row.set("S.NOMBRE", rs.getObject("X.NOMBREF"));
                    row.set("PENDIENTE", rs.getObject("TOTPENDIENTE"));
                    rows.add(row);
                    // Line rows are added right after their order's row, so each order's detail
                    // follows it.
                    if (pendingLines || servedLines)
                        addLines(lines, rs, rows, pendingLines, servedLines);
                }
            }
        } finally {
            types.close();
        }
        result = rows.iterator();
    }

    /** Adds the rows of the order's lines with units pending (when pending) or served (when served). */
    private void addLines(PreparedStatement lines, ResultSet order, List<SQLRow> rows, boolean pending, boolean served) throws SQLException
    {
        // Binds the INDEX placeholders to the order's first three columns, which the order query
        // selects as ANYO, SERIE, NUMERO; that column order must stay.
        for (int i = 1; i <= 3; i++)
            lines.setObject(i, order.getObject(i));
        try (ResultSet rs = lines.executeQuery()) {
            while (rs.next()) {
                // Pending units are UNIDADES less UNISERVIDO and UNIANULADO, each skipped when
                // null. A null UNIDADES leaves left null and the line not pending.
                BigDecimal units = rs.getBigDecimal("UNIDADES"), price = rs.getBigDecimal("PRECIO"), left = units;
                for (String column : new String[] { "UNISERVIDO", "UNIANULADO" })
                    if (rs.getBigDecimal(column) != null && left != null)
                        left = left.subtract(rs.getBigDecimal(column));
                boolean isPending = left != null && left.signum() > 0;
                boolean isServed = rs.getBigDecimal("UNISERVIDO") != null && rs.getBigDecimal("UNISERVIDO").signum() != 0;
                // A line passes when either asked kind applies. For example, 10 units with 4
                // served and 1 cancelled leave 5 pending and count as served, so the line shows
                // under either flag.
                if (!(pending && isPending || served && isServed))
                    continue;
                // A null price counts as zero in the amounts, while PRECIO still shows null. The
                // net price is the price less ReportListing.percent of it at DESCUENTO.
                BigDecimal net = price == null ? Amounts.ZERO : price;
                if (rs.getBigDecimal("DESCUENTO") != null)
                    net = net.subtract(ReportListing.percent(net, rs.getBigDecimal("DESCUENTO")));
                SQLRow row = newRow();
                row.set("ARTICULO", rs.getObject("ARTICULO"));
                row.set("A.NOMBRE", rs.getObject("A.NOMBRE"));
                row.set("ARTSERIE", rs.getObject("ARTSERIE"));
                row.set("OBSERV", rs.getObject("OBSERV"));
                row.set("PRECIO", price);
                row.set("DESCUENTO", rs.getObject("DESCUENTO"));
                row.set("UNIDADES", units);
                // With a net price of 2.50, 10 units give IMPORTE 25.00 and 5 pending units give
                // PDTIMP 12.50, each through Amounts.round.
                row.set("IMPORTE", units == null ? null : Amounts.round(units.multiply(net)));
                row.set("PDTUNI", left);
                row.set("PDTIMP", left == null ? null : Amounts.round(left.multiply(net)));
                rows.add(row);
            }
        }
    }

    @Override
    public SQLRow nextRow()
    {
        // Returns null once every row has been handed out.
        return result.hasNext() ? result.next() : null;
    }
}
