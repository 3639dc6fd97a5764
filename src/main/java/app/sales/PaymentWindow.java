/*
 * Opens a resizable payments window and defines the PAGOS list table. The list shows the contact,
 * due date, document, a three-letter status derived from SITUACION, the payment method name and
 * the converted amount. The contact columns link to the contact table.
 */
package app.sales;

import java.math.RoundingMode;
import java.util.function.Function;

public class PaymentWindow extends BaseFrame
{
	AccountingParams config;

	public PaymentWindow(AppContext2 con, AccountingParams params)
	{
		super(con);
		setResizable(true);
		this.config = params;
		new PaymentPanel(this).buildLayout();
	}

	public static TableDefinition createPaymentTable(AppContext2 app, AccountingParams params)
	{
		final String columns = "CONTIP,CONCOD,FECHAVEN,CODIGO";
		TableDefinition table;

		table = new TableDefinition(app, "Pagos", "PAGOS", "CODIGO");
		table.addColumn("CONTIP", "", 1, columns);
		table.addColumn("CONCOD", "", params.getLevelLimit(), columns);
		table.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
		table.addColumn("X.NOMBREF", "Sujeto pasivo", 20);
		table.addColumn("FECHAVEN", " Vencimiento ", "FECHAVEN,CONTIP,CONCOD,CODIGO");
		table.addColumn("DOCUMENTO", "Documento", 12);
		table.addHiddenColumn("SITUACION");
		// SITUACION values "0", "1" and "2" map to Pen, Emi and Pag. Any other value, including
		// null or a non-string, shows ???.
		table.addComputedColumn("Sit.", 3, (Function<DataRow, Object>) data -> {
			Object v = data.getValue("SITUACION");

			if ("0".equals(v))
				return "Pen";
			else if ("1".equals(v))
				return "Emi";
			else if ("2".equals(v))
				return "Pag";
			else
				return "???";
		});
		table.addColumn("FORMAPAGO", "", 2);
		table.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO");
		table.addColumn("FORMASPAGO.NOMBRE", "Forma pago", 12);
		table.addHiddenColumn("CAMBIO");
		table.addHiddenColumn("IMPORTE");
		// The shown amount is CAMBIO times IMPORTE, rounded half-up to 2 decimals: 1.1 times 10.05
		// is 11.055, shown as 11.06.
		table.addComputedColumn("Importe", 8, 2,
				(Function<DataRow, Object>) data -> data.getDecimal("CAMBIO").multiply(data.getDecimal("IMPORTE"))
						.setScale(2, RoundingMode.HALF_UP));
		table.addLink("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", app.getTableDefinition("CONTACTOS"),
				new Object[0]);

		return table;
	}
}
