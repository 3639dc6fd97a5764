/*
 * Shows payment orders from ORDENESPAGO. Inserts are disabled and most fields are read-only. A
 * query join fetches the number of effects and their total amount for the order code, and the bank
 * code and name come from the BANCOS dictionary. buildLayout places the owning window's effects
 * table below the form, so the window creates both panels before calling it. Deleting runs a
 * stored procedure, and the menu opens another form with the current row.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.PreparedStatement;

import javax.swing.JComponent;

import lombok.SneakyThrows;

class PaymentOrderPanel extends BaseForm
{
	private TextField code = new LookupField(6);

	private TextField date = new DateField();

	private TextField chargeDate = new DateField();

	private TextField bank;

	private TextField bankName;
	private LookupField effectCount;
	private DecimalField amount;

	private TextField accountingEntry;

	final PaymentOrderWindow parent;

	PaymentOrderPanel(PaymentOrderWindow parent)
	{
		super(parent, "ORDENESPAGO", "Órdenes de pago");
		this.parent = parent;

		bank = new LookupField(parent.config.getLevelLimit());
		bankName = new TextField(40);
		effectCount = new LookupField(6);
		amount = new DecimalField(9, 2);

		accountingEntry = new LookupField(6);

		setInsertEnabled(false);
		setMenuEnabled(true);

		configureFields();
	}

	private void configureFields()
	{
		DataRow data = getRow();

		data.bind("CODIGO", code);
		data.bind("FECHA", date);
		data.bind("FCARGO", chargeDate);
		data.bind("BANCO", bank);
		data.bind("ASIENTO", accountingEntry);

		setKeyColumns("CODIGO");

		addIndex("CODIGO");

		Dictionaries.bind(this, bank, bankName, "BANCOS");

		DataRow data2;

		data2 = new DataRow();
		data2.bind("CODIGO", code);
		data2.bind("NUMERO", effectCount);
		data2.bind("IMPORTE", amount);

		// Number of effects and total amount of the order
		addQueryJoin("CODIGO", data2,
				"QUERY('NUMERO INTEGER,IMPORTE DECIMAL',"
						+ "'SELECT COUNT,SUM(P.CAMBIO*P.IMPORTE) FROM PAGOSORDEN,PAGOS P "
						+ "WHERE ORDEN=? AND PAGO=P.CODIGO')", true);

		setFieldEnabled(date, false);
		setFieldEnabled(chargeDate, false);
		setFieldEnabled(bank, false);
		setFieldEnabled(amount, false);
		setFieldEnabled(accountingEntry, false);

		parent.registerLastFields(new JComponent[]{code});
	}

	final void buildLayout()
	{
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Número:", code);
		form.addRow(" Fecha:", date);
		form.addRow(" Fecha de cargo:", chargeDate);
		form.append(" Efectos:", effectCount);
		form.addGap(2);
		form.addRow("Banco:", bank);
		form.addRow(bankName);

		// The accounting entry field is only shown in debug mode, although it is bound in every
		// mode.
		if (AccountingParams.isDebugMode()) {
			form.addRow(" Asiento:", accountingEntry);
		}

		form.append(" Importe:", amount);

		Container f = getContentPanel();
		f.add(form, BorderLayout.NORTH);
		f.add(parent.effectsPanel.getTable(), BorderLayout.CENTER);
	}

	@Override
	@SneakyThrows
	public void deleteRecord()
	{
		// Deletion is done by the ORDENESPAGO_DELETE procedure, with the order code as its only
		// argument, in place of the inherited row delete.
		try (PreparedStatement ps = getConnection().prepareStatement("CALL ORDENESPAGO_DELETE (?)")) {
			ps.setObject(1, code.getObject());
			ps.executeUpdate();
		}
	}

	@Override
	public void showMenu()
	{
		// Without a code there is no current order, so the menu does nothing.
		if (code.getObject() != null) {
			getContext().openForm("OrdenesPagoDisco", getRow());
		}
	}
}
