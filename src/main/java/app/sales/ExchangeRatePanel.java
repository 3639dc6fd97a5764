/*
 * Edits dated exchange rates for the currency shown in the owning window's currency panel, which
 * acts as its master. Rows are keyed by currency and date, and a validator rejects a null rate.
 * createEditorPanel places the rate list beside the date and rate fields for use in the currency
 * panel's layout.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ExchangeRatePanel extends FormBase
{
	private TextField date = new DateField();

	private TextField rate = new DecimalField(9, 6);

	final CurrencyWindow parent;

	ExchangeRatePanel(CurrencyWindow parent)
	{
		super(parent, "CAMBIOS", "Cambios");
		this.parent = parent;

		// MONEDA has no field of its own; together with FECHA it forms the key.
		getRow().addColumn("MONEDA");
		getRow().bind("FECHA", date);
		getRow().bind("CAMBIO", rate);

		setKeyColumns("MONEDA,FECHA");

		setMaster(parent.currencyPanel);
		addValidator(() -> {
			if (getRow().isNull("CAMBIO")) {
				throw new ValidationException("Cambio");
			}
		});

		CobrosTable table = createTable(4);
		table.setVisibleRows(4);
		// The list sorts by currency and then by date, both descending, so the newest rate comes
		// first.
		table.addColumn("FECHA", "Fecha", "MONEDA DESC,FECHA DESC");
		table.addDecimalColumn("CAMBIO", "Cambio", 9, 6);
	}

	final JComponent createEditorPanel()
	{
		FormPanel rightForm = new FormPanel();
		rightForm.setBorder(new PanelBorder());
		rightForm.append("Fecha:");
		rightForm.append(date);
		rightForm.append("Cambio:");
		rightForm.append(rate);
		rightForm.append(Icons.REMAINDER);
		parent.registerLastFields(new JComponent[]{rate});

		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(getTable(), BorderLayout.WEST);
		rightPanel.add(rightForm, BorderLayout.CENTER);

		return rightPanel;
	}
}
