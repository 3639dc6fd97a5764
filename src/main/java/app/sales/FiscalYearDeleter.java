package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * Deletes a company's year (BORRAR_EJERCICIO), called on the main database with the year and the
 * company: drops the year's database, {@code <main>_<year>_<company>} as AuxiliaryDataCopier names
 * it, and the users' access to it (ACCESOS). The year's row in BDDATOS is left to the caller.
 */
public class FiscalYearDeleter extends Procedure {

    @Override
    public void execute(XArray args) throws SQLException {
	Integer year = (Integer) args.get(0);
	Integer company = (Integer) args.get(1);
	try (Statement st = createStatement()) {
	    st.executeUpdate("DROP DATABASE " + getDatabaseName() + '_' + year + '_' + company);
	}
	try (PreparedStatement ps = getConnection().prepareStatement("DELETE FROM ACCESOS WHERE EMPRESA=? AND ANYO=?")) {
	    ps.setObject(1, company);
	    ps.setObject(2, year);
	    ps.executeUpdate();
	}
    }
}
