/*
 * Hosts the payment-order form and its effects list. The order panel is created before the effects
 * panel, which takes it as master. Layout runs last because it needs the effects table.
 * createPaymentOrderTable defines the order list: it joins banks to contacts to show the bank name
 * and links to the bank table.
 */
package app.sales;

public class PaymentOrderWindow extends BaseFrame
{
	AccountingParams config;

	PaymentOrderPanel paymentOrderPanel;
	PaymentOrderEffectsPanel effectsPanel;

	public PaymentOrderWindow(AppContext2 con, AccountingParams params)
	{
		super(con);
		setResizable(true);
		this.config = params;

		paymentOrderPanel = new PaymentOrderPanel(this);
		effectsPanel = new PaymentOrderEffectsPanel(this);

		paymentOrderPanel.buildLayout();
	}

	public static TableDefinition createPaymentOrderTable(AppContext2 app, AccountingParams params)
	{
		TableDefinition table;

		table = new TableDefinition(app, "Órdenes de pago", "ORDENESPAGO", "CODIGO");
		table.addColumn("CODIGO", "Nº", 6, "CODIGO");
		table.addColumn("FECHA", "Fecha");
		table.addColumn("BANCO", "", params.getLevelLimit(), "BANCO,CODIGO");
		table.addJoin("BANCO", "CODIGO", "BANCOS B");
		// This second join reaches the contact row through the bank's type and code, giving the
		// name shown as X.NOMBREF.
		table.addJoin("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
		table.addColumn("X.NOMBREF", "Bancos", 30);
		table.addLink("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", app.getTableDefinition("BANCOS"),
				new Object[0]);

		return table;
	}
}
