package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * NOTAS_COBRAR (customer, POS, register, date, time, seller, amount, card terminal, holder,
 * authorization, debug, time zone), as PendingNotesPaymentForm calls it: pays the amount handed
 * over on the customer's pending notes (TICKETS of TIPO 'N'), oldest first, each part as a payment
 * on account at the till (TPV_ACTNOTA, DepositNoteWriter): a deposit ticket of that till, date and
 * time, in cash or by the card given, which the till's count reads. Returns one row (TICKET) for
 * each deposit ticket written. The amount may not exceed what is pending.
 */
public class NotesCollect extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("TICKET", Types.INTEGER);
    }

    {
        setRowType(rowType);
    }

    private PreparedStatement notesQuery;
    private DepositNoteWriter depositWriter;
    private final ArrayDeque<SQLRow> paid = new ArrayDeque<>();

    @Override
    public void execute(XArray args) throws SQLException {
        paid.clear();
        BigDecimal amount = (BigDecimal) args.get(6);
        if (amount == null || amount.signum() <= 0) throw new SQLException("El importe entregado debe ser mayor que 0.");
        if (notesQuery == null) {
            notesQuery = prepare("SELECT EXCLUSIVE CODIGO,ALMACEN,CAJA,NUMERO,TOTAL,ENTREGADO FROM TICKETS WHERE CLIENTE=? AND TIPO='N' AND PENDIENTE ORDER BY CODIGO");
            (depositWriter = new DepositNoteWriter()).attach(this);
        }
        notesQuery.setObject(1, args.get(0));
        try (ResultSet rs = notesQuery.executeQuery()) {
            while (amount.signum() > 0 && rs.next()) {
                BigDecimal due = rs.getBigDecimal("TOTAL").subtract(rs.getBigDecimal("ENTREGADO"));
                BigDecimal pay = amount.min(due);
                amount = amount.subtract(pay);
                // The values of TPV_ACTNOTA in the order DeliveryPaymentDialog gives them.
                depositWriter.execute(XArray.valueOf(args.get(1), args.get(2), args.get(3), args.get(4), args.get(5), args.get(0),
                        rs.getObject("CODIGO"), rs.getObject("ALMACEN"), rs.getObject("CAJA"), rs.getObject("NUMERO"), due, pay,
                        args.get(7), args.get(8), args.get(9), args.get(10), args.get(11)));
                SQLRow row = createRow(rowType);
                row.set("TICKET", depositWriter.nextRow().get("TICKET"));
                paid.add(row);
            }
        }
        if (amount.signum() > 0) throw new SQLException("El importe entregado supera el pendiente de las notas.");
    }

    @Override
    public SQLRow nextRow() {
        return paid.poll();
    }

    @Override
    public void close() {
        closeQuietly(notesQuery);
        closeQuietly(depositWriter);
        notesQuery = null;
        depositWriter = null;
    }
}
