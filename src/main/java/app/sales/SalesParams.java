package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The sales settings of the company (PARVENTAS row 1) that the documents price with: the VAT
 * types of carriage and of packaging.
 */
public class SalesParams {

    private final Integer ivaPortes;
    private final Integer ivaPackaging;

    public SalesParams(Connection connection) throws SQLException {
	try (PreparedStatement statement = connection.prepareStatement(
		"SELECT IVAPORTES,IVAEMBAL FROM PARVENTAS WHERE CODIGO=1");
	     ResultSet row = statement.executeQuery()) {
	    if (!row.next())
		throw new SQLException("No están definidos los parámetros de ventas.");
	    ivaPortes = (Integer) row.getObject("IVAPORTES");
	    ivaPackaging = (Integer) row.getObject("IVAEMBAL");
	}
    }

    /** The VAT type (1 to 5) of carriage. */
    public Integer getIvaPortes() {
	return ivaPortes;
    }

    /** The VAT type (1 to 5) of packaging. */
    public Integer getIvaPackaging() {
	return ivaPackaging;
    }
}
