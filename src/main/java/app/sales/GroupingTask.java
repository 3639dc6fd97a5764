package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Groups the pending collections checked in the customer's collections dialog (CustomerCollectionsDialog)
 * into one new pending collection of their total, dated today, which takes the due date, document, payment
 * method and management of the current collection, in the accounting currency that the dialog asks of the customer. The checked ones are settled by it: paid on the day, their
 * GRUPO the new collection's code, as CollectionEditor gives them back when the group is deleted. The customer's
 * pending amount does not change.
 */
class GroupingTask {

    final PendingCollectionsGrouping owner;

    GroupingTask(PendingCollectionsGrouping owner) {
	this.owner = owner;
    }

    void start() throws SQLException {
	CustomerCollectionsDialog dialog = owner.grouping;
	DataRow current = dialog.cobrosTable.getCurrentRow();
	Connection connection = owner.getConnection();
	XDate today = new XDate();
	try {
	    Integer code;
	    try (PreparedStatement last = connection.prepareStatement("SELECT CODIGO FROM COBROS ORDER BY CODIGO DESC")) {
		ResultSet rs = last.executeQuery();
		code = rs.next() ? rs.getInt(1) + 1 : 1;
	    }
	    BigDecimal total = Amounts.ZERO;
	    try (PreparedStatement settle = connection.prepareStatement("UPDATE COBROS SET SITUACION='2',FECHAPAG=?,GRUPO=? WHERE CODIGO=?")) {
		for (DataRow row : dialog.cobrosTable.getSelectedRows()) {
		    total = total.add(row.getDecimal("IMPORTE"));
		    settle.setObject(1, today);
		    settle.setObject(2, code);
		    settle.setObject(3, row.getValue("CODIGO"));
		    settle.executeUpdate();
		}
	    }
	    try (PreparedStatement group = connection.prepareStatement("INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,FECHADOC,FECHAVEN,DOCUMENTO,"
		    + "FORMAPAGO,CAMBIO,IMPORTE,GESTIPO,GESCODIGO) VALUES (?,?,'0',?,?,?,?,1,?,?,?)")) {
		Object[] values = { code, dialog.clienteField.getObject(), today, current.getValue("FECHAVEN"), current.getValue("DOCUMENTO"),
			current.getValue("FORMAPAGO"), total, current.getValue("GESTIPO"), current.getValue("GESCODIGO") };
		for (int i = 0; i < values.length; i++)
		    group.setObject(i + 1, values[i]);
		group.executeUpdate();
	    }
	    if (!connection.getAutoCommit()) connection.commit();
	} catch (SQLException | RuntimeException e) {
	    if (!connection.getAutoCommit()) connection.rollback();
	    throw e;
	}
	dialog.refreshTotals();
    }
}
