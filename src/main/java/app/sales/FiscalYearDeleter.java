package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
	try (PreparedStatement users = prepare("SELECT EXCLUSIVE USUARIO FROM ACCESOS WHERE EMPRESA=? AND ANYO=?");
	     PreparedStatement delete = prepare("DELETE FROM ACCESOS WHERE USUARIO=? AND EMPRESA=? AND ANYO=?")) {
	    users.setObject(1, company);
	    users.setObject(2, year);
	    ResultSet rs = users.executeQuery();
	    while (rs.next()) {
		delete.setObject(1, rs.getObject(1));
		delete.setObject(2, company);
		delete.setObject(3, year);
		delete.executeUpdate();
	    }
	}
    }
}
