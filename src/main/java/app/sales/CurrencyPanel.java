/*
 * Edits currency records, binding code, name and symbol fields to the MONEDAS table and placing
 * the owning window's exchange-rate editor below them. Currency code 1 is handled apart in all
 * three overridden operations. save asks for confirmation before changing it. store commits and
 * reloads the application settings after a real change to it. delete refuses it. buildLayout is
 * called by the owning window once both panels exist, because it reads the window's exchange-rate
 * panel.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

class CurrencyPanel extends BaseForm
{
	private LookupField code = new LookupField(2);

	private TextField name = new TextField(20);

	private TextField symbol = new TextField(3);

	final CurrencyWindow parent;

	CurrencyPanel(CurrencyWindow parent)
	{
		super(parent, "MONEDAS", "Monedas");
		this.parent = parent;

		getRow().bind("CODIGO", code);
		getRow().bind("NOMBRE", name);
		getRow().bind("SIMBOLO", symbol);

		// CODIGO alone identifies a currency; the exchange-rate panel takes this panel as its
		// master.
		setKeyColumns("CODIGO");

		addIndex("CODIGO");
		addIndex("NOMBRE");
		setRequiredColumn("NOMBRE", "Nombre");
	}

	final void buildLayout()
	{
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Código:", code, "  Símbolo:");
		form.addRow(symbol);
		form.append("Nombre:", name, Icons.REMAINDER);
		parent.registerLastFields(new JComponent[]{name});

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		// Requires parent.exchangeRatePanel to exist already; CurrencyWindow's field initializers
		// create it before its constructor calls buildLayout.
		panel.add(parent.exchangeRatePanel.createEditorPanel(), BorderLayout.CENTER);

		getContentPanel().add(panel);
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		// The current binding is kept so the finally block can restore it whether the save goes
		// ahead, is declined or throws.
		BaseForm oldB = getBinding();

		try {
			// Currency 1 is the accounting currency: changes to it must be confirmed
			if (code.getInteger().intValue() == 1) {
				// An unchanged row skips the question. Declining the dialog returns without
				// saving, and the finally block still restores the binding.
				if (getRow().equals(getOriginalRow()) || RecordDialog.askModify(parent)) {
					setBinding(null);
				} else {
					return;
				}
			}

			super.save();
		} finally {
			setBinding(oldB);
		}
	}

	@Override
	@SneakyThrows
	public void store() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			SocketException
	{
		// The flag is taken before super.store() runs, so it compares the row as edited with the
		// row as originally loaded.
		boolean reload = (code.getInteger().intValue() == 1 && !getRow().equals(getOriginalRow()));

		super.store();

		if (reload) {
			// The transaction is committed before the settings are reloaded.
			getConnection().commit();
			getContext().reloadSettings();
		}
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		if (code.getInteger().intValue() == 1) {
			// Thrown before super.delete(), so currency 1 is never removed through this form.
			throw new SQLException("No se puede borrar la moneda 1 porque es la contable.");
		}

		super.delete();
	}
}
