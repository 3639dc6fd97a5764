package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The article of the raw-materials window (RawMaterialWindow): its code and name, read from
 * ARTICULOS, and the cost that its breakdown gives; the raw materials of the article are the lines
 * of the window's ArticleBreakdownPanel.
 */
class ArticleForm extends BaseForm {

    final RawMaterialWindow owner;

    ArticleForm(RawMaterialWindow owner) {
	this.owner = owner;
	super(owner, "ARTICULOS", "Materias primas");
	DataRow row = getRow();
	row.bind("CODIGO", owner.articleCode);
	row.bind("NOMBRE", owner.articleName);
	setKeyColumns("CODIGO");
	// The articles are kept in their own window: here they are only chosen.
	setInsertEnabled(false);
	setDeleteEnabled(false);
	setFieldEnabled(owner.articleName, false);
	setFieldEnabled(owner.costField, false);
    }

    /** The cost of the article read is that of its raw materials. */
    @Override
    public void afterLoad() {
	owner.loadCost();
    }

    /** Lays out the article above the lines of its raw materials. */
    void createContentPanel() {
	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Artículo:", owner.articleCode, owner.articleName);
	form.addRow("Coste:", owner.costField);
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(form, BorderLayout.NORTH);
	panel.add(owner.bottomPanel.buildPanel(), BorderLayout.CENTER);
	getContentPanel().add(panel);
    }
}
