/*
 * Lists and edits the CLITIPOS rows that link customers to the type shown in the frame's main
 * form, keyed by TIPO and CLIENTE. setupFields binds the customer code, ties its name to CLIENTES
 * and makes the main type form the master. setupGrid adds a nine-row table with TIPO hidden.
 * buildContent is called by the main form and places an entry form under the grid.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Clientes asociados con un tipo de cliente.
 */

class CustomerTypeCustomersPanel extends FormBase {

	final CustomerTypeFrame owner;

	private TextField code = new LookupField(6);
	private TextField name = new TextField(40);

// Constructor
//------------------------------------------------------------------------------

CustomerTypeCustomersPanel(CustomerTypeFrame frame) {

	super(frame, "CLITIPOS", "Clientes");
	owner = frame;
	setupFields();
	setupGrid();
}

private void setupFields() {

	DataRow row = getRow();
	row.addColumn("TIPO");
	row.bind("CLIENTE", code);

	setKeyColumns("TIPO,CLIENTE");
	setAutoLoad(false);
	// Autoload is switched off just above, and the rows follow whatever record is loaded in the
	// frame's main type form.
	setMaster(owner.articlesFrame);
	Dictionaries.bind(this, code, name, "CLIENTES", "Cliente");
}

private void setupGrid() {

	CobrosTable grid = createTable(9);
	grid.addHiddenColumn("TIPO");
	// The visible customer column repeats the TIPO,CLIENTE key used by the row.
	grid.addColumn("CLIENTE", " Cliente ", 6, "TIPO,CLIENTE");
	grid.addColumn(columnOf(name), "Nombre", 40);
}

final JComponent buildContent() {

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Cliente:", code);
	form.addRow("Nombre:", name, new JLabel(Icons.LOOKUP));

	owner.registerFields(new JComponent[]{code});

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(getTable(), BorderLayout.CENTER);
	panel.add(form, BorderLayout.SOUTH);
	return panel;
}
}
