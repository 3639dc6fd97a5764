/*
 * Edits inventory header rows in INVENCAB, keyed by account, with a read-only total and a
 * read-only balance. Two lookups read the CUENTAS table. The one by movement level and code fills
 * in the account name. The one by code alone loads debit and credit columns for 14 periods into
 * accountEntries. A row listener sums those columns into the balance field. buildLayout places the
 * form above the owning window's lines panel, so that panel must exist when it is called.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Container;
import java.math.BigDecimal;

import javax.swing.JComponent;

class InventoryPanel extends BaseForm
{
	TextField account;
	private TextField name;
	private DecimalField balance;
	DecimalField total;
	private DataRow accountEntries;

	final InventoryWindow parent;

	InventoryPanel(InventoryWindow parent)
	{
		super(parent, "INVENCAB", "Inventario");
		this.parent = parent;

		account = new AccountCombo(parent.accounting);
		name = new TextField(40);
		balance = new DecimalField(9, 2);
		total = new DecimalField(9, 2);
		accountEntries = new DataRow();

		DataRow data = getRow();
		data.bind("CUENTA", account);
		data.bind("TOTAL", total);

		setKeyColumns("CUENTA");

		getOriginalRow().bind("TOTAL", total);

		DataRow data2;

		data2 = new DataRow();
		// NIVEL is supplied by the accounting object's movement level rather than by a field, so
		// this lookup only matches accounts at that level.
		data2.bind("NIVEL", parent.accounting::getMovementLevel);
		data2.bind("CODIGO", account);
		data2.bind("NOMBRE", name);

		addLookup("NIVEL,CODIGO", data2, "CUENTAS", "CUENTA");

		accountEntries.bind("CODIGO", account);
		accountEntries.bind("NOMBRE", name);

		// Adds columns DEBE0 to DEBE13 and HABER0 to HABER13. The listener below loops over the
		// same 14 indexes, so both counts must change together.
		for (int i = 0; i < 14; ++i) {
			accountEntries.addColumn("DEBE" + i);
			accountEntries.addColumn("HABER" + i);
		}

		addLookup("CODIGO", accountEntries, "CUENTAS", "Cuenta");
		setFieldEnabled(balance, false);
		setFieldEnabled(total, false);
		setDefault(total, Amounts.ZERO);
		// Balance of the account: sum of debit minus credit over the 14 periods
		addRowListener(() -> {
			// Starting at zero means an account whose columns are all null shows a balance of 0.
			BigDecimal sum = BigDecimal.valueOf(0);

			for (int i = 0; i < 14; ++i) {
				BigDecimal debe = accountEntries.getDecimal("DEBE" + i);
				BigDecimal haber = accountEntries.getDecimal("HABER" + i);

				// A null side counts as zero. DEBE0=100, HABER0=40, DEBE1=10
				// with HABER1 null gives 70.
				if (debe != null) {
					sum = sum.add(debe);
				}
				if (haber != null) {
					sum = sum.subtract(haber);
				}
			}

			balance.setObject(sum);
		});
	}

	final void buildLayout()
	{
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Cuenta:", account, name);
		form.addRow("Saldo:", balance);
		form.append("  Total:");
		form.addRow(total);
		form.append(Icons.REMAINDER);
		parent.registerLastFields(new JComponent[]{account});

		Container f = getContentPanel();
		f.add(form, BorderLayout.NORTH);
		f.add(parent.linesPanel.createPanel(), BorderLayout.CENTER);
	}
}
