package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Detail of the currency form: one exchange rate per MONEDA and FECHA.
 */
class ExchangeRatePanel extends FormBase
{
	private TextField date = new DateField();

	private TextField rate = new DecimalField(9, 6);

	final CurrencyWindow parent;

	ExchangeRatePanel(CurrencyWindow parent)
	{
		super(parent, "CAMBIOS", "Cambios");
		this.parent = parent;

		// MONEDA has no field of its own but is part of the key with FECHA.
		getDataRow().addColumn("MONEDA");
		getDataRow().bind("FECHA", date);
		getDataRow().bind("CAMBIO", rate);

		setKeyColumns("MONEDA,FECHA");

		setMaster(parent.currencyPanel);
		// An empty rate is rejected with the message "Cambio".
		addValidator(() -> {
			if (getDataRow().isEmpty("CAMBIO")) {
				throw new ValidationException("Cambio");
			}
		});

		CobrosTable table = createTable(4);
		table.setVisibleRows(4);
		table.addDateColumn("FECHA", "Fecha", "MONEDA DESC,FECHA DESC");
		table.addDecimalColumn("CAMBIO", "Cambio", 9, 6);
	}

	/**
	 * Called from CurrencyPanel.buildLayout. It makes the rate field the window's last component.
	 */
	final JComponent createEditorPanel()
	{
		FormPanel rightForm = new FormPanel();
		rightForm.setBorder(new PanelBorder());
		rightForm.addCellLabel("Fecha:");
		rightForm.addCellField(date);
		rightForm.addCellLabel("Cambio:");
		rightForm.addCellField(rate);
		rightForm.addFiller(Icons.REMAINDER);
		parent.setLastComponents(new JComponent[]{rate});

		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(getTablePanel(), BorderLayout.WEST);
		rightPanel.add(rightForm, BorderLayout.CENTER);

		return rightPanel;
	}
}
