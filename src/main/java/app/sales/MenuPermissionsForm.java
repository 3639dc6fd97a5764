/*
 * Edits MENPERMISOS records, each with a code and a name, together with the menu entries chosen in
 * the owning dialog's menu panel. The constructor binds the two fields, marks CODIGO as key and
 * both columns as searchable, requires the name, and places the fields above the panel's scroll
 * pane. Saving sends the panel's selected codes as detail data, loading fills the panel from the
 * loaded code, and a new record starts with every menu selected.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

class MenuPermissionsForm extends BaseForm {

	private TextField codeField;
	private TextField nameField;
	final MenuPermissionsDialog owner;

	MenuPermissionsForm(MenuPermissionsDialog owner) {
		super(owner, "MENPERMISOS", "Permisos de menús");
		codeField = new LookupField(6);
		nameField = new TextField(40);
		this.owner = owner;
		setProcedure("FRM_MENPERMISOS");
		setAutoLoad(true);
		configureTable();
		buildLayout();
	}

	private void configureTable() {
		DataRow row = getRow();
		row.bind("CODIGO", codeField);
		row.bind("NOMBRE", nameField);
		setKeyColumns("CODIGO");
		addSearchColumn("CODIGO");
		addSearchColumn("NOMBRE");
		setRequired(nameField, "Nombre");
	}

	private void buildLayout() {
		FormPanel panel = new FormPanel();
		panel.addRow("Código:", codeField);
		panel.addRow("Nombre:", nameField);
		panel.setSpacing(4);
		getContentPanel().add(panel, BorderLayout.NORTH);
		getContentPanel().add(owner.menuPanel.createScrollPane(), BorderLayout.CENTER);
	}

	@Override
	public void insertRecord() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, java.sql.SQLException {
		// The selected menu codes are set as detail data before the superclass insert runs.
		setDetailData(owner.menuPanel.getSelectedCodes());
		super.insertRecord();
	}

	@Override
	public void updateRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, java.sql.SQLException {
		// Same as for inserts: the current selection is attached before the superclass update.
		setDetailData(owner.menuPanel.getSelectedCodes());
		super.updateRecord();
	}

	@Override
	public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		runTask(() -> {
			// The code field's value is cast to Integer, so a loaded record must carry a numeric
			// code.
			owner.menuPanel.loadPermissions((Integer) codeField.getObject());
		});
		owner.menuPanel.tree.repaint();
	}

	@Override
	public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.newRecord();
		owner.menuPanel.selectAll();
	}
}
