/*
 * Edits QUERYPAR rows as a detail of the owner's master. Each row is a parameter keyed by CODIGO
 * and INDICE, with a name, a type, a length, a nulls flag and a default value. The constructor
 * binds the controls to row columns, sets the key and master link, and defines the grid columns.
 * It disables inserting, deleting and every field when the context's hidden items do not allow
 * modifying the table. buildPanel places the grid above the field panel.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ParamForm extends FormBase {

  private LookupField indexField = new LookupField(2);
  private TextField nameField = new TextField(30);
  private ComboBox typeField;
  private LookupField lengthField;
  private CheckBox nullsCheck;
  private TextField defaultField;

  final ModuleOwner owner;

  //**********************************************************************

  ParamForm(ModuleOwner owner) {
    super(owner, "QUERYPAR", "Parámetros");
    this.owner = owner;

    typeField = owner.createTypeCombo(true);
    lengthField = new LookupField(4);
    nullsCheck = new CheckBox("Permitir nulos");
    defaultField = new TextField(30);
    // The default value may be left empty and keeps the case it is typed in.
    defaultField.setRequired(false);
    defaultField.setUpperCase(false);

    DataRow params = getRow();
    // CODIGO has no control; together with INDICE it forms the key declared below.
    params.addColumn("CODIGO");
    params.bind("NOMBRE", nameField);
    params.bind("INDICE", indexField);
    params.bind("TIPO", typeField);
    params.bind("LENGTH", lengthField);
    params.bind("NULLS", nullsCheck);
    params.bind("DEFVAL", defaultField);

    setKeyColumns("CODIGO,INDICE");
    setMaster(owner.master);

    CobrosTable grid = getTable();
    // The grid shows the parameter number and name, ordered by CODIGO,INDICE.
    grid.addColumn("INDICE", "", 2, "CODIGO,INDICE");
    grid.addColumn("NOMBRE", "Parámetros", 30);

    // Without modify permission the form stays read-only, covering every bound control.
    if (!getContext().getHiddenItems().canModify(table)) {
      setInsertEnabled(false);
      setDeleteEnabled(false);
      setFieldEnabled(nameField, false);
      setFieldEnabled(indexField, false);
      setFieldEnabled(typeField, false);
      setFieldEnabled(lengthField, false);
      setFieldEnabled(nullsCheck, false);
      setFieldEnabled(defaultField, false);
    }
  }

  //**********************************************************************

  final JComponent buildPanel() {
    FormPanel formPanel = new FormPanel();
    formPanel.setBorder(new PanelBorder());
    // Two layout columns let the number sit beside the name label and let the type and default
    // fields span both columns.
    formPanel.setColumns(2);
    formPanel.addRow("Nombre del parámetro:");
    formPanel.append("Nº:", indexField);
    formPanel.addRow(nameField);
    formPanel.addRow("Tipo:", typeField, 2);
    formPanel.addRow(" Tamaño:", lengthField);
    formPanel.addRow(nullsCheck);
    formPanel.addRow("Por defecto:", defaultField, 2);
    formPanel.append(Icons.INFO);

    // Only the default value field is registered with the owner.
    owner.registerFields(new JComponent[] {defaultField});

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(), BorderLayout.CENTER);
    panel.add(formPanel, BorderLayout.SOUTH);

    return panel;
  }

}
