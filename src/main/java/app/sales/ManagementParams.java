package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The parameters of the open company year that the management windows use: the general ones
 * (company, dates, VAT, currency) are those of the accounting.
 */
public class ManagementParams {

    private final AccountingParams generalParams;
    private int unitDecimals;
    private int measureLength;
    private int purchaseDecimals, saleDecimals;
    private int taxType;
    private final SalesParams salesParams;
    private final PurchaseParams purchaseParams;

    public ManagementParams(Connection connection) throws SQLException {
	generalParams = new AccountingParams(connection);
	try (Statement statement = connection.createStatement();
		ResultSet result = statement.executeQuery("SELECT ESCALAU,MEDIDAW,ESCALAC,ESCALAV,TIPOIVA FROM PARGEST WHERE CODIGO=1")) {
	    if (result.next()) {
		unitDecimals = result.getInt(1);
		measureLength = result.getInt(2);
		purchaseDecimals = result.getInt(3);
		saleDecimals = result.getInt(4);
		taxType = result.getInt(5);
	    }
	}
	salesParams = new SalesParams(connection);
	purchaseParams = new PurchaseParams(connection);
    }

    public ManagementParams(AppContext2 context) throws SQLException {
	this(context.getConnection());
    }

    public AccountingParams getGeneralParams() {
	return generalParams;
    }

    /** The length of the codes of contacts, as the accounting gives it (its level limit). */
    public int getGeneralIntValue() {
	return generalParams.getLevelLimit();
    }

    /** The decimals of the units of articles (PARGEST.ESCALAU). */
    public int unitDecimals() {
	return unitDecimals;
    }

    /** The decimals of the purchase prices (PARGEST.ESCALAC). */
    public int getQuantityScaleC() {
	return purchaseDecimals;
    }

    /** The decimals of the sale prices (PARGEST.ESCALAV). */
    public int getQuantityScaleV() {
	return saleDecimals;
    }

    /** The VAT type that lines take by default (PARGEST.TIPOIVA). */
    public int getTaxType() {
	return taxType;
    }

    /** The width of the unit of measure of the lines (PARGEST.MEDIDAW). */
    public int getMeasureLength() {
	return measureLength;
    }

    /** The sales settings (PARVENTAS): VAT types of carriage and packaging, and the mail. */
    public SalesParams getSalesParams() {
	return salesParams;
    }

    /** The purchase settings (PARCOMPRAS): what receiving an invoice updates, and the mail. */
    public PurchaseParams getPurchaseParams() {
	return purchaseParams;
    }
}
