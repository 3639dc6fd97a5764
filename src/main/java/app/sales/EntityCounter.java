package app.sales;

import bd4.jdbc.Procedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the taxpayers (distinct company NIFs in EMPRESAS of the main database) that keep their
 * books with this installation, for the VERI*FACTU "several taxpayers" indicator. The main database
 * is named by the company database's name up to its first '_' ("abc_2024_7" gives "abc"), as
 * CompanyLoader reads it.
 */
public class EntityCounter implements AutoCloseable {

	private final Set<String> taxpayers = new HashSet<>();

	public void load(Procedure session) throws SQLException {
		taxpayers.clear();
		String url = session.getConnection().getMetaData().getURL();
		url = url.substring(url.lastIndexOf('/') + 1);
		int underscore = url.indexOf('_');
		String main = underscore < 0 ? url : url.substring(0, underscore);
		try (Connection connection = session.openConnection(main);
			 Statement statement = connection.createStatement();
			 ResultSet rows = statement.executeQuery("SELECT DNICIF FROM EMPRESAS")) {
			while (rows.next())
				if (rows.getString(1) != null)
					taxpayers.add(rows.getString(1).trim());
		}
	}

	public int count() {
		return taxpayers.size();
	}

	@Override
	public void close() {
		taxpayers.clear();
	}

}
