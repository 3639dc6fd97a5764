package app.sales;

/**
 * Window of the purchase forecasts (COMPREVISION): the PurchaseForecast form, with the units
 * decimals of the management parameters and the code widths of the accounting.
 */
public class PurchaseForecastWindow extends BaseFrame {

    final ManagementParams purchaseOrder;
    final AccountingParams forecastData;

    public PurchaseForecastWindow(AppContext2 context, ManagementParams params) {
	super(context);
	purchaseOrder = params;
	forecastData = params.getGeneralParams();
	new PurchaseForecast(this);
    }
}
