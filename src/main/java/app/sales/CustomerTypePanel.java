/*
 * Edits one TIPOSCLI record: a code and a required name, both searchable, with inserting enabled.
 * The owning frame calls buildContent after every dependent panel exists. buildContent puts the
 * form at the top and, below it, tabs holding the frame's customer, category and article panels.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Ficha de un tipo de cliente web.
 */

class CustomerTypePanel extends BaseForm {

	final CustomerTypeFrame owner;

	private TextField code = new TextField(10);
	private TextField name = new TextField(40);

// Constructor
//------------------------------------------------------------------------------

CustomerTypePanel(CustomerTypeFrame frame) {

	super(frame, "TIPOSCLI", "Tipos de clasificación de clientes");
	owner = frame;
	setInsertEnabled(true);
	setupFields();
}

private void setupFields() {

	DataRow row = getRow();
	row.bind("CODIGO", code);
	row.bind("NOMBRE", name);

	setKeyColumns("CODIGO");
	setSearchFields("CODIGO,NOMBRE");
	setRequired(name, "Nombre");
}

final void buildContent() {

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Código:", code);
	form.addRow("Nombre:", name, new JLabel(Icons.LOOKUP));

	// Here the name field is registered with the frame, unlike the dependent panels, which
	// register their code fields.
	owner.registerFields(new JComponent[]{name});

	TabbedPane tabs = new TabbedPane();
	// Each dependent panel builds its own grid and form. The label passed to each CategoryPanel
	// must match the one it was constructed with.
	tabs.addTab("Clientes", owner.customerTypesFrame.buildContent());
	tabs.addTab("Categorías", owner.categories.buildContent("Categoría"));
	tabs.addTab("Artículos", owner.articles.buildContent("Artículo"));

	getContentPanel().add(form, BorderLayout.NORTH);
	getContentPanel().add(tabs, BorderLayout.CENTER);
}
}
