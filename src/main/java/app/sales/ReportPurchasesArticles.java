package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMPRAS_ARTICULOS: the purchases (purchase delivery note lines, COMALBLIN) of each article,
 * units, boxes and net amount, with the arguments that the report window sends
 * (StoredProcedureReport): FECHAINI, FECHAFIN, ALMACEN, ARTINI, ARTFIN, FAMILIA, SITUACION (P
 * pending, F invoiced), FACFECHAINI, FACFECHAFIN, then the documents added up (ALBARANES, TICKETS,
 * TRABAJOS: the purchases have delivery notes only), each criterion ignored when null;
 * {@link #select} and {@link #key} are what the supplier report changes.
 */
public class ReportPurchasesArticles extends ReportListing
{
    @Override
    public void execute(XArray args) throws SQLException
    {
        SQLRowType rowType = new SQLRowType();
        rowType.add(key(), key().equals("ARTICULO") ? Types.CHAR : Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("CAJAS", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
        StringBuilder sql = select();
        where(sql, "FECHA>=?", criterion(args, 0));
        where(sql, "FECHA<=?", criterion(args, 1));
        where(sql, "ALMACEN=?", criterion(args, 2));
        where(sql, "ARTICULO>=?", criterion(args, 3));
        where(sql, "ARTICULO<=?", criterion(args, 4));
        where(sql, "A.FAMILIA=?", criterion(args, 5));
        if ("P".equals(criterion(args, 6)))
            sql.append(" AND B.FACFECHA=NULL");
        else if ("F".equals(criterion(args, 6))) {
            sql.append(" AND B.FACFECHA<>NULL");
            where(sql, "B.FACFECHA>=?", criterion(args, 7));
            where(sql, "B.FACFECHA<=?", criterion(args, 8));
        }
        if (!Boolean.TRUE.equals(criterion(args, 9)))
            sql.append(" AND 1=0");
        group(new String[] { key() }, "UNIDADES", "CAJAS", "IMPORTE");
        open(rowType, sql.append(" ORDER BY ").append(key()));
    }

    /** The lines with their delivery note and article. */
    static final String JOIN = "PROVEEDOR=B.PROVEEDOR AND FECHA=B.FECHA AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO";

    protected String key()
    {
        return "ARTICULO";
    }

    /** The query, that gives in this order: code, name, units, boxes, price and discount. */
    protected StringBuilder select()
    {
        return new StringBuilder("SELECT ARTICULO,A.NOMBRE,UNIDADES,CAJAS,PRECIO,DESCUENTO FROM COMALBLIN,COMALBARANES B,ARTICULOS A WHERE " + JOIN);
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal units = rs.getBigDecimal(3) == null ? Amounts.ZERO : rs.getBigDecimal(3);
        BigDecimal amount = rs.getBigDecimal(5) == null ? Amounts.ZERO : Amounts.round(units.multiply(rs.getBigDecimal(5)));
        row.set(key(), rs.getObject(1));
        row.set("NOMBRE", rs.getObject(2));
        row.set("UNIDADES", units);
        row.set("CAJAS", rs.getBigDecimal(4) == null ? Amounts.ZERO : rs.getBigDecimal(4));
        row.set("IMPORTE", amount.subtract(percent(amount, rs.getBigDecimal(6) == null ? Amounts.ZERO : rs.getBigDecimal(6))));
        return true;
    }
}
