package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Form to edit article classification types.
 */

class ArticleTypeForm2 extends BaseForm {
    private TextField code = new TextField(10),
            name = new TextField(40);
    final ArticleTypeWindow owner;

    ArticleTypeForm2(ArticleTypeWindow owner) {
	super(owner, "TIPOSART",
		"Tipos de clasificación de artículos");
	this.owner = owner;
	// Auto-insert is on, so new types can be created from this form.
	setAutoInsert(true);
	configureQuery();
    }

    private void configureQuery() {
	DataRow table = dataRow();
	table.addColumn("CODIGO", code);
	table.addColumn("NOMBRE", name);
	setKey("CODIGO");
	setSort("CODIGO,NOMBRE");
	// Types can be searched by name.
	addSearchField(name, "Nombre");
    }

    final void buildPanel() {
	GroupPanel datos = new GroupPanel();
	datos.setBorder(new PanelBorder());
	datos.add("Código:", code);
	datos.add("Nombre de la clasificación:",
		name, new JLabel(Icons.FIELD_MARK));
	owner.setFocusOrder(
		new JComponent[] {name} );
	contentPane().add(datos, BorderLayout.NORTH);
	// Needs owner.linesForm to be built before this method is called.
	contentPane().add(owner.linesForm.createPanel(),
               BorderLayout.CENTER);
    }
}
