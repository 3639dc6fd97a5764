package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Server procedure FRM_PEDIDOS_LIN: edits the lines of the sales orders (VENPEDLIN), and of the
 * purchase orders (COMPEDLIN) when the form's answers name that table in their third place. The order
 * header editor (OrderLineManager) opens it on the line table of its header, VENPEDLIN or
 * COMPEDLIN, to delete, annul or remove the lines of an order. A line's key is ANYO, SERIE, NUMERO
 * and LINEA; a line inserted without LINEA takes the next number of its order.
 * <p>
 * The documents served from an order call {@code ("IUPDATE", table, year, series, number, line,
 * article, units[, served])}: the line takes the units as served, and is marked served when
 * nothing is left pending or the call says so; the order's totals and SERVIDO follow its lines.
 * A line that no longer exists, or that holds another article, is left as it is.
 * <p>
 * The order line form (OrderLineFormBase) calls {@code ("CLONAR", table, year, series, number, line,
 * company)} to copy a line as the order's next one, {@code ("TALLACOL", table, line, entries)} to
 * insert one line per [size, colour, units, price] entry, and {@code ("CANONES", table, from, to,
 * party)} to make again the canon lines of the party's orders dated in that range.
 */
public class LineEditor extends AbstractLineEditor implements DocumentLine {
    /** Lines are checked for their service: {@link #remove()} deletes only served lines. */
    private boolean serviceControl;
    /** The editor was opened to delete lines: {@link #remove()} deletes nothing otherwise. */
    private boolean delete;
    /** Makes the canon lines of an order ('CANONES'), for the table it was made for. */
    private LineEventListener canons;
    private String canonTable;
    /** The party and exchange rate of the order whose canon lines are made. */
    private Integer party;
    private BigDecimal exchange;
    /** Writes the lines of the delivery notes served from the order's lines (FRM_VENALBLIN, or FRM_COMALBLIN for a purchase order's). */
    private AbstractLineEditor deliveryLines;
    /** Writes the order's totals (FRM_PEDIDOS), moving its party's pending to serve. */
    private OrderLineManager headers;
    /** The credit left to a sales order's customer (RIESGODISP_GET), given back with the line. */
    private CreditLimitChecker riskChecker;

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
     * service control, the line is served; its order's totals and SERVIDO follow the lines left.
     */
    public void remove() throws SQLException {
        if (delete && (!serviceControl || getBufferRow().getBoolean("SERVIDO"))) {
            delete();
            updateTotals();
        }
    }

    /** Writes the buffer row over the stored line it was read from, as {@link #update()} does: the part of a split line that stays. */
    public void splitRow() throws SQLException {
        getRow().set(getBufferRow());
        update();
    }

    /** Inserts the buffer row as a new line (a line without LINEA takes the next number); its order's totals follow. */
    public void commitRow() throws SQLException {
        getRow().set(getBufferRow());
        insertRow();
        updateTotals();
    }

    @Override
    protected void defineRowType(SQLRowType rowType) {
        super.defineRowType(rowType);
        rowType.add("PEDSERVIDO", Types.BIT);
        rowType.add("TOTPEDIDO", Types.DECIMAL);
        rowType.add("TOTPENDIENTE", Types.DECIMAL);
        rowType.add("TOTSERVIDO", Types.DECIMAL);
        rowType.add("TOTANULADO", Types.DECIMAL);
        rowType.add("RIESGODISP", Types.DECIMAL);
        rowType.add("CANONES", Types.BIT);
    }

    @Override
    public void execute(XArray args) throws SQLException {
        if ("CLONAR".equals(args.get(0))) {
            cloneLine(args);
            return;
        }
        if ("TALLACOL".equals(args.get(0))) {
            insertSizeColors(args);
            return;
        }
        if ("CANONES".equals(args.get(0))) {
            rebuildCanons(args);
            return;
        }
        if (!"IUPDATE".equals(args.get(0))) {
            // The forms' context names the line table: a purchase order's lines add it to their answers.
            int contextIndex = "UPDATE".equals(args.get(0)) ? 3 : 2;
            Object context = args.size() > contextIndex ? args.get(contextIndex) : null;
            open(context instanceof XArray answers && answers.size() > 2 && answers.get(2) != null ? answers.getString(2) : "VENPEDLIN");
            super.execute(args);
            updateTotals();
            return;
        }
        open(args.getString(1));
        // An order line deleted since, or one of another article under its number (a deleted order's number is given again),
        // is not the line that the document was served from: no order is touched.
        if (!find(args.get(2), args.get(3), args.get(4), args.get(5)) || !java.util.Objects.equals(getRow().get("ARTICULO"), args.get(6))) return;
        SQLRow row = getRow();
        BigDecimal served = zeroIfNull(row.getBigDecimal("UNISERVIDO")).add(args.getBigDecimal(7));
        row.set("UNISERVIDO", served);
        row.set("SERVIDO", Boolean.TRUE.equals(args.size() > 8 ? args.get(8) : null)
                || nothingPending(zeroIfNull(row.getBigDecimal("UNIDADES")), served, zeroIfNull(row.getBigDecimal("UNIANULADO"))));
        update();
    }

    /**
     * Writes the line over the stored one; its order's totals and SERVIDO follow (the order is served once all its lines
     * are). Answered Sí to updating the uninvoiced delivery notes (the second place of the form's answers, or of the
     * options of VENPEDIDOS_TARIFACLI), a sales order line gives its price and discounts to the lines of those notes
     * served from it, through their own procedure (FRM_VENALBLIN), so that the notes' totals follow; a purchase order
     * line gives them to the lines of the uninvoiced purchase notes (no FACFECHA) received from it, through FRM_COMALBLIN.
     */
    @Override
    public void update() throws SQLException {
        // A line left with nothing pending (its units typed down to those served) is served; one that had nothing pending,
        // its units raised above those served and annulled, is pending again.
        SQLRow row = getRow(), stored = getBufferRow();
        if (nothingPending(zeroIfNull(row.getBigDecimal("UNIDADES")), zeroIfNull(row.getBigDecimal("UNISERVIDO")), zeroIfNull(row.getBigDecimal("UNIANULADO"))))
            row.set("SERVIDO", true);
        else if (!sameValue(row.get("UNIDADES"), stored.get("UNIDADES"))
                && nothingPending(zeroIfNull(stored.getBigDecimal("UNIDADES")), zeroIfNull(stored.getBigDecimal("UNISERVIDO")), zeroIfNull(stored.getBigDecimal("UNIANULADO"))))
            row.set("SERVIDO", false);
        super.update();
        if (getOption() instanceof XArray answers && answers.size() > 1 && Boolean.TRUE.equals(answers.get(1))) {
            boolean purchase = "COMPEDLIN".equals(getTableName());
            java.util.List<Object[]> served = new java.util.ArrayList<>();
            try (PreparedStatement ps = prepare(purchase ? "SELECT L.PROVEEDOR,L.FECHA,L.NUMERO,L.LINEA FROM COMALBLIN L,COMALBARANES B WHERE L.PEDANYO=?"
                    + " AND L.PEDSERIE=? AND L.PEDNUMERO=? AND L.PEDLINEA=? AND B.PROVEEDOR=L.PROVEEDOR AND B.FECHA=L.FECHA AND B.NUMERO=L.NUMERO AND B.FACFECHA IS NULL"
                    : "SELECT L.ANYO,L.SERIE,L.NUMERO,L.LINEA FROM VENALBLIN L,VENALBARANES B WHERE L.PEDANYO=? AND L.PEDSERIE=?"
                    + " AND L.PEDNUMERO=? AND L.PEDLINEA=? AND B.ANYO=L.ANYO AND B.SERIE=L.SERIE AND B.NUMERO=L.NUMERO AND B.FACANYO IS NULL")) {
                String[] key = splitList(getKeyString());
                for (int i = 0; i < key.length; i++) ps.setObject(i + 1, getRow().get(key[i]));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) served.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4) });
                }
            }
            String procedure = purchase ? "FRM_COMALBLIN" : "FRM_VENALBLIN";
            if (deliveryLines == null || !procedure.endsWith(deliveryLines.getTableName())) {
                closeQuietly(deliveryLines);
                deliveryLines = (AbstractLineEditor) lookup(procedure);
            }
            deliveryLines.defineTable();
            for (Object[] key : served) {
                deliveryLines.find(key);
                for (String column : new String[] { "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3" }) deliveryLines.getRow().set(column, getRow().get(column));
                deliveryLines.update();
            }
        }
        updateTotals();
    }

    /** Inserts a copy of the line (the company is the client's; the line table holds none) as its order's next line, and returns it. */
    private void cloneLine(XArray args) throws SQLException {
        open(args.getString(1));
        if (!find(args.get(2), args.get(3), args.get(4), args.get(5)))
            throw new SQLException("No existe la l\u00ednea " + args.get(5) + " del pedido " + args.get(4) + ".");
        getRow().setNull("LINEA");
        insert();
        updateTotals();
        setModified(true);
    }

    /**
     * Inserts, after the lines of its order, one line with the values of the given line for each
     * [size, colour, units, price] entry: its article series (ARTSERIE) is the size and colour as
     * the series of an article name them; without a price the line's stays. Returns the last line.
     */
    private void insertSizeColors(XArray args) throws SQLException {
        open(args.getString(1));
        for (Object item : args.getArray(3)) {
            XArray entry = (XArray) item;
            clear();
            getRow().set((XMap) args.get(2));
            getRow().setNull("LINEA");
            getRow().set("ARTSERIE", ArticlePriceLookup.combineKey(entry.getString(0), entry.getString(1)));
            getRow().set("UNIDADES", entry.get(2));
            if (entry.get(3) != null) getRow().set("PRECIO", entry.get(3));
            insert();
        }
        updateTotals();
        setModified(true);
    }

    /**
     * Makes again, as BudgetLine does for a quote, the canon lines of the orders of the customer
     * (the supplier on purchase orders) dated (FPEDIDO) from one date to the other, and writes
     * their totals.
     */
    private void rebuildCanons(XArray args) throws SQLException {
        setModified(false);
        open(args.getString(1));
        String table = getTableName();
        java.util.List<Object[]> orders = new java.util.ArrayList<>();
        try (PreparedStatement ps = prepare("SELECT ANYO,SERIE,NUMERO,CAMBIO FROM " + table.replace("LIN", "IDOS")
                + " WHERE FPEDIDO>=? AND FPEDIDO<=? AND " + ("COMPEDLIN".equals(table) ? "PROVEEDOR" : "CLIENTE") + "=?")) {
            for (int i = 1; i <= 3; i++) ps.setObject(i, args.get(i + 1));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) orders.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getBigDecimal(4) });
            }
        }
        if (!table.equals(canonTable)) {
            closeQuietly(canons);
            canons = new LineEventListener();
            canons.attach(this);
            canonTable = table;
        }
        party = args.getInteger(4);
        for (Object[] order : orders) {
            getRow().set("ANYO", order[0]);
            getRow().set("SERIE", order[1]);
            getRow().set("NUMERO", order[2]);
            exchange = (BigDecimal) order[3];
            canons.rebuildCanons(this);
            updateTotals();
        }
    }

    @Override
    public String getContactType() {
        return "COMPEDLIN".equals(getTableName()) ? "P" : "C";
    }

    @Override
    public Integer getContactCode() {
        return party;
    }

    @Override
    public String getCountry() throws SQLException {
        return canons.getContactCountry(this);
    }

    @Override
    public BigDecimal getZeroDecimal() {
        return exchange;
    }

    @Override
    public void close() {
        super.close();
        closeQuietly(canons);
        canons = null;
        canonTable = null;
        closeQuietly(deliveryLines);
        deliveryLines = null;
        closeQuietly(headers);
        headers = null;
        closeQuietly(riskChecker);
        riskChecker = null;
    }

    /**
     * Writes on the line's order (VENPEDIDOS for VENPEDLIN) the amounts of its lines, ordered,
     * pending, served and annulled, and whether every line is served, through the order's editor
     * (its party's PDTSERV follows TOTPENDIENTE), and gives them back with the
     * line, with whether the order has canon lines and, on a sales order, the credit left to its customer (RIESGODISP).
     */
    void updateTotals() throws SQLException {
        String lines = getTableName(), header = lines.replace("LIN", "IDOS");
        BigDecimal ordered = Amounts.ZERO, pending = Amounts.ZERO, served = Amounts.ZERO, annulled = Amounts.ZERO;
        boolean allServed = true, canons = false;
        Object[] key = { getRow().get("ANYO"), getRow().get("SERIE"), getRow().get("NUMERO") };
        try (PreparedStatement ps = prepare("SELECT UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,SERVIDO,CANON FROM " + lines
                + " WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            for (int i = 0; i < key.length; i++) ps.setObject(i + 1, key[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal units = zeroIfNull(rs.getBigDecimal(1)), unitsServed = zeroIfNull(rs.getBigDecimal(2)),
                            unitsAnnulled = zeroIfNull(rs.getBigDecimal(3)), price = zeroIfNull(rs.getBigDecimal(4)),
                            discount = zeroIfNull(rs.getBigDecimal(5));
                    ordered = ordered.add(AmountMath.applyDiscount(units, price, discount));
                    pending = pending.add(AmountMath.applyDiscount(pendingUnits(units, unitsServed, unitsAnnulled), price, discount));
                    served = served.add(AmountMath.applyDiscount(unitsServed, price, discount));
                    annulled = annulled.add(AmountMath.applyDiscount(unitsAnnulled, price, discount));
                    allServed &= rs.getBoolean(6);
                    canons |= rs.getObject(7) != null;
                }
            }
        }
        // Through the order's own editor, whose update moves its party's PDTSERV by the change of TOTPENDIENTE.
        if (headers == null) (headers = new OrderLineManager()).attach(this);
        headers.loadHeaders(header);
        if (headers.find(key)) {
            Object[] values = { ordered, pending, served, annulled, allServed };
            String[] columns = { "TOTPEDIDO", "TOTPENDIENTE", "TOTSERVIDO", "TOTANULADO", "SERVIDO" };
            for (int i = 0; i < values.length; i++) headers.setValue(columns[i], values[i]);
            headers.update();
            // The sales order window shows its customer's credit left; a purchase order's has no place for the supplier's.
            if ("C".equals(getContactType())) {
                if (riskChecker == null) (riskChecker = new CreditLimitChecker()).attach(this);
                getParentRow().set("RIESGODISP", riskChecker.computeAvailableCredit("C", headers.getRow().getInteger("CLIENTE")));
            }
        }
        SQLRow result = getParentRow();
        result.set("PEDSERVIDO", allServed);
        result.set("TOTPEDIDO", ordered);
        result.set("TOTPENDIENTE", pending);
        result.set("TOTSERVIDO", served);
        result.set("TOTANULADO", annulled);
        result.set("CANONES", canons);
    }

    /** The warehouse that the purchases enter (PARCOMPRAS.ALMACEN). */
    Object purchaseWarehouse() throws SQLException {
        try (PreparedStatement ps = prepare("SELECT ALMACEN FROM PARCOMPRAS WHERE CODIGO=1"); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? Amounts.ZERO : value;
    }

    /** The units of a line still to serve: ordered, less served and annulled. */
    public static BigDecimal pendingUnits(BigDecimal units, BigDecimal served, BigDecimal annulled) {
        return units.subtract(served.add(annulled));
    }

    /** Whether nothing of the line is left to serve: its pending units are none or of the other sign than its units (a return line is served once its negative units are). */
    static boolean nothingPending(BigDecimal units, BigDecimal served, BigDecimal annulled) {
        return pendingUnits(units, served, annulled).signum() * units.signum() <= 0;
    }
}
