/*
 * Hosts the currency form and its exchange-rate detail. Field initializers create both panels
 * before the constructor lays out the currency panel.
 */
package app.sales;

public class CurrencyWindow extends BaseFrame
{
	CurrencyPanel currencyPanel = new CurrencyPanel(this);
	ExchangeRatePanel exchangeRatePanel = new ExchangeRatePanel(this);

	public CurrencyWindow(AppContext2 con)
	{
		super(con);
		setResizable(true);
		currencyPanel.buildLayout();
	}

	public static TableDefinition createCurrencyTable(AppContext2 app)
	{
		return new TableDefinition(app, "Monedas", "MONEDAS", 2, 30);
	}
}
