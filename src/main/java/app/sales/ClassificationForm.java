/*
 * Edits the classification types of the current contact as a detail table under the window's main
 * form, linked on CODIGO. All three table names come from owner.table. For a table named CLIENTES,
 * rows live in CLITIPOS, the key column is CLIENT and types are looked up in TIPOSCLI.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ClassificationForm extends FormBase {
	final ContactWindow owner;
	private TextField typeCode = new TextField(10);
	private TextField typeName = new TextField(39);

	ClassificationForm(ContactWindow owner) {
		super(owner, owner.table.substring(0, 3) + "TIPOS", "Clasificaci\u00f3n");
		this.owner = owner;
		// Without modify permission on the owner's table, the list is read-only and accepts no
		// inserts.
		if (!getContext().getHiddenItems().canModify(owner.table)) {
			setEditable(false);
			setInsertEnabled(false);
		}
		configureFields();
	}

	private void configureFields() {
		String keyField = owner.table.substring(0, owner.table.length() - 2);
		String lookupTable = "TIPOS" + owner.table.substring(0, 3);

		DataRow row = getRow();
		row.addColumn(keyField);
		row.bind("TIPO", this.typeCode);

		setKeyColumns(keyField + ",TIPO");
		setMaster(owner.mainForm, "CODIGO");
		addLookup(this.typeCode, this.typeName, lookupTable, "Tipos");

		CobrosTable table = getTable();
		table.addColumn("TIPO", "Tipo", 10, keyField + ",TIPO");
		table.addColumn(columnOf(this.typeName), "Nombre", 40);
	}

	final JComponent buildPanel() {
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Tipo:", this.typeCode);
		form.append(Icons.LOOKUP);
		owner.registerFields(new JComponent[] { this.typeCode });
		form.addRow("  Nombre:", this.typeName);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		panel.add(form, BorderLayout.SOUTH);
		return panel;
	}
}
