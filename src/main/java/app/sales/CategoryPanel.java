/*
 * Edits the rows of a relation table that links the customer type shown in the frame's main form
 * (TIPO) to entries of another table. The relation table, the looked-up table, the key column and
 * the label are all passed in, so one class serves both categories and articles. setupFields binds
 * the key and its name lookup and makes the frame's type form the master. setupGrid adds a
 * nine-row list, and buildContent places the entry form under it.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Ficha de asignación de categorías o artículos a un tipo de cliente web.
 */

class CategoryPanel extends FormBase {

	final CustomerTypeFrame owner;

	private TextField code = new TextField(15);
	private TextField name = new TextField(40);

// Constructor
//------------------------------------------------------------------------------

CategoryPanel(CustomerTypeFrame frame, String relationTable, String table, String keyField, String label) {

	// The title is the label plus an s; for example, Categoría gives Categorías.
	super(frame, relationTable, label + 's');
	owner = frame;
	setupFields(table, keyField, label);
	setupGrid(keyField, label);
}

private void setupFields(String table, String keyField, String label) {

	DataRow row = getRow();
	row.addColumn("TIPO");
	row.bind(keyField, code);

	// Rows are identified by type plus the passed key; for example, TIPO,CATEGORIA or
	// TIPO,ARTICULO.
	setKeyColumns("TIPO," + keyField);
	setAutoLoad(false);
	setMaster(owner.articlesFrame);
	addLookup(code, name, table, label);
}

private void setupGrid(String keyField, String label) {

	CobrosTable grid = createTable(9);
	grid.addHiddenColumn("TIPO");
	// The visible key column uses the same TIPO-plus-key order as the row keys set in setupFields.
	grid.addColumn(keyField, label, 15, "TIPO," + keyField);
	grid.addColumn(columnOf(name), "Nombre", 40);
}

JComponent buildContent(String label) {

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow(label + ':', code);
	form.addRow("Nombre:", name, new JLabel(Icons.LOOKUP));

	owner.registerFields(new JComponent[]{code});

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(getTable(), BorderLayout.CENTER);
	panel.add(form, BorderLayout.SOUTH);
	return panel;
}
}
