package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.Codec;
import lib.util.SmtpMailer;

/**
 * The sales settings of the company (PARVENTAS row 1) that the documents price with: the VAT
 * types of carriage and of packaging, and the mail server the sales documents are sent with.
 */
public class SalesParams {

    private final Integer ivaPortes;
    private final Integer ivaPackaging;
    private final SmtpMailer mailer;
    private final int salesWarehouse;
    private final String defaultSeries;
    private final String series;
    private final String budgetSeries;
    private final boolean webShop;

    public SalesParams(Connection connection) throws SQLException {
	try (PreparedStatement statement = connection.prepareStatement(
		"SELECT ALMACEN,VENSERIE,PRESUPSERIE,MENUWEB,IVAPORTES,IVAEMBAL,MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR,MAILTRUST,MAILFROM,MAILBCC"
		+ " FROM PARVENTAS WHERE CODIGO=1");
	     ResultSet row = statement.executeQuery()) {
	    if (!row.next())
		throw new SQLException("No están definidos los parámetros de ventas.");
	    ivaPortes = (Integer) row.getObject("IVAPORTES");
	    ivaPackaging = (Integer) row.getObject("IVAEMBAL");
	    salesWarehouse = row.getInt("ALMACEN");
	    series = row.getString("VENSERIE");
	    budgetSeries = row.getString("PRESUPSERIE");
	    webShop = row.getBoolean("MENUWEB");
	    mailer = new SmtpMailer(row.getString("MAILSMTP"), (Integer) row.getObject("MAILPORT"),
		    row.getString("MAILUSER"), Codec.toBytes(row.getString("MAILPASS")),
		    row.getString("MAILSECUR"), row.getBoolean("MAILTRUST"), row.getString("MAILFROM"),
		    row.getString("MAILBCC"));
	}
	try (PreparedStatement statement = connection.prepareStatement(
		"SELECT IVASERIE FROM VENSERIES,PARVENTAS P WHERE CODIGO=P.VENSERIE AND P.CODIGO=?")) {
	    statement.setObject(1, 1);
	    try (ResultSet row = statement.executeQuery()) {
		defaultSeries = row.next() ? row.getString(1) : null;
	    }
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

    /** The mail server of the sales documents (PARVENTAS.MAIL*). */
    public SmtpMailer getMailer() {
	return mailer;
    }

    /** The warehouse that sales take their stock from (PARVENTAS.ALMACEN). */
    public int getSalesWarehouse() {
	return salesWarehouse;
    }

    /** Whether the web shop is in use (PARVENTAS.MENUWEB): the customers get its access data. */
    public boolean isWebShop() {
	return webShop;
    }

    /** The series of the sales documents (PARVENTAS.VENSERIE), or null. */
    public String getSeries() {
	return series;
    }

    /** The series of new quotes (PARVENTAS.PRESUPSERIE), or null. */
    public String getBudgetSeries() {
	return budgetSeries;
    }

    /** The invoice series (VENSERIES.IVASERIE) of the sales series PARVENTAS.VENSERIE, or null. */
    public String getDefaultSeries() {
	return defaultSeries;
    }
}
