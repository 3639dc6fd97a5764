/*
 * Maintains rows of the CUENTAS table. Code, name and notes are bound to same-named columns, while
 * NIVEL and CACUM have no widget and are filled only by save(). The constructor sets the bindings,
 * the CODIGO key, the search columns and the required name, and buildForm lays the widgets out.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;

class AccountForm extends BaseForm {

	private TextField codeField = new TextField(4);
	private TextField nameField = new TextField(40);
	private TextArea notesField = new TextArea(2, 10);
	final AccountsFrame owner;

	AccountForm(AccountsFrame owner) {
		super(owner, "CUENTAS", "Cuentas");
		this.owner = owner;

		DataRow dataModel = getRow();
		dataModel.bind("CODIGO", codeField);
		dataModel.bind("NOMBRE", nameField);
		dataModel.bind("OBSERV", notesField);
		dataModel.addColumn("NIVEL");
		dataModel.addColumn("CACUM");
		setKeyColumns("CODIGO");

		addSearchColumn("CODIGO");
		addSearchColumn("NOMBRE");
		setRequired(nameField, "Nombre");
	}

	final void buildForm() {
		notesField.setLineWrap(true);
		notesField.setLineWrap(true);
		notesField.setTabFocus(false);

		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("C\u00f3digo:", codeField);
		panel.addRow("Nombre:", nameField);

		JPanel obsPanel = new JPanel(new BorderLayout());
		obsPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
		obsPanel.add(new JLabel(" Observaciones:"), BorderLayout.NORTH);
		obsPanel.add(notesField, BorderLayout.CENTER);

		Container contentPanel = getContentPanel();
		contentPanel.add(panel, BorderLayout.NORTH);
		contentPanel.add(obsPanel, BorderLayout.CENTER);
	}

	// Calcula el nivel y la cuenta acumuladora a partir del código
	@Override
	@SneakyThrows
	public void save() throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException, SocketException {

		DataRow dataModel = getRow();
		String code = codeField.getText();
		// The level is the code's length, and the accumulating account is the code minus its last
		// character: "4301" gives level 4 and CACUM "430", while a one-character code stores null.
		int level = code.length();
		dataModel.set("NIVEL", level);

		if (level == 1) {
			dataModel.set("CACUM", (Object) null);
		} else if (level > 1) {
			dataModel.set("CACUM", code.substring(0, level - 1));
		} else {
			// An empty code has level 0 and stops the save here, before anything is written.
			throw new SQLException("Validaci\u00f3n");
		}

		// Both derived columns are set before this call, so the base save writes them with the
		// rest of the row.
		super.save();
	}
}
