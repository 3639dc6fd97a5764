/*
 * Edits the header rows of the TIPOSART table, binding a code and a name field, keying rows by
 * CODIGO and allowing inserts. The constructor only configures the query, and buildPanel is called
 * afterwards to lay out the header fields above the owner's lines panel.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Form to edit article classification types.
 */

class ArticleTypeHeaderForm extends BaseForm {
    private TextField code = new TextField(10),
            name = new TextField(40);
    final ArticleTypeWindow owner;

    ArticleTypeHeaderForm(ArticleTypeWindow owner) {
	super(owner, "TIPOSART",
		"Tipos de clasificación de artículos");
	this.owner = owner;
	setInsertEnabled(true);
	configureQuery();
    }

    private void configureQuery() {
	DataRow table = getRow();
	table.bind("CODIGO", code);
	table.bind("NOMBRE", name);
	setKeyColumns("CODIGO");
	addIndex("CODIGO,NOMBRE");
	addSearchColumn(name, "Nombre");
    }

    final void buildPanel() {
	FormPanel datos = new FormPanel();
	datos.setBorder(new PanelBorder());
	datos.addRow("Código:", code);
	datos.addRow("Nombre de la clasificación:",
		name, new JLabel(Icons.FIELD_MARK));
	owner.registerFields(
		new JComponent[] {name} );
	getContentPanel().add(datos, BorderLayout.NORTH);
	// Needs owner.linesForm to exist already; the window constructs the lines form after this one
	// and calls buildPanel only after both exist.
	getContentPanel().add(owner.linesForm.createPanel(),
               BorderLayout.CENTER);
    }
}
