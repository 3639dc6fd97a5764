package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Server procedure ALMACEN_REGISTRAR: registers the stock movements of the documents. A movement
 * adds its units and boxes to the stock of the article in the warehouse (ARTICALM) and, when it
 * has a serial, to the stock of that serial (ARTSERALM); the rows are created when missing. Sales
 * ("VENTAS") and exits ("...SAL") take the units out, the other movements put them in. Each
 * movement is written at once, so nothing waits for {@link #flush()} or is dropped by
 * {@link #loadHeader()}.
 */
public class AccountingPoster extends Procedure {
    private PreparedStatement updateArticle;
    private PreparedStatement insertArticle;
    private PreparedStatement updateSerial;
    private PreparedStatement insertSerial;

    /** ALMACEN_REGISTRAR(type, article, serial, warehouse, date, units, boxes): registers one movement now. */
    @Override
    public void execute(XArray args) throws SQLException {
        int i = 0;
        addMovement((String) args.get(i++), (String) args.get(i++), (String) args.get(i++), true, (Integer) args.get(i++),
                XDate.get(args.get(i++)), (BigDecimal) args.get(i++), (Integer) args.get(i++), false);
    }

    /** Starts a new batch of movements (the movements before it are already written). */
    public void loadHeader() {
    }

    /**
     * Registers a movement of units (and boxes) of the article, and of its serial when given, in
     * the warehouse. The line flag, the date and the last flag (set by the callers on the exits of
     * the current row) are part of the movement but do not change the stock.
     */
    public void addMovement(String type, String article, String serial, boolean line, Integer warehouse, XDate date,
            BigDecimal units, Integer boxes, boolean exitFlag) throws SQLException {
        if (article == null || warehouse == null) return;
        boolean out = "VENTAS".equals(type) || type.endsWith("SAL");
        BigDecimal u = units == null ? BigDecimal.ZERO : out ? units.negate() : units;
        int b = boxes == null ? 0 : out ? -boxes : boxes;
        post(article, serial, warehouse, u, b);
    }

    /** Ends a batch of movements: they are already written. */
    public void flush() throws SQLException {
    }

    private void post(String article, String serial, Integer warehouse, BigDecimal units, int boxes) throws SQLException {
        if (updateArticle == null) {
            updateArticle = prepare("UPDATE ARTICALM SET STOCKUNI=STOCKUNI+?,STOCKCAJ=STOCKCAJ+? WHERE ARTICULO=? AND ALMACEN=?");
            insertArticle = prepare("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES (?,?,?,?)");
        }
        if (write(updateArticle, units, boxes, article, warehouse) == 0) write(insertArticle, article, warehouse, units, boxes);
        if (serial == null) return;
        if (updateSerial == null) {
            // CEROUNI tells the serials left without units from those with stock (the expiries, the serials of a transfer).
            updateSerial = prepare("UPDATE ARTSERALM SET STOCKUNI=STOCKUNI+?,STOCKCAJ=STOCKCAJ+?,CEROUNI=(STOCKUNI+?=0) WHERE ARTICULO=? AND SERIE=? AND ALMACEN=?");
            insertSerial = prepare("INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES (?,?,?,?,?,?)");
        }
        if (write(updateSerial, units, boxes, units, article, serial, warehouse) == 0)
            write(insertSerial, article, serial, warehouse, units, boxes, units.signum() == 0);
    }

    private static int write(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        return ps.executeUpdate();
    }

    @Override
    public void close() {
        closeQuietly(updateArticle);
        closeQuietly(insertArticle);
        closeQuietly(updateSerial);
        closeQuietly(insertSerial);
        updateArticle = insertArticle = updateSerial = insertSerial = null;
    }
}
