/*
 * Lists, read-only, the payments belonging to the order selected in the owning window's order
 * panel, which acts as its master. Each row is keyed by order, contact type and code, due date and
 * payment. The table joins in contact names and payment documents. The menu action opens the
 * payments form with the current row's payment code.
 */
package app.sales;

import java.math.RoundingMode;
import java.util.function.Function;

class PaymentOrderEffectsPanel extends FormBase
{
	private lib.util.ValueHolder paymentField = new lib.util.ValueHolder();

	final PaymentOrderWindow parent;

	PaymentOrderEffectsPanel(PaymentOrderWindow parent)
	{
		super(parent, "PAGOSORDEN", "Efectos");
		this.parent = parent;

		setEditable(false);
		setPrintEnabled(false);
		setCopyEnabled(false);
		setDeleteEnabled(false);
		setMenuEnabled(true);

		DataRow data = getRow();
		data.addColumn("ORDEN");
		data.addColumn("CONTIP");
		data.addColumn("CONCOD");
		data.addColumn("FECHAVEN");
		data.bind("PAGO", paymentField);

		setKeyColumns("ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO");

		setMaster(parent.paymentOrderPanel);

		CobrosTable table = createTable(11);
		table.addColumn("FECHAVEN", "Vencimiento", "ORDEN,FECHAVEN,CONTIP,CONCOD,PAGO");
		table.addColumn("CONTIP", "", 1, "ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO");
		table.addColumn("CONCOD", "", parent.config.getLevelLimit(), "ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO");
		table.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		table.addColumn("CONTACTOS.NOMBREF", "Sujeto pasivo", 11);
		table.addJoin("PAGO", "CODIGO", "PAGOS");
		table.addColumn("PAGOS.DOCUMENTO", "Documento", 20);
		table.addHiddenColumn("PAGOS.IMPORTE");
		table.addHiddenColumn("PAGOS.CAMBIO");
		// The shown amount is IMPORTE times CAMBIO, rounded half-up to 2 decimals: 12.50 at a rate
		// of 1.166386 gives 14.579825, shown as 14.58.
		table.addComputedColumn("Importe", 9, 2,
				(Function<DataRow, Object>) data2 -> data2.getDecimal("PAGOS.IMPORTE")
						.multiply(data2.getDecimal("PAGOS.CAMBIO")).setScale(2, RoundingMode.HALF_UP));
	}

	@Override
	public void showMenu()
	{
		DataRow data;

		// A one-column row holding only the current payment code is what the PAGOS form receives.
		data = new DataRow("CODIGO");
		data.set("CODIGO", paymentField.getObject());

		getContext().openForm("PAGOS", data);
	}
}
