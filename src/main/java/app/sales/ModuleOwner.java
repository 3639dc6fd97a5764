package app.sales;

import java.awt.BorderLayout;
import java.sql.Types;

import javax.swing.JPanel;

/**
 * The window of the saved queries (QUERYDEF, run by QueryDefinition): the definition with its
 * statement, and below it its parameters (ParamForm) and the users allowed to run it (UserQueryForm).
 */
class ModuleOwner extends BaseFrame {

    final BaseForm master;
    final ParamForm params;
    final UserQueryForm users;

    ModuleOwner(AppContext2 context) {
	super(context);
	setResizable(true);
	master = new BaseForm(this, "QUERYDEF", "Consultas");
	LookupField code = new LookupField(6);
	TextField name = new TextField(40), file = new TextField(30);
	TextArea description = new TextArea(3, 40), statement = new TextArea(8, 40);
	DataRow row = master.getRow();
	row.bind("CODIGO", code);
	row.bind("NOMBRE", name);
	row.bind("FICHERO", file);
	row.bind("DESCRIP", description);
	row.bind("SENTENCIA", statement);
	master.setKeyColumns("CODIGO");
	master.setAutoCode(true);
	master.addIndex("NOMBRE");
	master.setSearchFields("NOMBRE");
	master.setRequired(name, "Nombre");
	master.setRequired(file, "Fichero");
	master.setRequired(statement, "Sentencia");
	params = new ParamForm(this);
	users = new UserQueryForm(this);

	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.addRow("Código:", code);
	form.addRow("Nombre:", name);
	form.addRow("Fichero:", file);
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Sentencia", statement);
	tabs.addTab("Descripción", description);
	tabs.addTab("Parámetros", params.buildPanel());
	tabs.addTab("Usuarios", users.buildPanel());
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(form, BorderLayout.NORTH);
	panel.add(tabs, BorderLayout.CENTER);
	getContentPane().add(panel);
    }

    /** The types of a parameter (TIPO, as java.sql.Types), with an empty choice first when asked. */
    ComboBox createTypeCombo(boolean emptyOption) {
	ComboBox combo = new ComboBox(emptyOption);
	combo.addOption("Texto", Types.CHAR);
	combo.addOption("Entero", Types.INTEGER);
	combo.addOption("Decimal", Types.DECIMAL);
	combo.addOption("Fecha", Types.DATE);
	combo.addOption("Lógico", Types.BIT);
	return combo;
    }
}
