package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * STOCK_CERO (warehouse, date): leaves the stock of every article of the warehouse at zero with a
 * stock adjustment of that date (AJUSTES and its lines, AJUSLIN), first the serials (ARTSERALM),
 * then what is left of each article (ARTICALM). STOCK_IMPORTAR (StockImport) adjusts to counted
 * units through {@link #adjust}.
 */
public class StockZero extends Procedure {
    private AdjustmentForm header;
    private AdjustmentLines lines;

    @Override
    public void execute(XArray args) throws SQLException {
        Integer warehouse = (Integer) args.get(0);
        XDate date = XDate.get(args.get(1));
        for (Object[] stock : read("SELECT ARTICULO,SERIE,STOCKUNI,STOCKCAJ FROM ARTSERALM WHERE ALMACEN=? AND STOCKUNI<>0", warehouse))
            adjust(warehouse, date, (String) stock[0], (String) stock[1], ((BigDecimal) stock[2]).negate(), negate(stock[3]));
        for (Object[] stock : read("SELECT ARTICULO,ARTICULO,STOCKUNI,STOCKCAJ FROM ARTICALM WHERE ALMACEN=? AND STOCKUNI<>0", warehouse))
            adjust(warehouse, date, (String) stock[0], null, ((BigDecimal) stock[2]).negate(), negate(stock[3]));
    }

    private static Integer negate(Object boxes) {
        return boxes == null ? 0 : -((Integer) boxes);
    }

    private List<Object[]> read(String sql, Object warehouse) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql)) {
            ps.setObject(1, warehouse);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) rows.add(new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4)});
        }
        return rows;
    }

    /** Adds a line of the units and boxes to the warehouse's adjustment of the date, creating it. */
    public void adjust(Integer warehouse, XDate date, String article, String serial, BigDecimal units, Integer boxes) throws SQLException {
        if (header == null) {
            header = new AdjustmentForm();
            header.attach(this);
            header.defineTable();
            lines = new AdjustmentLines();
            lines.attach(this);
            lines.defineTable();
        }
        if (!header.find(warehouse, date)) {
            header.clear();
            header.setValue("ALMACEN", warehouse);
            header.setValue("FECHA", date);
            header.insert();
        }
        lines.prepareAdjuster();
        lines.clear();
        lines.setValue("ALMACEN", warehouse);
        lines.setValue("FECHA", date);
        lines.setValue("ARTICULO", article);
        lines.setValue("ARTSERIE", serial);
        lines.setValue("UNIDADES", units);
        lines.setValue("CAJAS", boxes);
        lines.insert();
    }

    @Override
    public void close() {
        closeQuietly(header);
        closeQuietly(lines);
    }
}
