/*
 * Answers whether an article code exists in WARTICULOS. execute runs a single-row lookup, prepared
 * on first use, and stores the boolean in a one-column EXISTE row. nextRow hands that row out once
 * per execute and then returns null. close releases the statement, so a later execute prepares it
 * again.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class ArticleExistsLoader extends Procedure {

	private PreparedStatement existsStmt;
	private boolean pending;
	private SQLRow row = createRow(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("EXISTE", Types.BIT);
	}

	@Override
	public void execute(XArray params) throws SQLException {
		assert params.size() == 1;
		String articulo = (String) params.get(0);
		if (existsStmt == null) {
			existsStmt = prepare("SELECT ARTICULO FROM WARTICULOS ORDER BY ARTICULO INDEX ARTICULO=?");
			existsStmt.setFetchSize(1);
		}
		existsStmt.setObject(1, articulo);
		// next() is true only when the lookup returned a row, so EXISTE is false for an unknown
		// code.
		row.set("EXISTE", existsStmt.executeQuery().next());
		pending = true;
	}

	@Override
	public SQLRow nextRow() {
		boolean p = this.pending;
		this.pending = false;
		return p ? row : null;
	}

	@Override
	public void close() {
		closeQuietly(existsStmt);
		existsStmt = null;
	}

}
