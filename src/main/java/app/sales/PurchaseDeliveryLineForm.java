package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * FRM_COMALBLIN: edits the lines of the purchase delivery notes (COMALBLIN), keyed by PROVEEDOR,
 * FECHA, NUMERO and LINEA; a new line takes the next number of its note. Each line puts its units
 * into the stock of its warehouse (a change or a deletion undoes the stored line first) and keeps
 * its unit cost in the accounting currency (COSTEMC): the price less the line's discount and the
 * note's commercial, special and prompt payment discounts, divided by the note's exchange rate.
 * PurchaseNoteForm writes the lines of its notes through it, with checking off; with checking on,
 * the article and its serial must exist. A line received from an order line (PEDANYO, PEDSERIE, PEDNUMERO,
 * PEDLINEA) gives it back its units when deleted, and moves its served units by the difference when its
 * units change, through FRM_PEDIDOS_LIN's IUPDATE, as a sales note's line does; the order's totals follow.
 */
public class PurchaseDeliveryLineForm extends AbstractLineEditor {
    private AccountingPoster stock;
    private PreparedStatement articleQuery, serialQuery, labelInsert, noteQuery, totalUpdate, costQuery;
    private AccountBalanceUpdater pending;
    private LineEditor orderLines;
    private boolean checking = true;

    @Override
    public void defineTable() throws SQLException {
        setTable("COMALBLIN", "PROVEEDOR,FECHA,NUMERO,LINEA", true);
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }

    @Override
    public void insert() throws SQLException {
        check();
        cost();
        super.insert();
        move(getRow(), false);
        total(getRow(), false);
    }

    @Override
    public void update() throws SQLException {
        check();
        cost();
        super.update();
        move(getBufferRow(), true);
        move(getRow(), false);
        total(getBufferRow(), true);
        total(getRow(), false);
        serve(getRow(), zeroIfNull(getRow().getBigDecimal("UNIDADES")).subtract(zeroIfNull(getBufferRow().getBigDecimal("UNIDADES"))));
    }

    @Override
    public void delete() throws SQLException {
        super.delete();
        move(getBufferRow(), true);
        total(getBufferRow(), true);
        serve(getBufferRow(), zeroIfNull(getBufferRow().getBigDecimal("UNIDADES")).negate());
    }

    /** Adds the units to those served of the order line that the line was received from, if any. */
    private void serve(SQLRow line, BigDecimal units) throws SQLException {
        if (line.get("PEDLINEA") == null || units.signum() == 0) return;
        if (orderLines == null) {
            orderLines = new LineEditor();
            orderLines.attach(this);
        }
        orderLines.execute(XArray.valueOf("IUPDATE", "COMPEDLIN", line.get("PEDANYO"), line.get("PEDSERIE"), line.get("PEDNUMERO"), line.get("PEDLINEA"),
                line.get("ARTICULO"), units));
    }

    @Override
    protected void defineRowType(SQLRowType rowType) {
        super.defineRowType(rowType);
        rowType.add("TOTALBARAN", Types.DECIMAL);
    }

    /** Adds the line's amount to its note's total (a stored line's, undone, is taken off) and to the supplier's PDTFACT. */
    private void total(SQLRow line, boolean undo) throws SQLException {
        if (noteQuery == null) {
            noteQuery = prepare("SELECT TOTALBARAN,CAMBIO,FACFECHA FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
            totalUpdate = prepare("UPDATE COMALBARANES SET TOTALBARAN=? WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
            pending = new AccountBalanceUpdater();
            pending.attach(this);
        }
        Object[] key = {line.get("PROVEEDOR"), line.get("FECHA"), line.get("NUMERO")};
        for (int i = 0; i < key.length; i++) noteQuery.setObject(i + 1, key[i]);
        BigDecimal amount = AmountMath.applyDiscount(zeroIfNull(line.getBigDecimal("UNIDADES")), zeroIfNull(line.getBigDecimal("PRECIO")),
                zeroIfNull(line.getBigDecimal("DESCUENTO")));
        if (undo) amount = amount.negate();
        BigDecimal total;
        try (ResultSet rs = noteQuery.executeQuery()) {
            if (!rs.next()) return;
            total = rs.getBigDecimal("TOTALBARAN") == null ? amount : rs.getBigDecimal("TOTALBARAN").add(amount);
            if (rs.getObject("FACFECHA") == null) pending.updateBalance("P", (Integer) key[0], "PDTFACT", rs.getBigDecimal("CAMBIO"), amount);
        }
        totalUpdate.setObject(1, total);
        for (int i = 0; i < key.length; i++) totalUpdate.setObject(i + 2, key[i]);
        totalUpdate.executeUpdate();
        getParentRow().set("TOTALBARAN", total);
    }

    /** Sets the line's unit cost (COSTEMC) for the note's discounts and exchange rate, and stores it. */
    public void applyDiscounts(BigDecimal commercial, BigDecimal special, BigDecimal promptPayment, BigDecimal exchange) throws SQLException {
        setCost(commercial, special, promptPayment, exchange);
        super.update();
    }

    /** Sets the unit cost (COSTEMC) of a line written, typed or imported, for its note's discounts and exchange rate. */
    private void cost() throws SQLException {
        SQLRow line = getRow();
        if (costQuery == null) costQuery = prepare("SELECT DTOCOM,DTOESP,DTOPPAG,CAMBIO FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
        costQuery.setObject(1, line.get("PROVEEDOR"));
        costQuery.setObject(2, line.get("FECHA"));
        costQuery.setObject(3, line.get("NUMERO"));
        try (ResultSet rs = costQuery.executeQuery()) {
            if (rs.next()) setCost(rs.getBigDecimal("DTOCOM"), rs.getBigDecimal("DTOESP"), rs.getBigDecimal("DTOPPAG"), rs.getBigDecimal("CAMBIO"));
        }
    }

    /** The price less the line's discount and the note's, divided by the note's exchange rate. */
    private void setCost(BigDecimal commercial, BigDecimal special, BigDecimal promptPayment, BigDecimal exchange) {
        SQLRow line = getRow();
        BigDecimal[] discounts = {line.getBigDecimal("DESCUENTO"), commercial, special, promptPayment};
        for (int i = 0; i < discounts.length; i++) if (discounts[i] == null) discounts[i] = BigDecimal.ZERO;
        BigDecimal cost = AmountMath.applyDiscounts(zeroIfNull(line.getBigDecimal("PRECIO")), 6, discounts);
        if (exchange != null && exchange.signum() != 0) cost = cost.divide(exchange, 6, RoundingMode.HALF_UP);
        line.set("COSTEMC", cost);
    }

    /** Adds labels of the line's article and serial for its units to the labels to print (ARTICETIQ). */
    public void printLabels() throws SQLException {
        SQLRow line = getRow();
        BigDecimal units = line.getBigDecimal("UNIDADES");
        if (line.getString("ARTICULO") == null || units == null || units.signum() <= 0) return;
        if (labelInsert == null) labelInsert = prepareInsert("ARTICETIQ", "ALMACEN", "ARTICULO", "SERIE", "NUMERO", "INDEX", "CODIGO");
        labelInsert.setObject(1, line.get("ALMACEN"));
        labelInsert.setObject(2, line.get("ARTICULO"));
        labelInsert.setObject(3, line.get("ARTSERIE"));
        labelInsert.setObject(4, units.setScale(0, RoundingMode.UP).intValue());
        labelInsert.executeUpdate();
    }

    private void check() throws SQLException {
        SQLRow line = getRow();
        String article = line.getString("ARTICULO");
        if (!checking || article == null) return;
        if (articleQuery == null) {
            articleQuery = prepare("SELECT CODIGO FROM ARTICULOS WHERE CODIGO=?");
            serialQuery = prepare("SELECT SERIE FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");
        }
        articleQuery.setObject(1, article);
        try (ResultSet rs = articleQuery.executeQuery()) {
            if (!rs.next()) throw new SQLException("No se ha encontrado el artículo '" + article + "'.");
        }
        String serial = line.getString("ARTSERIE");
        if (serial == null) return;
        serialQuery.setObject(1, article);
        serialQuery.setObject(2, serial);
        try (ResultSet rs = serialQuery.executeQuery()) {
            if (!rs.next()) throw new SQLException("No existe la serie '" + serial + "' del artículo '" + article + "'.");
        }
    }

    private void move(SQLRow line, boolean undo) throws SQLException {
        if (stock == null) {
            stock = new AccountingPoster();
            stock.attach(this);
        }
        BigDecimal units = line.getBigDecimal("UNIDADES");
        Integer boxes = line.getInteger("CAJAS");
        if (undo) {
            units = units == null ? null : units.negate();
            boxes = boxes == null ? null : -boxes;
        }
        stock.addMovement("COMPRAS", line.getString("ARTICULO"), line.getString("ARTSERIE"), !undo, line.getInteger("ALMACEN"),
                line.getDate("FECHA"), units, boxes, false);
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void close() {
        super.close();
        closeQuietly(stock);
        closeQuietly(articleQuery);
        closeQuietly(serialQuery);
        closeQuietly(labelInsert);
        closeQuietly(noteQuery);
        closeQuietly(totalUpdate);
        closeQuietly(costQuery);
        closeQuietly(pending);
        closeQuietly(orderLines);
        orderLines = null;
        articleQuery = serialQuery = labelInsert = noteQuery = totalUpdate = costQuery = null;
        pending = null;
    }
}
