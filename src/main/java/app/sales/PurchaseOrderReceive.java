package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * COMPEDIDOS_RECIBIR (year, series, number, date, delivery note number[, warehouse]): receives what
 * is pending of a purchase order as a purchase delivery note of its supplier (COMALBARANES, with
 * the order's terms): one line (COMALBLIN, through FRM_COMALBLIN, which puts the units into the
 * stock of the warehouse given, or else of the order line's) for each order line with units pending (ordered, less served and annulled) of
 * its own sign (LineEditor.nothingPending: a return line's negative units are a negative line), linked to it
 * (PEDANYO, PEDSERIE, PEDNUMERO, PEDLINEA); the order lines and the order are left served, and the
 * order's totals follow its lines (LineEditor.updateTotals): nothing is left pending. An order with no line pending of its
 * sign is refused, storing nothing.
 * Returns the note's PROVEEDOR, FECHA and NUMERO.
 */
public class PurchaseOrderReceive extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("NUMERO", Types.CHAR);
    }

    {
        setRowType(rowType);
    }

    private AbstractLineEditor notes;
    private PurchaseDeliveryLineForm noteLines;
    private LineEditor orderLines;
    private SQLRow result;

    @Override
    public void execute(XArray args) throws SQLException {
        Object year = args.get(0), series = args.get(1), number = args.get(2);
        XDate date = XDate.get(args.get(3));
        if (notes == null) {
            notes = new AbstractLineEditor();
            notes.attach(this);
            noteLines = new PurchaseDeliveryLineForm();
            noteLines.attach(this);
            orderLines = new LineEditor();
            orderLines.attach(this);
        }
        notes.setTable("COMALBARANES", "PROVEEDOR,FECHA,NUMERO");
        notes.clear();
        SQLRow note = notes.getRow();
        try (PreparedStatement ps = prepare("SELECT EXCLUSIVE PROVEEDOR,CAMBIO,FORMAPAGO,TPORTES,DTOCOM,DTOESP,DTOPPAG FROM COMPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            ps.setObject(1, year);
            ps.setObject(2, series);
            ps.setObject(3, number);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException("No existe el pedido " + year + "." + series + "." + number + ".");
            note.set(rs);
        }
        try (PreparedStatement ps = prepare("SELECT LINEA FROM COMPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND NOT SERVIDO AND (UNIDADES-UNISERVIDO-UNIANULADO)*UNIDADES>0")) {
            ps.setObject(1, year);
            ps.setObject(2, series);
            ps.setObject(3, number);
            if (!ps.executeQuery().next()) throw new SQLException("No hay líneas pendientes en el pedido");
        }
        note.set("FECHA", date);
        note.set("NUMERO", args.get(4));
        note.set("TOTALBARAN", BigDecimal.ZERO);
        notes.insert();
        noteLines.defineTable();
        noteLines.setChecking(false);
        try (PreparedStatement lines = prepare("SELECT EXCLUSIVE * FROM COMPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND NOT SERVIDO");
             PreparedStatement served = prepare("UPDATE COMPEDLIN SET UNISERVIDO=UNISERVIDO+?,SERVIDO=TRUE WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?")) {
            lines.setObject(1, year);
            lines.setObject(2, series);
            lines.setObject(3, number);
            ResultSet rs = lines.executeQuery();
            while (rs.next()) {
                BigDecimal units = rs.getBigDecimal("UNIDADES"), unitsServed = rs.getBigDecimal("UNISERVIDO"), unitsAnnulled = rs.getBigDecimal("UNIANULADO");
                BigDecimal pending = LineEditor.nothingPending(units, unitsServed, unitsAnnulled) ? BigDecimal.ZERO : LineEditor.pendingUnits(units, unitsServed, unitsAnnulled);
                if (pending.signum() != 0) {
                    noteLines.clear();
                    SQLRow line = noteLines.getRow();
                    for (String column : new String[] {"ARTICULO", "NOMBRE", "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "TIPOIVA", "NETO"})
                        line.set(column, rs, column);
                    for (String column : new String[] {"PROVEEDOR", "FECHA", "NUMERO"}) line.set(column, note.get(column));
                    line.set("UNIDADES", pending);
                    line.set("ALMACEN", args.size() > 5 && args.get(5) != null ? args.get(5) : rs.getObject("ALMACEN"));
                    line.set("PEDANYO", year);
                    line.set("PEDSERIE", series);
                    line.set("PEDNUMERO", number);
                    line.set("PEDLINEA", rs.getObject("LINEA"));
                    noteLines.insert();
                }
                served.setObject(1, pending);
                served.setObject(2, year);
                served.setObject(3, series);
                served.setObject(4, number);
                served.setObject(5, rs.getObject("LINEA"));
                served.executeUpdate();
            }
        }
        orderLines.open("COMPEDLIN");
        orderLines.getRow().set("ANYO", year);
        orderLines.getRow().set("SERIE", series);
        orderLines.getRow().set("NUMERO", number);
        orderLines.updateTotals();
        try (PreparedStatement ps = prepare("UPDATE COMPEDIDOS SET SERVIDO=TRUE WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            ps.setObject(1, year);
            ps.setObject(2, series);
            ps.setObject(3, number);
            ps.executeUpdate();
        }
        result = createRow(rowType);
        for (String column : new String[] {"PROVEEDOR", "FECHA", "NUMERO"}) result.set(column, note.get(column));
    }

    @Override
    public SQLRow nextRow() {
        SQLRow row = result;
        result = null;
        return row;
    }

    @Override
    public void close() {
        closeQuietly(notes);
        closeQuietly(noteLines);
        closeQuietly(orderLines);
    }
}
