/*
 * Returns the articles of one web category. execute queries WARTICULOS joined with ARTICULOS and
 * buffers every row in LINEA order, and nextRow hands the rows out one by one until the list is
 * empty.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * WEB_CATEGORIA (categoría): los artículos que WARTICULOS pone en la categoría, en el orden de LINEA.
 */
public class WebCategory extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("ARTICULO", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("WDESCRIP", Types.CHAR);
	}
	PreparedStatement articlesStmt;
	final LinkedList<SQLRow> rows = new LinkedList<>();

	public WebCategory() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		// Rows left from an earlier call are discarded.
		rows.clear();
		enterUser("WEBUSER");
		try {
			// The statement is prepared on the first call and reused until close drops it.
			if (articlesStmt == null)
				articlesStmt = prepare("SELECT ARTICULO,A.NOMBRE,A.WDESCRIP FROM WARTICULOS,ARTICULOS A"
						+ " WHERE ARTICULO=A.CODIGO AND CATEGORIA=? ORDER BY LINEA");
			articlesStmt.setObject(1, command.get(0));
			ResultSet rs = articlesStmt.executeQuery();
			while (rs.next())
				addArticle(rs);
		} finally {
			exitUser("WEBUSER");
		}
	}

	/** Adds the article of the current row of a query on WARTICULOS and ARTICULOS A. */
	void addArticle(ResultSet rs) throws SQLException {
		SQLRow row = newRow();
		row.set("ARTICULO", rs);
		row.set("NOMBRE", rs, "A.NOMBRE");
		row.set("WDESCRIP", rs, "A.WDESCRIP");
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		// poll gives null once every buffered row has been returned.
		return rows.poll();
	}

	@Override
	public void close() {
		// Nulled so that a later execute prepares the statement again.
		closeQuietly(articlesStmt);
		articlesStmt = null;
	}
}
