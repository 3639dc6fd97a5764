package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Finds the contacts of a type that already carry a tax id (NIF), as a new customer is checked
 * before it is created.
 */
public final class TaxIdLookup {

    private TaxIdLookup() {
    }

    /** The codes of the contacts of that type with that tax id, comma separated; null when none has it. */
    public static String findByTaxId(Connection connection, String type, String taxId) throws SQLException {
	StringBuilder codes = new StringBuilder();
	try (PreparedStatement ps = connection.prepareStatement(
		"SELECT CODIGO FROM CONTACTOS ORDER BY TIPO,DNICIF,CODIGO INDEX TIPO=?,DNICIF=?")) {
	    ps.setObject(1, type);
	    ps.setObject(2, taxId);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next())
		    codes.append(codes.length() == 0 ? "" : ", ").append(rs.getObject(1));
	    }
	}
	return codes.length() == 0 ? null : codes.toString();
    }
}
