package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Ficha para clasificar a los clientes asociados con un artículo.
 */

class ArticleClassificationPanel extends FormBase {

	final ArticleFrame owner;

	private TextField type = new TextField(10);
	private TextField customerName = new TextField(39);

// Constructor
//------------------------------------------------------------------------------

ArticleClassificationPanel(ArticleFrame frame) {

	super(frame, "WARTCLITIPOS", "Clasificación de clientes");
	owner = frame;
	setAutoLoad(false);
	DataRow row = getRow();
	// ARTICULO has no field on screen and only completes the key with TIPO.
	row.addColumn("ARTICULO");
	row.bind("TIPO", type);

	// setMaster below reads frame.articlePanel, so ArticleFrame must build the article panel
	// before this one. CategoryPanel edits the same WARTCLITIPOS rows, keyed TIPO,ARTICULO.
	setKeyColumns("ARTICULO,TIPO");

	// Enlace con la ficha del artículo y búsqueda del tipo.

	setMaster(frame.articlePanel);
	addLookup(type, customerName, "TIPOSCLI", "Tipo");

	CobrosTable table = getTable();
	table.setVisibleRows(7);
	table.addColumn("TIPO", "Tipo", 10, "ARTICULO,TIPO");
	table.addColumn(columnOf(customerName), "Nombre", 40);
}

/**
 * Genera el panel con el formulario y la grilla.
 */

public JComponent buildContent() {

	// Formulario para insertar una línea.

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Tipo:", type);
	form.append(Icons.LOOKUP);
	owner.registerFields(new JComponent[]{type});

	form.addRow(" Nombre:", customerName);

	// Combina el formulario con la grilla sobre un panel.

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(getTable(), BorderLayout.CENTER);
	panel.add(form, BorderLayout.SOUTH);

	return panel;
}
}
