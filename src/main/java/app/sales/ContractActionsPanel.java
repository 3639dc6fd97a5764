/*
 * Edits the action lines (Actuaciones) of a contract as a detail form under the owning
 * ContractForm's contract panel, keyed by contract and line number. The constructor creates the
 * fields, binds them to row columns, adds lookups, defaults and validators, and then defines the
 * grid columns. buildPanel later places that grid beside a tabbed editor whose second tab is the
 * parent's action work-order table. Most of this setup reads from the parent: the session level
 * limit, the contract panel, the period validator and the notices table. The parent must therefore
 * have all of these ready before this panel is built.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

class ContractActionsPanel extends FormBase {
    private TextField line;
    private DateField firstAction;
    private TextField department;
    private TextField departmentName;
    private TextField operator;
    private TextField operatorName;
    private TextField period;
    private ComboBox type;
    private DecimalField hourlyPrice;
    private TextArea descriptionArea;
    /**
     * Owning form; it supplies the session, the master contract panel, the shared period validator
     * and the notices table used below.
     */
    final ContractForm parent;

    ContractActionsPanel(final ContractForm owner) {
        super(owner, "CTOSACT", "Actuaciones");
        this.parent = owner;
        this.line = new LookupField(4);
        this.firstAction = new DateField();
        this.department = new TextField(2);
        this.departmentName = new TextField(30);
        // The operator code width comes from the session's level limit, the same source the grid's
        // Operario column uses.
        this.operator = new LookupField(this.parent.session.getLevelLimit());
        this.operatorName = new TextField(40);
        this.period = new LookupField(3, false);
        this.type = new ComboBox(false);
        this.hourlyPrice = new DecimalField(5, 2, false);
        this.descriptionArea = new TextArea(2, 2);
        this.type.addOption("Aviso", "A");
        this.type.addOption("Trabajo", "T");
        // Choosing No stores null in TIPO, so a line with no part type leaves that column empty;
        // new lines default to A.
        this.type.addOption("No", null);
        this.bindColumns(this.getRow());
        this.bindFields();
        this.buildColumns();
    }

    protected void bindColumns(final DataRow dataRow) {
        // CONTRATO is a row column with no field of its own; together with LINEA it forms the key
        // set in bindFields.
        dataRow.addColumn("CONTRATO");
        dataRow.bind("FECHAINI", this.firstAction);
        dataRow.bind("LINEA", this.line);
        dataRow.bind("DEPARTAMENTO", this.department);
        dataRow.bind("OPERARIO", this.operator);
        dataRow.bind("PERIODO", this.period);
        dataRow.bind("TIPO", this.type);
        dataRow.bind("PRECIOHORA", this.hourlyPrice);
        dataRow.bind("DESCRIP", this.descriptionArea);
    }

    private void bindFields() {
        this.setKeyColumns("CONTRATO,LINEA");
        // Makes this form a detail of the contract panel, so its lines hang under the contract
        // shown there.
        this.setMaster(this.parent.contractPanel);
        this.addLookup(this.department, this.departmentName, "DEPARTAMENTOS", "Departamento");
        Dictionaries.bind(this, this.operator, this.operatorName, "OPERARIOS", "Operario");
        this.setDefault(this.firstAction, XDate.CURRENT);
        this.setRequired(this.department, "Departamento");
        this.setDefault(this.type, "A");
        // Uses the parent's shared validator: an empty period fails with the label Periodo, and
        // zero or a negative number is rejected.
        this.parent.addPeriodValidator(this, this.period, "Periodo");
    }

    private void buildColumns() {
        final CobrosTable grid = this.createTable(9);
        grid.addColumn("LINEA", " Línea ", 4, "CONTRATO,LINEA");
        grid.addColumn("DEPARTAMENTO", "D", 2);
        grid.addColumn("OPERARIO", " Operario ", this.parent.session.getLevelLimit());
        grid.addHiddenColumn("DESCRIP");
        // DESCRIP is carried as a hidden column and shown through this computed column, which
        // reads the string from each row under the header Descripción, width 40.
        grid.addComputedColumn("Descripción", 40, (Function<DataRow, Object>) row -> row.getString("DESCRIP"));
        grid.addColumn("PERIODO", " Periodo ", 3);
        grid.addColumn("TIPO", "T", 1);
    }

    final JComponent buildPanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.buildForm(), "North");
        panel.add(this.descriptionArea, "Center");
        final TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab("Datos", panel);
        tabbedPane.addTab("Partes avisos/trabajos", this.parent.actionNotices.getTable());
        // The grid of lines sits on one side and the tabs for the selected line on the other;
        // parent.actionNotices must already exist when this runs.
        final SplitPane splitPane2 = new SplitPane(true, this.getTable(), tabbedPane);
        splitPane2.setResizeWeight(1.0);
        return splitPane2;
    }

    protected FormPanel buildForm() {
        final FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Línea:", this.line);
        form.append("  1ª actuación:");
        form.append(this.firstAction);
        form.append("  Periodo (meses):");
        form.append(this.period);
        form.append("  Parte:");
        form.append(this.type);
        form.addGap(2);
        form.addRow("Departamento:", this.department, this.departmentName);
        form.addRow("Operario:", this.operator, this.operatorName);
        form.append("  Precio fijo por hora:", this.hourlyPrice);
        form.append(Icons.FILLER);
        // hourlyPrice is the last input appended to this form, so it is the field registered with
        // the parent as last.
        this.parent.registerLastFields(new JComponent[] { this.hourlyPrice });
        return form;
    }
}
