package app.sales;

import javax.swing.JComponent;

/**
 * The manufacturing series (FRM_FABSERIES): the code and name of each series of the manufacturing orders, the
 * warehouses of finished articles and of raw materials that its orders start with, and whether its orders are
 * automatic. The manufacturing windows look the series up in its list (FABSERIES).
 */
public class ManufacturingSeriesWindow extends BaseFrame {

    public ManufacturingSeriesWindow(AppContext2 session) {
	super(session);
	BaseForm form = new BaseForm(this, "FABSERIES", "Series de fabricación");
	form.setInsertEnabled(true);
	TextField code = new TextField(2, true), name = new TextField(40), entryName = new TextField(40), exitName = new TextField(40);
	LookupField entry = new LookupField(3), exit = new LookupField(3);
	CheckBox automatic = new CheckBox("Fabricación automática");
	DataRow t = form.getRow();
	t.bind("CODIGO", code);
	t.bind("NOMBRE", name);
	t.bind("ALMENT", entry);
	t.bind("ALMSAL", exit);
	t.bind("AUTOMATICA", automatic);
	form.setKeyColumns("CODIGO");
	form.addIndex("CODIGO");
	form.addSearchColumn("NOMBRE", "Nombre");
	form.setRequired(name, "Nombre");
	form.setDefault(automatic, Boolean.FALSE);
	form.addLookup(entry, entryName, "ALMACENES", "Almacén de acabados");
	form.addLookup(exit, exitName, "ALMACENES", "Almacén de materias primas");
	FormPanel panel = new FormPanel();
	panel.addRow("Código:", code);
	panel.addRow("Nombre:", name);
	panel.addRow("Almacén de acabados:", entry, entryName);
	panel.addRow("A. de materias primas:", exit, exitName);
	panel.addRow("", automatic, Icons.FIELD_MARK);
	registerFields(new JComponent[] { automatic });
	getContentPane().add(panel);
    }

    public static TableDefinition createList(AppContext2 session) {
	return new TableDefinition(session, "Series de fabricación", "FABSERIES", 2, 40);
    }
}
