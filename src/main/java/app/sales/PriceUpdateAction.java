/*
 * Window action for updating cost prices that either asks for options in a dialog or starts the
 * price update task directly. The dialog is created on first use and reused, its amount fields are
 * refreshed from the arguments before each opening, and the task starts only if the dialog was
 * accepted.
 */
package app.sales;

import java.math.BigDecimal;

import lib.util.XDate;

public class PriceUpdateAction extends ImportWindow
{
	/**
	 * Holds the currency symbol from the general parameters; the dialog shows it as the unit of
	 * other expenses.
	 */
	final String company;
	final String priceParameter;
	PurchaseParams settings;

	public PriceUpdateAction(AppContext2 context, ManagementParams managementParams) {
		this(context, managementParams, "PRECIOS_CALCULAR");
	}

	public PriceUpdateAction(AppContext2 context, ManagementParams managementParams, String priceParameter) {
		super(context, "Actualizar precios de coste");
		company = managementParams.getGeneralParams().getCurrencySymbol();
		settings = managementParams.getPurchaseParams();
		this.priceParameter = priceParameter;
	}

	private PriceUpdateDialog priceDialog;

	/**
	 * A null expenses value disables the financial expenses field, which also skips its required
	 * check in the dialog. For example run passes zero for both amounts, so the field stays
	 * enabled and must hold a value.
	 */
	public void updatePrices(String priceCode, Integer company, XDate date, String text, BigDecimal expenses, BigDecimal packaging)
	{
		if (priceDialog == null) {
			priceDialog = new PriceUpdateDialog(this);
		}
		priceDialog.financialExpenses.setObject(expenses);
		priceDialog.otherExpenses.setObject(packaging);
		priceDialog.financialExpenses.setEnabled(expenses != null);
		priceDialog.open();
		if (priceDialog.isAccepted()) {
			new PriceUpdateTask(this, priceCode, company, date, text, true,
									priceDialog.updateSalePricesCheck.isSelected(),
									priceDialog.confirmPriceChangesCheck.isSelected(),
									priceDialog.financialExpenses.getDecimal(),
									priceDialog.otherExpenses.getDecimal());
		}
	}

	/**
	 * the menu's process: the dialog, then the costs of every article from its last purchase
	 */
	@Override
	public void run()
	{
		updatePrices(null, null, null, null, Amounts.ZERO, Amounts.ZERO);
	}

	/**
	 * Starts the task without a dialog, passing null and expenses in the last two positions where
	 * updatePrices passes the dialog's two amounts.
	 */
	public void updatePricesFixed(String priceCode, Integer company, XDate date, String text,
									BigDecimal expenses, boolean updateSales, boolean confirm, boolean packaging)
	{
		new PriceUpdateTask(this, priceCode, company, date, text, updateSales, confirm, packaging, null, expenses);
	}

}
