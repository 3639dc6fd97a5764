/*
 * Records dated expense lines for a project in PROYECGAS, keyed by project and line number, as a
 * detail of the owner's general panel. New lines default to today's date and a zero amount. The
 * table shows a flag column for lines that carry notes. buildPanel places the table above tabs
 * holding the edit fields and the notes.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.XDate;

class ProjectExpensesPanel extends FormBase {
  private DateField date = new DateField();
  private TextField concept = new TextField(45);
  private DecimalField amount = new DecimalField(9, 2);
  private TextArea notes = new TextArea(2, 2);
  final ProjectForm owner;

  ProjectExpensesPanel(ProjectForm owner) {
    this.owner = owner;
    // super runs after owner is set, and setupFields and buildColumns follow it, because both use
    // the row and table that the superclass provides.
    super(owner, "PROYECGAS", "Gastos");
    setupFields();
    buildColumns();
  }

  private void setupFields() {
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("LINEA");
    row.bind("FECHA", this.date);
    row.bind("NOMBRE", this.concept);
    row.bind("IMPORTE", this.amount);
    row.bind("OBSERV", this.notes);
    setKeyColumns("PROYECTO,LINEA");
    setMaster(owner.generalPanel);
    // The current date and zero are defaults, so a new line starts dated today with an amount of
    // 0.
    setDefault(this.date, XDate.CURRENT);
    setLabel(this.concept, "Concepto");
    setDefault(this.amount, Amounts.ZERO);
  }

  private void buildColumns() {
    CobrosTable table = createTable(8);
    table.addColumn("FECHA", "Fecha", "PROYECTO,FECHA,LINEA");
    table.addColumn("NOMBRE", "Concepto", 30);
    // OBSERV is fetched but hidden, so the flag column can test it without showing the note text.
    table.addHiddenColumn("OBSERV");
    // Marks rows that have notes
    table.addComputedColumn("", (Function<DataRow, Object>) row -> !row.isNull("OBSERV"));
    table.addDecimalColumn("IMPORTE", "Importe", 9, 2);
  }

  final JComponent buildPanel() {
    FormPanel edit = new FormPanel();
    edit.setBorder(new PanelBorder());
    edit.addRow("Fecha:", this.date);
    edit.addGap();
    edit.addRow("Concepto:", this.concept);
    edit.addGap();
    edit.addRow("Importe:", this.amount,
                         new JLabel(Icons.INFO));
    owner.registerFields(new JComponent[]{this.amount});
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", edit);
    tabs.addTab("Observaciones", notes);
    configureTabs(tabs, true);
    SplitPane split = new SplitPane(true, getTable(),
                                             tabs);
    split.setResizeWeight(1.0);
    return split;
  }
}
