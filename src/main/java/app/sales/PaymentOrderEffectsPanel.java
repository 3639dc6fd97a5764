package app.sales;

import java.math.RoundingMode;
import java.util.function.Function;

/**
 * Read-only list of the payments in an order: update, delete, copy and print are all off.
 */
class PaymentOrderEffectsPanel extends FormBase
{
	private lib.util.HiddenField paymentField = new lib.util.HiddenField();

	final PaymentOrderWindow parent;

	PaymentOrderEffectsPanel(PaymentOrderWindow parent)
	{
		super(parent, "PAGOSORDEN", "Efectos");
		this.parent = parent;

		setUpdateAllowed(false);
		setPrintAllowed(false);
		setCopyAllowed(false);
		setDeleteAllowed(false);
		setAuxiliaryActionEnabled(true);

		DataRow data = getDataRow();
		data.addColumn("ORDEN");
		data.addColumn("CONTIP");
		data.addColumn("CONCOD");
		data.addColumn("FECHAVEN");
		data.bind("PAGO", paymentField);

		setKeyColumns("ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO");

		setMaster(parent.paymentOrderPanel);

		CobrosTable table = createTable(11);
		table.addDateColumn("FECHAVEN", "Vencimiento", "ORDEN,FECHAVEN,CONTIP,CONCOD,PAGO");
		table.addTextColumn("CONTIP", "", 1, "ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO");
		table.addNumberColumn("CONCOD", "", parent.config.getLevelLimit(), "ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO");
		table.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		table.addText("CONTACTOS.NOMBREF", "Sujeto pasivo", 11);
		table.addJoin("PAGO", "CODIGO", "PAGOS");
		table.addTextCell("PAGOS.DOCUMENTO", "Documento", 20);
		table.addHiddenColumn("PAGOS.IMPORTE");
		table.addHiddenColumn("PAGOS.CAMBIO");
		// Amount is IMPORTE times CAMBIO rounded half up to cents. For example, 33.33 at rate 1.5
		// gives 49.995, shown as 50.00.
		table.addComputedDecimal("Importe", 9, 2,
				(Function<DataRow, Object>) data2 -> data2.getDecimal("PAGOS.IMPORTE")
						.multiply(data2.getDecimal("PAGOS.CAMBIO")).setScale(2, RoundingMode.HALF_UP));
	}

	@Override
	public void auxiliaryAction()
	{
		// Opens the PAGOS record whose code is the payment of the selected row.
		DataRow data;

		data = new DataRow("CODIGO");
		data.setValue("CODIGO", paymentField.getObject());

		getApplication().openRecord("PAGOS", data);
	}
}
