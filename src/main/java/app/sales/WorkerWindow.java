package app.sales;

import java.awt.BorderLayout;

import lib.util.ConstantValue;

/**
 * The workers (FRM_OPERARIOS): a worker is a contact of type O (CONTACTOS, with its name and e-mail) with its OPERARIOS row, stored by
 * FRM_OPERARIOS: department, category, work centre, Social Security number, hour costs (working days and
 * holidays) and whether it is active. The jobs, contracts and time records look it up in its list (OPERARIOS).
 */
public class WorkerWindow extends BaseFrame {

    /** The worker's name and e-mail (where the time-record mail sends his record), kept in its contact row. */
    final TextField name = new TextField(40), email = new TextField(40, 120);

    public WorkerWindow(AppContext2 context, AccountingParams params) {
	super(context);
	setResizable(true);
	BaseForm form = new BaseForm(this, "OPERARIOS", "Operarios");
	form.setProcedure("FRM_OPERARIOS");
	form.setInsertEnabled(true);
	ConstantValue type = new ConstantValue("O");
	LookupField code = new LookupField(params.getLevelLimit()), category = new LookupField(3), centre = new LookupField(3);
	TextField department = new TextField(2, true), departmentName = new TextField(30),
		categoryName = new TextField(30), centreName = new TextField(40), socialSecurity = new TextField(20, true);
	DecimalField dayCost = new DecimalField(8, 2, false), dayHours = new DecimalField(5, 2, false), hourCost = new DecimalField(6, 2, false),
		holidayHourCost = new DecimalField(6, 2, false);
	CheckBox active = new CheckBox("Activo"), webHours = new CheckBox("Registro de horas por web");
	DataRow row = form.getRow();
	row.bind("TIPO", type);
	row.bind("CODIGO", code);
	row.bind("DEPARTAMENTO", department);
	row.bind("CATEGORIA", category);
	row.bind("CENTRO", centre);
	row.bind("NAFSS", socialSecurity);
	row.bind("ACTIVO", active);
	row.bind("COSTEDIA", dayCost);
	row.bind("HORASDIA", dayHours);
	row.bind("COSTEHORA", hourCost);
	row.bind("COSTEHORAF", holidayHourCost);
	row.bind("HORAWEB", webHours);
	DataRow contact = new DataRow();
	contact.bind("TIPO", type);
	contact.bind("CODIGO", code);
	contact.bind("NOMBREF", name);
	contact.bind("EMAIL", email);
	form.addSubRecord("TIPO,CODIGO", contact, "CONTACTOS");
	form.setKeyColumns("CODIGO");
	form.addIndex("CODIGO");
	form.setRequired(name, "Nombre");
	form.setRequired(department, "Departamento");
	form.addLookup(department, departmentName, "DEPARTAMENTOS", "Departamento");
	form.addLookup(category, categoryName, "CATEGORIAS", "Categoría");
	form.addLookup(centre, centreName, "CENTROSTRAB", "Centro de trabajo");
	form.setDefault(active, Boolean.TRUE);
	form.setDefault(webHours, Boolean.FALSE);
	for (DecimalField f : new DecimalField[] { dayCost, dayHours, hourCost, holidayHourCost }) form.setDefault(f, Amounts.ZERO);
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Código:", code, "  ", active);
	panel.addRow("Nombre:", name);
	panel.addRow("e-mail:", email);
	panel.addRow("Departamento:", department, departmentName);
	panel.addRow("Categoría:", category, categoryName);
	panel.addRow("Centro de trabajo:", centre, centreName);
	panel.addRow("Nº afiliación S.S.:", socialSecurity);
	panel.addRow("Coste día:", dayCost, "  Horas día:", dayHours);
	panel.addRow("Coste hora:", hourCost, "  Festivos:", holidayHourCost);
	panel.addRow("", webHours);
	getContentPane().add(panel, BorderLayout.NORTH);
    }

    public static TableDefinition createList(AppContext2 context, AccountingParams params) {
	TableDefinition table = new TableDefinition(context, "Operarios", "OPERARIOS", "CODIGO");
	table.addColumn("CODIGO", "Código", params.getLevelLimit(), "CODIGO");
	table.addJoin("TIPO,CODIGO", "TIPO,CODIGO", "CONTACTOS C");
	table.addColumn("C.NOMBREF", "Nombre", 40);
	table.addColumn("DEPARTAMENTO", "D", 2);
	return table;
    }
}
