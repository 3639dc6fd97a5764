package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The collection clean-up (DEPURAR_COBROS), called with a year and whether remittances go too:
 * deletes the paid collections (COBROS in situation '2') due up to the end of that year and, with
 * remittances, their place in them (COBROSREM) and the remittances of those years left with no
 * effects; without, the collections that stand in a remittance stay. Each row returned is a message
 * of what it did.
 */
public class CollectionsPurge extends MaintenanceTask {

    @Override
    public void execute(XArray args) throws SQLException {
	XDate limit = new XDate(((Integer) args.get(0) + 1) * 10000 + 101);
	boolean remittances = Boolean.TRUE.equals(args.get(1));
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
	report("Cobros depurados: " + count);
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
	    report("Remesas depuradas: " + empty.size());
	}
	transaction(false);
    }
}
