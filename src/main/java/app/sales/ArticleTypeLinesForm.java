package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Articles assigned to a type, keyed by TIPO and ARTICULO, with TIPO coming from the types form.
 */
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
	DataRow t = dataRow();
	t.addColumn("TIPO");
	t.addColumn("ARTICULO", code);
	setKey("TIPO,ARTICULO");
	// owner.typesForm must already exist when this form is built.
	addField(owner.typesForm);
	addLookup(code, name, "ARTICULOS", "Artículo");
    }

    private void buildColumns() {
	CobrosTable table = createTable(9);
	table.addHiddenColumn("TIPO");
	table.addSearchColumn("ARTICULO", "Código", 15,
		"TIPO,ARTICULO");
	table.addLookupColumn(keyOf(name), "Nombre del artículo", 45);
    }

    final JComponent createPanel() {
	GroupPanel form = new GroupPanel();
	form.setBorder(new PanelBorder());
	form.add("Código:", code);
	form.add("Nombre del artículo:", name, new JLabel(Icons.FIELD_MARK));
	// Focus starts on the article code.
	owner.setFocusOrder(new JComponent [] {code} );
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(grid(), BorderLayout.CENTER);
	panel.add(form, BorderLayout.SOUTH);
	return panel;
    }
}
