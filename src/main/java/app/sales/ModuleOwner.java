package app.sales;

import java.awt.BorderLayout;
import java.sql.Types;

import javax.swing.JComponent;

/**
 * The saved queries (QUERYDEF) that the QUERYDEF procedure runs by name: the statement, its
 * parameters (QUERYPAR, ParamForm) and the users that may run it (QUERYUSR, UserQueryForm).
 */
public class ModuleOwner extends BaseFrame {

    final BaseForm master;
    final ParamForm paramForm;
    final UserQueryForm userForm;

    private final LookupField codeField = new LookupField(6);
    private final TextField nameField = new TextField(40);
    private final TextField fileField = new TextField(30);
    private final TextArea descriptionArea = new TextArea(3, 60);
    private final TextArea statementArea = new TextArea(8, 60);

    public ModuleOwner(AppContext2 context) {
	super(context);
	setResizable(true);
	master = new BaseForm(this, "QUERYDEF", "Consultas");
	DataRow row = master.getRow();
	row.bind("CODIGO", codeField);
	row.bind("NOMBRE", nameField);
	row.bind("FICHERO", fileField);
	row.bind("DESCRIP", descriptionArea);
	row.bind("SENTENCIA", statementArea);
	master.setKeyColumns("CODIGO");
	master.setSearchFields("CODIGO,NOMBRE");
	master.setRequired(nameField, "Nombre");
	master.setRequired(fileField, "Fichero");
	master.setRequired(statementArea, "Sentencia");
	paramForm = new ParamForm(this);
	userForm = new UserQueryForm(this);

	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Código:", codeField);
	panel.addRow("Nombre:", nameField);
	panel.addRow("Fichero:", fileField);
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Sentencia", statementArea);
	tabs.addTab("Descripción", descriptionArea);
	tabs.addTab("Parámetros", paramForm.buildPanel());
	tabs.addTab("Usuarios", userForm.buildPanel());
	master.getContentPanel().add(panel, BorderLayout.NORTH);
	master.getContentPanel().add(tabs, BorderLayout.CENTER);
	// Registered last: the window opens on the name of the query.
	registerFields(new JComponent[] { nameField });
    }

    /** The types a parameter (TIPO of QUERYPAR) may take, by their JDBC type code. */
    ComboBox createTypeCombo(boolean emptyOption) {
	ComboBox combo = new ComboBox(emptyOption);
	combo.addOption("Carácter", Types.CHAR);
	combo.addOption("Entero", Types.INTEGER);
	combo.addOption("Decimal", Types.DECIMAL);
	combo.addOption("Fecha", Types.DATE);
	combo.addOption("Lógico", Types.BIT);
	return combo;
    }
}
