/*
 * Reads the purchase settings row of PARCOMPRAS (CODIGO 1) once, in the constructor, into final
 * fields that the getters return unchanged. Nothing reloads them, so a changed row is seen only by
 * a new instance. The mail columns together build the single SmtpMailer.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.Codec;
import lib.util.SmtpMailer;

/**
 * The purchase settings of the company (PARCOMPRAS row 1): what receiving a supplier invoice
 * updates and asks for, the VAT series of purchase invoices and the VAT types of carriage and
 * packaging, and the mail server the purchase documents are sent with.
 */
public class PurchaseParams {

    private final boolean updateCostPrices;
    private final boolean updateSalePrices;
    private final boolean confirmPriceChanges;
    private final boolean confirmDueDates;
    private final boolean confirmBreakdown;
    private final String vatSeries;
    private final Integer portesVat;
    private final Integer packagingVat;
    private final SmtpMailer mailer;

    public PurchaseParams(Connection connection) throws SQLException {
	try (PreparedStatement statement = connection.prepareStatement(
		"SELECT APCOSTES,APVENTAS,APCONFIRM,VENCONFIRM,DESCONFIRM,FACSERIE,IVAPORTES,IVAEMBAL,"
		+ "MAILSMTP,MAILPORT,MAILUSER,MAILPASS,MAILSECUR,MAILTRUST,MAILFROM,MAILBCC FROM PARCOMPRAS WHERE CODIGO=1");
	     ResultSet row = statement.executeQuery()) {
	    // Without the row the constructor throws, and no settings object exists.
	    if (!row.next())
		throw new SQLException("No están definidos los parámetros de compras.");
	    // JDBC's getBoolean reads a NULL as false, so an unset flag counts as off.
	    updateCostPrices = row.getBoolean("APCOSTES");
	    updateSalePrices = row.getBoolean("APVENTAS");
	    confirmPriceChanges = row.getBoolean("APCONFIRM");
	    confirmDueDates = row.getBoolean("VENCONFIRM");
	    confirmBreakdown = row.getBoolean("DESCONFIRM");
	    vatSeries = row.getString("FACSERIE");
	    // Reading these with getObject and a cast keeps a NULL as null, where getInt would give 0.
	    // A non-Integer value from the driver would fail the cast.
	    portesVat = (Integer) row.getObject("IVAPORTES");
	    packagingVat = (Integer) row.getObject("IVAEMBAL");
	    // The port is read the same way, so it may be null. The password column goes through
	    // Codec.toBytes before it reaches the mailer.
	    mailer = new SmtpMailer(row.getString("MAILSMTP"), (Integer) row.getObject("MAILPORT"),
		    row.getString("MAILUSER"), Codec.toBytes(row.getString("MAILPASS")),
		    row.getString("MAILSECUR"), row.getBoolean("MAILTRUST"), row.getString("MAILFROM"),
		    row.getString("MAILBCC"));
	}
    }

    public boolean isUpdateCostPrices() {
	return updateCostPrices;
    }

    public boolean isUpdateSalePrices() {
	return updateSalePrices;
    }

    public boolean isConfirmPriceChanges() {
	return confirmPriceChanges;
    }

    public boolean isConfirmDueDates() {
	return confirmDueDates;
    }

    public boolean isConfirmBreakdown() {
	return confirmBreakdown;
    }

    public String getVatSeries() {
	return vatSeries;
    }

    public Integer getPortesVat() {
	return portesVat;
    }

    public Integer getPackagingVat() {
	return packagingVat;
    }

    /** The mail server of the purchase documents (PARCOMPRAS.MAIL*). */
    public SmtpMailer getMailer() {
	// The same mailer instance is returned on every call.
	return mailer;
    }
}
