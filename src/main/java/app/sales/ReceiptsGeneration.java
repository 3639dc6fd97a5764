package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * Generates the receipts (RECIBOS_GENERAR, called by ReceiptGenerator with year, series, first and
 * last number): the receipts of the issued invoices of the year and series whose number lies in the
 * range (an empty bound leaves it open) are made anew, one for each collection of the invoice
 * (COBROS linked in COBROSIVA), with the collection's document, client, dates and amount.
 */
public class ReceiptsGeneration extends Procedure {

    @Override
    public void execute(XArray args) throws SQLException {
	List<Object> values = new ArrayList<>();
	StringBuilder where = new StringBuilder(" WHERE ANYO=?");
	values.add(args.get(0));
	String[] conditions = {" AND SERIE=?", " AND NUMERO>=?", " AND NUMERO<=?"};
	for (int i = 1; i <= 3; i++) {
	    if (args.get(i) == null) continue;
	    where.append(conditions[i - 1]);
	    values.add(args.get(i));
	}
	try (PreparedStatement old = prepare("SELECT CODIGO FROM RECIBOS" + where);
		PreparedStatement delete = prepare("DELETE FROM RECIBOS WHERE CODIGO=?");
		PreparedStatement collections = prepare("SELECT C.DOCUMENTO,C.CLIENTE,C.FECHADOC,C.FECHAVEN,C.IMPORTE,"
			+ "ANYO,SERIE,NUMERO FROM COBROSIVA,COBROS C" + where + " AND COBRO=C.CODIGO");
		PreparedStatement last = prepare("SELECT CODIGO FROM RECIBOS ORDER BY CODIGO DESC");
		PreparedStatement insert = prepare("INSERT INTO RECIBOS (CODIGO,DOCUMENTO,CLIENTE,FECHADOC,FECHAVEN,"
			+ "IMPORTE,ANYO,SERIE,NUMERO) VALUES (?,?,?,?,?,?,?,?,?)")) {
	    for (int i = 0; i < values.size(); i++) {
		old.setObject(i + 1, values.get(i));
		collections.setObject(i + 1, values.get(i));
	    }
	    // The engine deletes by equal columns only: the old receipts go one by one.
	    List<Object> codes = new ArrayList<>();
	    try (ResultSet rs = old.executeQuery()) {
		while (rs.next())
		    codes.add(rs.getObject(1));
	    }
	    for (Object code : codes) {
		delete.setObject(1, code);
		delete.executeUpdate();
	    }
	    int code;
	    try (ResultSet rs = last.executeQuery()) {
		code = rs.next() ? rs.getInt(1) : 0;
	    }
	    try (ResultSet rs = collections.executeQuery()) {
		while (rs.next()) {
		    insert.setObject(1, ++code);
		    for (int i = 1; i <= 8; i++)
			insert.setObject(i + 1, rs.getObject(i));
		    insert.executeUpdate();
		}
	    }
	}
    }
}
