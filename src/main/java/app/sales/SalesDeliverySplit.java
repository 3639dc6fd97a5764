package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * VENALBARANES_FRACCIONAR (year, series, number, customer, new, year 2, series 2, number 2, date,
 * lines): moves part of the lines of a sales delivery note to another one, as
 * PRESUPUESTOS_FRACCIONAR (BudgetSplitter) does with quotes. With new, the other note is a copy of
 * the header, of the date, not invoiced and numbered in year 2 and series 2. Each line is (line,
 * article, units, boxes, units moved, boxes moved): the original keeps the rest, or goes when
 * nothing is left, and the other note gets a line with what is moved. The lines are written
 * through FRM_VENALBLIN (QuoteLine), which keeps the stock and the totals.
 */
public class SalesDeliverySplit extends Procedure {
    private DeliveryNoteEditor header;
    private QuoteLine lines;

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator<Object> it = args.iterator();
        Integer year = (Integer) it.next();
        String series = (String) it.next();
        Integer number = (Integer) it.next();
        Object customer = it.next();
        boolean create = (Boolean) it.next();
        Integer year2 = (Integer) it.next();
        String series2 = (String) it.next();
        Integer number2 = (Integer) it.next();
        XDate date = XDate.get(it.next());
        XArray moved = (XArray) it.next();
        if (header == null) {
            header = new DeliveryNoteEditor();
            header.attach(this);
            lines = new QuoteLine();
            lines.attach(this);
        }
        header.defineTable();
        if (!header.find(year, series, number) || !sameValue(header.getRow().get("CLIENTE"), customer))
            throw new SQLException("El albarán ha sido modificado.");
        if (create) {
            SQLRow row = header.getRow();
            row.set("ANYO", year2);
            row.set("SERIE", series2);
            row.setNull("NUMERO");
            row.set("FECHA", date);
            row.set("TOTALBARAN", BigDecimal.ZERO);
            for (String column : new String[] {"FACANYO", "FACSERIE", "FACNUMERO"}) row.setNull(column);
            header.insert();
            number2 = row.getInteger("NUMERO");
        } else if (year.equals(year2) && series.equals(series2) && number.equals(number2)) {
            throw new SQLException("El albarán a fraccionar coincide con el albarán destino de la fracción.");
        }
        lines.defineTable();
        for (Object item : moved) split(year, series, number, year2, series2, number2, date, (XArray) item);
    }

    private void split(Integer year, String series, Integer number, Integer year2, String series2, Integer number2, XDate date, XArray item) throws SQLException {
        BigDecimal units = (BigDecimal) item.get(2);
        int boxes = (Integer) item.get(3);
        BigDecimal units2 = (BigDecimal) item.get(4);
        int boxes2 = (Integer) item.get(5);
        if (units.subtract(units2).signum() < 0) throw new SQLException("La fracción no puede superar a las unidades.");
        if (boxes - boxes2 < 0) throw new SQLException("La fracción no puede superar a las cajas.");
        try (PreparedStatement ps = prepare("SELECT EXCLUSIVE * FROM VENALBLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?")) {
            ps.setObject(1, year);
            ps.setObject(2, series);
            ps.setObject(3, number);
            ps.setObject(4, item.get(0));
            ResultSet rs = ps.executeQuery();
            if (!rs.next() || !sameValue(rs.getString("ARTICULO"), item.get(1)) || !sameValue(rs.getBigDecimal("UNIDADES"), units))
                throw new SQLException("El albarán ha sido modificado.");
            lines.getBufferRow().set(rs);
            if (units.compareTo(units2) == 0 && boxes == boxes2) {
                lines.delete();
            } else {
                lines.getRow().set(rs);
                lines.getRow().set("UNIDADES", units.subtract(units2));
                lines.getRow().set("CAJAS", boxes - boxes2);
                lines.update();
            }
            SQLRow row = lines.getRow();
            row.set(rs);
            row.set("ANYO", year2);
            row.set("SERIE", series2);
            row.set("NUMERO", number2);
            row.setNull("LINEA");
            row.set("FECHA", date);
            row.set("UNIDADES", units2);
            row.set("CAJAS", boxes2);
            lines.insert();
        }
    }

    @Override
    public void close() {
        closeQuietly(header);
        closeQuietly(lines);
    }
}
