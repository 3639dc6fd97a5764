package app.sales;

import javax.swing.JComponent;

/**
 * The raw materials of the article of the raw-materials window (RawMaterialWindow): the lines of
 * ARTICDESGL, each a raw material with the units that one unit of the article takes.
 */
class ArticleBreakdownPanel extends FormBase {

    final RawMaterialWindow owner;
    private final TextField material = new TextField(15);
    private final TextField materialName = new TextField(45);

    ArticleBreakdownPanel(RawMaterialWindow owner) {
	this.owner = owner;
	super(owner, "ARTICDESGL", "Materias primas");
	DataRow row = getRow();
	row.addColumn("ARTICULO");
	row.bind("MATPRIMA", material);
	row.bind("UNIDADES", owner.quantityField);
	setKeyColumns("ARTICULO,MATPRIMA");
	setMaster(owner.topPanel);
	addLookup(material, materialName, "ARTICULOS", "Materia prima");
	setRequired(material, "Materia prima");
	setDefault(owner.quantityField, Amounts.ONE);
	setFieldEnabled(materialName, false);
	CobrosTable table = createTable(9);
	table.addColumn("MATPRIMA", "Artículo", 15, "ARTICULO,MATPRIMA");
	table.addJoin("MATPRIMA", "CODIGO", "ARTICULOS A");
	table.addColumn("A.NOMBRE", "Nombre", 45);
	table.addDecimalColumn("UNIDADES", "Unidades", 9, 3);
    }

    /** The article's cost follows its raw materials. */
    @Override
    public void afterSave() {
	owner.loadCost();
    }

    /** The lines above the fields of the one edited. */
    JComponent buildPanel() {
	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Materia prima:", material, materialName);
	form.addRow("Unidades:", owner.quantityField);
	SplitPane split = new SplitPane(true, getTable(), form);
	split.setResizeWeight(1.0);
	return split;
    }
}
