package app.sales;

import java.math.BigDecimal;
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

/**
 * INF_EXTRACTO_CUENTAS, the movements of each account (account statement, general ledger). The
 * arguments: start date, end date, lines' notes, accounts with balance 0, imputations, entry's file
 * number, unbalanced entries marked, group consolidated, accounts chosen one by one; then those
 * accounts, or the first and last account of the range. A null date or account does not filter.
 * Each account with lines in the dates gives a row with its code and name, no date and under DEBE
 * and HABER the sums of its lines before the start date (its opening balance), then a row
 * per line in date order, its amount under DEBE or HABER and its counterpart under CUENTA and
 * CONTRAP with the counterpart's name. An account whose balance at the end is 0 is left out unless asked for.
 * The accounts are this company's: the group consolidation is not done here.
 */
public class AccountStatementQuery extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("CUENTA", Types.CHAR);
	rowType.add("NOMBRE", Types.CHAR);
	rowType.add("FECHA", Types.DATE);
	rowType.add("EMPRESA", Types.INTEGER);
	rowType.add("ASIENTO", Types.INTEGER);
	rowType.add("DOCNUMERO", Types.INTEGER);
	rowType.add("LINEA", Types.INTEGER);
	rowType.add("CONCEP", Types.INTEGER);
	rowType.add("DOCUM", Types.CHAR);
	rowType.add("DEBE", Types.DECIMAL);
	rowType.add("HABER", Types.DECIMAL);
	rowType.add("CUADRADO", Types.BIT);
	rowType.add("IMPUTACION", Types.CHAR);
	rowType.add("REPASO", Types.BIT);
	rowType.add("CONTRAP", Types.CHAR);
	rowType.add("OBSERV", Types.CHAR);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public AccountStatementQuery() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	Object from = args.get(0), till = args.get(1);
	boolean notes = Boolean.TRUE.equals(args.get(2)), zeroBalance = Boolean.TRUE.equals(args.get(3));
	boolean imputations = Boolean.TRUE.equals(args.get(4)), fileNumber = Boolean.TRUE.equals(args.get(5));
	boolean markUnbalanced = Boolean.TRUE.equals(args.get(6)), oneByOne = Boolean.TRUE.equals(args.get(8));
	List<Object[]> accountList = new ArrayList<>();
	if (oneByOne) {
	    try (PreparedStatement account = prepare("SELECT CODIGO,NOMBRE FROM CUENTAS WHERE CODIGO=?")) {
		for (int i = 9; i < args.size(); i++) {
		    account.setObject(1, args.get(i));
		    ResultSet rs = account.executeQuery();
		    if (rs.next()) accountList.add(new Object[] { rs.getObject(1), rs.getObject(2) });
		}
	    }
	} else {
	    StringBuilder sql = new StringBuilder("SELECT CODIGO,NOMBRE FROM CUENTAS WHERE CODIGO<>NULL");
	    List<Object> range = new ArrayList<>();
	    for (int i = 9; i < 11; i++)
		if (args.get(i) != null) {
		    sql.append(i == 9 ? " AND CODIGO>=?" : " AND CODIGO<=?");
		    range.add(args.get(i));
		}
	    try (PreparedStatement accounts = prepare(sql.append(" ORDER BY CODIGO").toString())) {
		for (int i = 0; i < range.size(); i++) accounts.setObject(i + 1, range.get(i));
		ResultSet rs = accounts.executeQuery();
		while (rs.next()) accountList.add(new Object[] { rs.getObject(1), rs.getObject(2) });
	    }
	}
	StringBuilder lineSql = new StringBuilder("SELECT E.FECHA,ASIENTO,E.DOCNUMERO,LINEA,CONCEP,DOCUM,ESDEBE,VALOR,E.DEBE,E.HABER,"
		+ "IMPUTACION,REPASO,CONTRAP,OBSERV FROM APUNTES,ASIENTOS E WHERE ASIENTO=E.CODIGO AND CUENTA=?");
	if (from != null) lineSql.append(" AND E.FECHA>=?");
	if (till != null) lineSql.append(" AND E.FECHA<=?");
	lineSql.append(" ORDER BY E.FECHA,ASIENTO,LINEA");
	try (PreparedStatement lines = prepare(lineSql.toString());
	     PreparedStatement before = prepare("SELECT ESDEBE,VALOR FROM APUNTES,ASIENTOS E WHERE ASIENTO=E.CODIGO AND CUENTA=? AND E.FECHA<?");
	     PreparedStatement names = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?")) {
	    for (Object[] account : accountList) {
		int p = 1;
		lines.setObject(p++, account[0]);
		if (from != null) lines.setObject(p++, from);
		if (till != null) lines.setObject(p++, till);
		List<SQLRow> movements = new ArrayList<>();
		BigDecimal openingDebit = BigDecimal.ZERO, openingCredit = BigDecimal.ZERO;
		if (from != null) {
		    before.setObject(1, account[0]);
		    before.setObject(2, from);
		    ResultSet rs = before.executeQuery();
		    while (rs.next())
			if (rs.getBigDecimal(2) == null) continue;
			else if (rs.getBoolean(1)) openingDebit = openingDebit.add(rs.getBigDecimal(2));
			else openingCredit = openingCredit.add(rs.getBigDecimal(2));
		}
		BigDecimal balance = openingDebit.subtract(openingCredit);
		ResultSet line = lines.executeQuery();
		while (line.next()) {
		    SQLRow row = createRow(rowType);
		    row.set("FECHA", line.getObject(1));
		    row.set("ASIENTO", line.getObject(2));
		    if (fileNumber) row.set("DOCNUMERO", line.getObject(3));
		    row.set("LINEA", line.getObject(4));
		    row.set("CONCEP", line.getObject(5));
		    row.set("DOCUM", line.getObject(6));
		    BigDecimal amount = line.getBigDecimal(8);
		    row.set(line.getBoolean(7) ? "DEBE" : "HABER", amount);
		    if (amount != null) balance = line.getBoolean(7) ? balance.add(amount) : balance.subtract(amount);
		    BigDecimal debit = line.getBigDecimal(9), credit = line.getBigDecimal(10);
		    row.set("CUADRADO", !markUnbalanced || (debit == null ? BigDecimal.ZERO : debit).compareTo(credit == null ? BigDecimal.ZERO : credit) == 0);
		    if (imputations) row.set("IMPUTACION", line.getObject(11));
		    row.set("REPASO", line.getObject(12));
		    Object counterpart = line.getObject(13);
		    row.set("CONTRAP", counterpart);
		    row.set("CUENTA", counterpart);
		    if (counterpart != null) {
			names.setObject(1, counterpart);
			ResultSet name = names.executeQuery();
			if (name.next()) row.set("NOMBRE", name.getObject(1));
		    }
		    if (notes) row.set("OBSERV", line.getObject(14));
		    movements.add(row);
		}
		if (movements.isEmpty() || balance.signum() == 0 && !zeroBalance) continue;
		SQLRow header = createRow(rowType);
		header.set("CUENTA", account[0]);
		header.set("NOMBRE", account[1]);
		header.set("DEBE", openingDebit);
		header.set("HABER", openingCredit);
		rows.add(header);
		rows.addAll(movements);
	    }
	}
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
