/*
 * Finds the company of the year database it runs in and returns that company's row of EMPRESAS
 * from the main database. The main database name and the company code are both cut from the
 * connection URL. execute fills the single row, and nextRow then returns it once.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * GET_EMPRESA: the company of the year database that calls it ({@code <main>_<year>_<company>}),
 * its row of EMPRESAS in the main database.
 */
public class GetCompanyProcedure extends Procedure {

    private static final String[] COLUMNS = { "CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL",
	    "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR" };
    private static final SQLRowType COMPANY = new SQLRowType();
    static {
	// CODIGO is read as an integer and TRIBFECHA as a date; every other column is read as CHAR.
	for (String c : COLUMNS)
	    COMPANY.add(c, c.equals("CODIGO") ? Types.INTEGER : c.equals("TRIBFECHA") ? Types.DATE : Types.CHAR);
    }

    private SQLRow row;

    public GetCompanyProcedure() {
	setRowType(COMPANY);
    }

    @Override
    public void execute(XArray parameters) throws SQLException {
	String url = getConnection().getMetaData().getURL();
	String database = url.substring(url.lastIndexOf('/') + 1);
	// The company code follows the last underscore and the year part follows the one before it:
	// for "gest_e1_3", company is 7 and year is 4, so the main database is "gest" and the code is
	// "3".
	int company = database.lastIndexOf('_'), year = database.lastIndexOf('_', company - 1);
	// With fewer than two underscores, lastIndexOf gives -1. A leading underscore gives 0, which
	// would leave an empty main database name.
	if (year <= 0) throw new SQLException("La base de datos " + database + " no es la de un ejercicio.");
	try (Connection main = openConnection(database.substring(0, year));
		PreparedStatement ps = main.prepareStatement("SELECT " + String.join(",", COLUMNS) + " FROM EMPRESAS WHERE CODIGO=?")) {
	    // Integer.valueOf throws NumberFormatException if the text after the last underscore is
	    // not a number.
	    ps.setObject(1, Integer.valueOf(database.substring(company + 1)));
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) throw new SQLException("No existe la empresa " + database.substring(company + 1) + ".");
		row = createRow(COMPANY);
		for (String c : COLUMNS) row.set(c, rs);
	    }
	}
    }

    @Override
    public SQLRow nextRow() {
	// The row is cleared after it is handed out, so the next call returns null and the result ends
	// after one row.
	SQLRow next = row;
	row = null;
	return next;
    }
}
