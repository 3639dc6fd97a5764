/*
 * Keeps a follow-up log for a project in PROYECSEGUI. Each line records a date, an operator and a
 * concept code, plus free-text observations, and is keyed by project and line as a detail of the
 * general panel. The operator name is resolved through Dictionaries from OPERARIOS, and the
 * concept name through a lookup into SEGTIPOS. The list is ordered newest first, and buildPanel
 * splits the table from the editor.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

class ProjectFollowUpPanel extends FormBase {
  private TextField date = new DateField();
  private TextField operator;
  private TextField operatorName;
  private TextField segmentType;
  private TextField segmentTypeName;
  private TextArea observations;
  final ProjectForm owner;

  ProjectFollowUpPanel(ProjectForm owner) {
    this.owner = owner;
    super(owner, "PROYECSEGUI", "Seguimiento");
    // The operator field's width comes from the owner's settings level limit, matching the
    // operator column width in the table.
    operator = new LookupField(owner.settings.getLevelLimit());
    operatorName = new TextField(39);
    segmentType = new LookupField(3);
    segmentTypeName = new TextField(28);
    observations = new TextArea(2, 2);
    setupFields();
    buildColumns();
  }

  private void setupFields() {
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("LINEA");
    row.bind("OPERARIO", operator);
    row.bind("FECHA", date);
    row.bind("SEGTIPO", segmentType);
    row.bind("OBSERV", observations);
    setKeyColumns("PROYECTO,LINEA");
    setMaster(owner.generalPanel);
    // New lines default to today's date.
    setDefault(date, XDate.CURRENT);
    setLabel(operator, "Operario");
    Dictionaries.bind(this, operator, operatorName, "OPERARIOS",
                               "Operario");
    addLookup(segmentType, segmentTypeName, "SEGTIPOS", "Concepto");
  }

  private void buildColumns() {
    CobrosTable table = getTable();
    // Sorting on project, date and line, all descending, puts the latest entries first.
    table.addColumn("FECHA", "Fecha", "PROYECTO DESC,FECHA DESC,LINEA DESC");
    table.addColumn("OPERARIO", " Operario ",
                    owner.settings.getLevelLimit());
    table.addColumn("SEGTIPO", " C. ", 3);
    // OBSERV is loaded hidden, and the computed column below shows the same text at a fixed width
    // of 40.
    table.addHiddenColumn("OBSERV");
    table.addComputedColumn("Observaciones", 40, (Function<DataRow, Object>) row -> row.getValue("OBSERV"));
  }

  final JComponent buildPanel() {
    FormPanel top = new FormPanel();
    top.setBorder(new PanelBorder());
    top.addRow("Fecha:", date);
    top.addRow("Operario:", operator, operatorName);
    top.addRow("Concepto:", segmentType, segmentTypeName);
    JPanel result = new JPanel(new BorderLayout());
    result.add(top, BorderLayout.NORTH);
    result.add(observations, BorderLayout.CENTER);
    SplitPane split = new SplitPane(true, getTable(),
                                             result);
    split.setResizeWeight(1.0);
    return split;
  }
}
