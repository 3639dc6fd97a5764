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
 * over on the customer's pending notes (TICKETS of TIPO 'N'), oldest first, adding to each note's
 * ENTREGADO and clearing PENDIENTE of the notes paid in full. Returns one row (TICKET) for each
 * note that took part of the payment. The amount may not exceed what is pending.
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
    private PreparedStatement payStatement;
    private final ArrayDeque<SQLRow> paid = new ArrayDeque<>();

    @Override
    public void execute(XArray args) throws SQLException {
        paid.clear();
        BigDecimal amount = (BigDecimal) args.get(6);
        if (amount == null || amount.signum() <= 0) throw new SQLException("El importe entregado debe ser mayor que 0.");
        if (notesQuery == null) {
            notesQuery = prepare("SELECT EXCLUSIVE CODIGO,TOTAL,ENTREGADO FROM TICKETS WHERE CLIENTE=? AND TIPO='N' AND PENDIENTE ORDER BY CODIGO");
            payStatement = prepare("UPDATE TICKETS SET ENTREGADO=ENTREGADO+?,PENDIENTE=? WHERE CODIGO=?");
        }
        notesQuery.setObject(1, args.get(0));
        try (ResultSet rs = notesQuery.executeQuery()) {
            while (amount.signum() > 0 && rs.next()) {
                BigDecimal due = rs.getBigDecimal("TOTAL").subtract(rs.getBigDecimal("ENTREGADO"));
                BigDecimal pay = amount.min(due);
                amount = amount.subtract(pay);
                payStatement.setObject(1, pay);
                payStatement.setObject(2, pay.compareTo(due) < 0);
                payStatement.setObject(3, rs.getObject("CODIGO"));
                payStatement.executeUpdate();
                SQLRow row = createRow(rowType);
                row.set("TICKET", rs.getObject("CODIGO"));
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
        closeQuietly(payStatement);
        notesQuery = payStatement = null;
    }
}
