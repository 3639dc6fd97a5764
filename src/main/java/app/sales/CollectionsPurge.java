package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The collection clean-up (DEPURAR_COBROS), called with a year and whether remittances go too:
 * deletes the paid collections (COBROS in situation '2') due up to the end of that year and, with
 * remittances, their place in them (COBROSREM) and the remittances of those years left with no
 * effects; without, the collections that stand in a remittance stay. Each row returned is a message
 * of what it did.
 */
public class CollectionsPurge extends Procedure {
    private static final SQLRowType MESSAGE = new SQLRowType();
    static {
	MESSAGE.add("MENSAJE", Types.CHAR);
    }

    private final ArrayDeque<String> messages = new ArrayDeque<>();

    public CollectionsPurge() {
	setRowType(MESSAGE);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	XDate limit = new XDate(((Integer) args.get(0) + 1) * 10000 + 101);
	boolean remittances = Boolean.TRUE.equals(args.get(1));
	messages.clear();
	transaction(true);
	int count = 0;
	try (PreparedStatement select = prepare("SELECT EXCLUSIVE CODIGO FROM COBROS WHERE SITUACION='2' AND FECHAVEN<?");
	     PreparedStatement remitted = prepare("SELECT REMESA FROM COBROSREM WHERE COBRO=?");
	     PreparedStatement unlink = prepare("DELETE FROM COBROSREM WHERE COBRO=?");
	     PreparedStatement delete = prepare("DELETE FROM COBROS WHERE CODIGO=?")) {
	    select.setObject(1, limit);
	    ResultSet rs = select.executeQuery();
	    while (rs.next()) {
		if (remittances) {
		    unlink.setObject(1, rs.getObject(1));
		    unlink.executeUpdate();
		} else {
		    remitted.setObject(1, rs.getObject(1));
		    if (remitted.executeQuery().next()) continue;
		}
		delete.setObject(1, rs.getObject(1));
		delete.executeUpdate();
		count++;
	    }
	}
	messages.add("Cobros depurados: " + count);
	if (remittances) {
	    List<Object> empty = new ArrayList<>();
	    try (PreparedStatement select = prepare("SELECT EXCLUSIVE CODIGO FROM REMESAS WHERE FECHA<?");
		 PreparedStatement effects = prepare("SELECT COBRO FROM COBROSREM WHERE REMESA=?")) {
		select.setObject(1, limit);
		ResultSet rs = select.executeQuery();
		while (rs.next()) {
		    effects.setObject(1, rs.getObject(1));
		    if (!effects.executeQuery().next()) empty.add(rs.getObject(1));
		}
	    }
	    try (PreparedStatement delete = prepare("DELETE FROM REMESAS WHERE CODIGO=?")) {
		for (Object remittance : empty) {
		    delete.setObject(1, remittance);
		    delete.executeUpdate();
		}
	    }
	    messages.add("Remesas depuradas: " + empty.size());
	}
	transaction(false);
    }

    @Override
    public SQLRow nextRow() {
	String message = messages.poll();
	if (message == null) return null;
	SQLRow row = createRow(MESSAGE);
	row.set(1, message);
	return row;
    }
}
