package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.util.XArray;

/**
 * IMPORTAR_CONT: creates a company's year of management from its accounting database, called with
 * the company, the movement level, the opening and last dates of the accounting year and the name
 * of the accounting database (beside the main one). The year is created as a company's first one
 * is; then each table that both databases hold but VERSION takes the rows of the accounting one,
 * in the columns that both have.
 */
public class ImportContracts extends QuoteLineRowSet {

    private String accountingDatabase;

    @Override
    public void execute(XArray args) throws SQLException {
	accountingDatabase = (String) args.get(4);
	if (accountingDatabase.contains("/")) throw new SQLException("Acceso denegado");
	args.set(4, null);
	super.execute(args);
    }

    @Override
    protected void copyData(Connection connection) throws SQLException {
	Set<String> tables = tables(connection);
	try (Connection accounting = openConnection(accountingDatabase)) {
	    // Each table after those that its foreign keys reference (a menu profile's lines after the profile).
	    for (String table : CompanyCopier.inReferenceOrder(connection, tables(accounting))) {
		if (table.equals("VERSION") || !tables.contains(table)) continue;
		reportProgress("Importando " + table + "...");
		copyTable(accounting, connection, table);
	    }
	}
    }

    private static Set<String> tables(Connection connection) throws SQLException {
	Set<String> names = new HashSet<>();
	try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT NAME FROM SYS.TABLES")) {
	    while (rs.next()) names.add(rs.getString(1));
	}
	return names;
    }

    private static List<String> columns(ResultSetMetaData md) throws SQLException {
	List<String> names = new ArrayList<>();
	for (int i = 1; i <= md.getColumnCount(); i++) names.add(md.getColumnLabel(i));
	return names;
    }

    private void copyTable(Connection from, Connection to, String table) throws SQLException {
	List<String> target;
	try (Statement st = to.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
	    target = columns(rs.getMetaData());
	}
	// The rows that the year got on its creation go, each by its key (the first tree of the table).
	List<String> key = new ArrayList<>();
	try (PreparedStatement ps = to.prepareStatement("SELECT COLNAME FROM SYS.COLSTREES WHERE TBNAME=? AND TREESEQ=0 ORDER BY COLSEQ")) {
	    ps.setObject(1, table);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) key.add(rs.getString(1));
	    }
	}
	StringBuilder where = new StringBuilder();
	for (String c : key) where.append(where.length() == 0 ? " WHERE " : " AND ").append(c).append("=?");
	try (Statement st = to.createStatement(); ResultSet rs = st.executeQuery("SELECT " + String.join(",", key) + " FROM " + table);
		PreparedStatement delete = to.prepareStatement("DELETE FROM " + table + where)) {
	    List<List<Object>> rows = new ArrayList<>();
	    while (rs.next()) {
		List<Object> values = new ArrayList<>();
		for (String c : key) values.add(rs.getObject(c));
		rows.add(values);
	    }
	    for (List<Object> values : rows) {
		for (int i = 0; i < values.size(); i++) delete.setObject(i + 1, values.get(i));
		delete.executeUpdate();
	    }
	}
	try (Statement st = from.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
	    List<String> common = columns(rs.getMetaData());
	    common.retainAll(target);
	    StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(",", common))
		    .append(") VALUES (").append(String.join(",", Collections.nCopies(common.size(), "?"))).append(')');
	    try (PreparedStatement insert = to.prepareStatement(sql.toString())) {
		while (rs.next()) {
		    for (int i = 0; i < common.size(); i++) insert.setObject(i + 1, rs.getObject(common.get(i)));
		    insert.executeUpdate();
		}
	    }
	}
    }
}
