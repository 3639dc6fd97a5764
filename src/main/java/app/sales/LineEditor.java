package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Server procedure FRM_PEDIDOS_LIN: edits the lines of the sales orders (VENPEDLIN). The order
 * header editor (OrderLineManager) opens it on the line table of its header, VENPEDLIN or
 * COMPEDLIN, to delete, annul or remove the lines of an order. A line's key is ANYO, SERIE, NUMERO
 * and LINEA; a line inserted without LINEA takes the next number of its order.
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

    /** The units of a line still to serve: ordered, less served and annulled. */
    public static BigDecimal pendingUnits(BigDecimal units, BigDecimal served, BigDecimal annulled) {
        return units.subtract(served.add(annulled));
    }
}
