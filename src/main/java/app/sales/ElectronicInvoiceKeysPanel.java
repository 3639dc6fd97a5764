/*
 * Edits extra key/value pairs attached to a project, stored in PROYECFACE. The key combo is filled
 * before the fields are bound to the row. As a detail of the owner's general panel, its rows
 * follow the selected project. buildPanel shows the table above a small key/value editor.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ElectronicInvoiceKeysPanel extends FormBase {
  private ComboBox keyCombo = new ComboBox();
  private TextField valueField = new TextField(45);
  final ProjectForm owner;

  ElectronicInvoiceKeysPanel(ProjectForm owner) {
    // Set before super so that overridden methods reached from the superclass constructor can use
    // owner.
    this.owner = owner;
    super(owner, "PROYECFACE", "Claves adicionales para Facturae");
    fillCombo();
    setupFields();
  }

  private void fillCombo() {
    // The blank entry maps to null, so a row can be left with no key chosen.
    keyCombo.addOption("", null);
    keyCombo.addOption("ReceiverContractReference",
                       "ReceiverContractReference");
    keyCombo.addOption("FileReference", "FileReference");
    valueField.setEditable(false);
  }

  private void setupFields() {
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.bind("CLAVE", keyCombo);
    row.bind("VALOR", valueField);
    // A row is identified by its project plus its key name, so the same key name can appear under
    // different projects.
    setKeyColumns("PROYECTO,CLAVE");
    setMaster(owner.generalPanel);
    setLabel(valueField, "Valor");
    CobrosTable table = getTable();
    table.addColumn("CLAVE", "Clave", 30, "PROYECTO,CLAVE");
    table.addColumn("VALOR", "Valor", 30);
  }

  final JComponent buildPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow("Clave:", keyCombo);
    panel.addRow("  Valor:", valueField);
    panel.append(Icons.INFO);
    owner.registerFields(new JComponent[]{valueField});
    JPanel result = new JPanel(new BorderLayout());
    result.add(getTable(), BorderLayout.CENTER);
    result.add(panel, BorderLayout.SOUTH);
    return result;
  }
}
