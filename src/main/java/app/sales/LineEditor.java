package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

import bd4.jdbc.SQLRow;

import lib.util.XArray;

/**
 * Server procedure FRM_PEDIDOS_LIN: edits the lines of the sales orders (VENPEDLIN). The order
 * header editor (OrderLineManager) opens it on the line table of its header, VENPEDLIN or
 * COMPEDLIN, to delete, annul or remove the lines of an order. A line's key is ANYO, SERIE, NUMERO
 * and LINEA; a line inserted without LINEA takes the next number of its order.
 * <p>
 * The documents served from an order call {@code ("IUPDATE", table, year, series, number, line,
 * article, units[, served])}: the line takes the units as served, and is marked served when
 * nothing is left pending or the call says so.
 */
public class LineEditor extends AbstractLineEditor {
    /** Lines are checked for their service: {@link #remove()} deletes only served lines. */
    private boolean serviceControl;
    /** The editor was opened to delete lines: {@link #remove()} deletes nothing otherwise. */
    private boolean delete;

    @Override
    public void defineTable() {
        open("VENPEDLIN");
    }

    /** Edits the lines of the order line table, every line alike. */
    public void open(String table) {
        setTable(table, "ANYO,SERIE,NUMERO,LINEA", true);
        serviceControl = false;
    }

    /** Edits the lines of the order line table, telling served lines from pending ones. */
    public void openWithServiceControl(String table) {
        open(table);
        serviceControl = true;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Deletes the line of the buffer row when the editor was opened to delete lines and, under
     * service control, the line is served.
     */
    public void remove() throws SQLException {
        if (delete && (!serviceControl || getBufferRow().getBoolean("SERVIDO"))) delete();
    }

    /** Writes the buffer row over the stored line it was read from: the part of a split line that stays. */
    public void splitRow() throws SQLException {
        getRow().set(getBufferRow());
        updateRow();
    }

    /** Inserts the buffer row as a new line (a line without LINEA takes the next number). */
    public void commitRow() throws SQLException {
        getRow().set(getBufferRow());
        insertRow();
    }

    @Override
    public void execute(XArray args) throws SQLException {
        if (!"IUPDATE".equals(args.get(0))) {
            super.execute(args);
            return;
        }
        open(args.getString(1));
        if (!find(args.get(2), args.get(3), args.get(4), args.get(5)))
            throw new SQLException("No existe la l\u00ednea " + args.get(5) + " del pedido " + args.get(4) + ".");
        SQLRow row = getRow();
        BigDecimal served = row.getBigDecimal("UNISERVIDO").add(args.getBigDecimal(7));
        row.set("UNISERVIDO", served);
        row.set("SERVIDO", Boolean.TRUE.equals(args.size() > 8 ? args.get(8) : null)
                || pendingUnits(row.getBigDecimal("UNIDADES"), served, row.getBigDecimal("UNIANULADO")).signum() <= 0);
        update();
    }

    /** The units of a line still to serve: ordered, less served and annulled. */
    public static BigDecimal pendingUnits(BigDecimal units, BigDecimal served, BigDecimal annulled) {
        return units.subtract(served.add(annulled));
    }
}
