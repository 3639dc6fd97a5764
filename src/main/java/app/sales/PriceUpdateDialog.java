/*
 * Option dialog for the price update: two checks start from the purchase settings, and two amount
 * fields take financial and other expenses. The owner sets the amounts and the enabled state
 * before opening, and reads the checks and amounts after acceptance.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

class PriceUpdateDialog extends DataDialog
{
	final PriceUpdateAction owner;
	CheckBox updateSalePricesCheck = new CheckBox("Actualizar precios de venta");
	CheckBox confirmPriceChangesCheck = new CheckBox("Confirmar cambios de precios");
	DecimalField financialExpenses = new DecimalField(4, 2, false);
	DecimalField otherExpenses = new DecimalField(8, 2, false);

	PriceUpdateDialog(PriceUpdateAction owner)
	{
		super(owner.getContext(), owner.getTitle());
		this.owner = owner;

		initComponents();
		applyDependencies();
	}

	private void initComponents()
	{
		setFieldValue(updateSalePricesCheck, owner.settings.isUpdateSalePrices());
		setFieldValue(confirmPriceChangesCheck, owner.settings.isConfirmPriceChanges());

		// financial expenses are required only while the field is enabled
		bindRecord(financialExpenses, () -> {
			if (financialExpenses.isEnabled())
				if (financialExpenses.getObject() == null)
					throw new ValidationException("% Gastos financieros");
		});
		setFieldValue(otherExpenses, Amounts.ZERO);
	}

	private void applyDependencies()
	{
		FormPanel c = new FormPanel();
		c.setBorder(new CompoundBorder(new PanelBorder(), new EmptyBorder(4, 4, 4, 4)));
		c.append(updateSalePricesCheck);
		c.append(confirmPriceChangesCheck);

		// Forty spaces follow the percent sign, padding the trailing label of the financial
		// expenses row.
		StringBuilder spaces = new StringBuilder();
		for (int i = 0; i < 40; i++) spaces.append(' ');

		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder());
		p.addRow("Gastos financieros:", financialExpenses, "%" +spaces);
		// The owner's currency symbol labels the other expenses amount.
		p.addRow("Otros gastos:", otherExpenses, owner.company);

		JPanel root = new JPanel(new BorderLayout());
		root.add(c, BorderLayout.NORTH);
		root.add(p, BorderLayout.CENTER);
		getContentPane().add(root);
	}

}
