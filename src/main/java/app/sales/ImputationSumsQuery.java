package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_IMPUTACIONES, the sums of the imputations, called with one array: imputation, first and last
 * account, level, start and end date (a null value does not filter). Each imputation (IMPUTACIONES)
 * with lines (APUNTES) in the dates gives a row with its code and name and no amounts, then a row
 * per account with the debit and credit sums of those lines; with a level, the accounts are summed
 * under their code cut to that many digits, with that account's name.
 */
public class ImputationSumsQuery extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("CODIGO", Types.CHAR);
	rowType.add("NOMBRE", Types.CHAR);
	rowType.add("DEBE", Types.DECIMAL);
	rowType.add("HABER", Types.DECIMAL);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public ImputationSumsQuery() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	XArray filters = (XArray) args.get(0);
	Object imputation = filters.get(0), from = filters.get(4), till = filters.get(5);
	String first = (String) filters.get(1), last = (String) filters.get(2);
	Integer level = filters.get(3) == null ? null : Integer.valueOf(filters.get(3).toString().trim());
	List<Object[]> imputations = new ArrayList<>();
	try (PreparedStatement list = prepare(imputation == null ? "SELECT CODIGO,NOMBRE FROM IMPUTACIONES ORDER BY CODIGO"
		: "SELECT CODIGO,NOMBRE FROM IMPUTACIONES WHERE CODIGO=?")) {
	    if (imputation != null) list.setObject(1, imputation);
	    ResultSet rs = list.executeQuery();
	    while (rs.next()) imputations.add(new Object[] { rs.getObject(1), rs.getObject(2) });
	}
	StringBuilder sql = new StringBuilder("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES,ASIENTOS E WHERE ASIENTO=E.CODIGO AND IMPUTACION=?");
	if (from != null) sql.append(" AND E.FECHA>=?");
	if (till != null) sql.append(" AND E.FECHA<=?");
	try (PreparedStatement lines = prepare(sql.toString()); PreparedStatement names = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?")) {
	    for (Object[] code : imputations) {
		int p = 1;
		lines.setObject(p++, code[0]);
		if (from != null) lines.setObject(p++, from);
		if (till != null) lines.setObject(p++, till);
		Map<String, BigDecimal[]> sums = new TreeMap<>();
		ResultSet line = lines.executeQuery();
		while (line.next()) {
		    String account = line.getString(1);
		    if (account == null || first != null && account.compareTo(first) < 0 || last != null && account.compareTo(last) > 0) continue;
		    if (level != null && account.length() > level) account = account.substring(0, level);
		    BigDecimal[] sum = sums.computeIfAbsent(account, a -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
		    BigDecimal amount = line.getBigDecimal(3);
		    if (amount != null) sum[line.getBoolean(2) ? 0 : 1] = sum[line.getBoolean(2) ? 0 : 1].add(amount);
		}
		if (sums.isEmpty()) continue;
		SQLRow heading = createRow(rowType);
		heading.set("CODIGO", code[0]);
		heading.set("NOMBRE", code[1]);
		rows.add(heading);
		for (Map.Entry<String, BigDecimal[]> sum : sums.entrySet()) {
		    SQLRow row = createRow(rowType);
		    row.set("CODIGO", sum.getKey());
		    names.setString(1, sum.getKey());
		    ResultSet name = names.executeQuery();
		    if (name.next()) row.set("NOMBRE", name.getObject(1));
		    row.set("DEBE", sum.getValue()[0]);
		    row.set("HABER", sum.getValue()[1]);
		    rows.add(row);
		}
	    }
	}
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
