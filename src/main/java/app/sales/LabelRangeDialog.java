/*
 * Parameter window for LabelReport with start and end code fields, each paired with a name field
 * filled by lookup, an alphabetical-order check box and the destination options. The bound
 * parameters INICIO, FIN and ALFABETICO are the ones LabelReport.buildQuery reads to set the range
 * and the ordering.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class LabelRangeDialog extends ReportFrame {

  private TextField startCode;
  private TextField startName;
  private TextField endCode;
  private TextField endName;
  private CheckBox alphabeticCheck = new CheckBox("Listado alfabético");

  final LabelReport report;

  //**********************************************************************

  LabelRangeDialog(LabelReport owner, int nameLength) {
    super(owner);
    this.report = owner;

    // A numeric code format, which LabelReport chooses for a positive code length, gets lookup
    // fields; any other format gets plain text fields of the same width.
    if (owner.rowLayout instanceof IntColumnFormat) {
      startCode = new LookupField(owner.columns);
      endCode = new LookupField(owner.columns);
    }
    else {
      startCode = new TextField(owner.columns, true);
      endCode = new TextField(owner.columns, true);
    }
    startName = new TextField(nameLength);
    endName = new TextField(nameLength);

    layoutControls();
    bindFields();
  }

  //**********************************************************************

  private void layoutControls() {
    FormPanel formPanel = new FormPanel();
    formPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

    formPanel.addRow("Inicio:", startCode, startName);
    formPanel.addRow("Fin:", endCode, endName);
    formPanel.addGap(4);
    formPanel.addRow("", alphabeticCheck);
    formPanel.addGap(4);
    formPanel.addRow("Destino:",
                           report.createOptions(true));
    getContentPane().add(formPanel);
  }

  private void bindFields() {
    DataRow params = getParams();
    params.bind("INICIO", startCode);
    params.bind("FIN", endCode);
    params.bind("ALFABETICO", alphabeticCheck);

    // The lookups show, in the name field, the name from the report's table that matches the
    // entered code.
    addLookup(startCode, startName, report.table);
    addLookup(endCode, endName, report.table);
  }

}
