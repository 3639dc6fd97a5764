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
import lib.util.XMap;

/**
 * NOTAS_PDTES (customer): what the customer still owes on its pending POS notes (TICKETS of TIPO
 * 'N' with PENDIENTE), their TOTAL less what was ENTREGADO; one row, CLIENTE and PENDIENTE.
 */
public class NotesPending extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("PENDIENTE", Types.DECIMAL);
    }

    {
        setRowType(rowType);
    }

    private PreparedStatement notesQuery;
    private SQLRow result;

    @Override
    public void execute(XArray args) throws SQLException {
        // The customer (a window's call, BaseForm.addProcedure), or 'SELECT' and the key by name.
        Object customer = args.size() > 1 ? ((XMap) args.get(1)).get("CLIENTE") : args.get(0);
        result = createRow(rowType);
        result.set("CLIENTE", customer);
        result.set("PENDIENTE", pending((Integer) customer));
    }

    /** The amount pending on the customer's notes. */
    public BigDecimal pending(Integer customer) throws SQLException {
        if (notesQuery == null) notesQuery = prepare("SELECT TOTAL,ENTREGADO FROM TICKETS WHERE CLIENTE=? AND TIPO='N' AND PENDIENTE");
        notesQuery.setObject(1, customer);
        BigDecimal sum = BigDecimal.ZERO;
        try (ResultSet rs = notesQuery.executeQuery()) {
            while (rs.next()) sum = sum.add(rs.getBigDecimal("TOTAL")).subtract(rs.getBigDecimal("ENTREGADO"));
        }
        return sum;
    }

    @Override
    public SQLRow nextRow() {
        SQLRow row = result;
        result = null;
        return row;
    }

    @Override
    public void close() {
        closeQuietly(notesQuery);
        notesQuery = null;
    }
}
