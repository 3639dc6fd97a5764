/*
 * Shows and edits the ARTTIPOS rows that pair an article with a type, as a detail of the owner's
 * header form. Rows are keyed by TIPO and ARTICULO, TIPO is kept as an unbound column shown hidden
 * in the grid, and the article name comes from an ARTICULOS lookup on the code.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ArticleTypeLinesForm extends FormBase {
	private TextField code = new TextField(15), name = new TextField(45);
	final ArticleTypeWindow owner;

	ArticleTypeLinesForm(ArticleTypeWindow owner) {
		super(owner, "ARTTIPOS", null);
		this.owner = owner;
		configureQuery();
		buildColumns();
	}

    private void configureQuery() {
	DataRow t = getRow();
	t.addColumn("TIPO");
	t.bind("ARTICULO", code);
	setKeyColumns("TIPO,ARTICULO");
	// owner.typesForm must already be set here, which is why the window constructs the header form
	// before this one.
	setMaster(owner.typesForm);
	addLookup(code, name, "ARTICULOS", "Artículo");
    }

    private void buildColumns() {
	CobrosTable table = createTable(9);
	table.addHiddenColumn("TIPO");
	table.addColumn("ARTICULO", "Código", 15,
		"TIPO,ARTICULO");
	table.addColumn(columnOf(name), "Nombre del artículo", 45);
    }

    final JComponent createPanel() {
	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Código:", code);
	form.addRow("Nombre del artículo:", name, new JLabel(Icons.FIELD_MARK));
	// Only the code field is registered here; the name is filled by the lookup.
	owner.registerFields(new JComponent [] {code} );
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(getTable(), BorderLayout.CENTER);
	panel.add(form, BorderLayout.SOUTH);
	return panel;
    }
}
