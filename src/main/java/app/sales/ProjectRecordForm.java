/*
 * Holds the main project record in PROYECTOS, keyed by code: name, date, customer, a
 * hide-from-searches flag and notes. buildTabs assembles the screen, with the edit fields on top
 * and nested tab panes filled with panels and tables taken from the owning ProjectForm. print runs
 * the PROYECTOS report with the current code and name as parameters.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XDate;

class ProjectRecordForm
    extends BaseForm {
  TextField codeField = new LookupField(6);
  private TextField nameField = new TextField(40);
  private TextField dateField = new DateField();
  private TextField clientField;
  private TextField clientName;
  private TextArea notesArea;
  private CheckBox hideCheckBox;
  final ProjectForm owner;

  ProjectRecordForm(ProjectForm owner2) {
    this.owner = owner2;
    super(owner2, "PROYECTOS", "Proyectos");
    // These fields are created in the constructor because the customer field's width depends on
    // the owner's settings.
    clientField = new LookupField(
        owner2.settings.getLevelLimit());
    clientName = new TextField(40);
    notesArea = new TextArea(2, 2);
    hideCheckBox = new CheckBox(
        "Ocultar proyecto en búsquedas");
    setPrintEnabled(true);
    setupFields();
  }

  private void setupFields() {
    DataRow row = getRow();
    row.bind("CODIGO", codeField);
    row.bind("NOMBRE", nameField);
    row.bind("FECHA", dateField);
    row.bind("CLIENTE", clientField);
    row.bind("OCULTO", hideCheckBox);
    row.bind("OBSERV", notesArea);
    setKeyColumns("CODIGO");
    addIndex("CODIGO,NOMBRE");
    setLabel(nameField, "Nombre");
    setDefault(dateField, XDate.CURRENT);
    // The customer name beside the code is resolved from CLIENTES.
    Dictionaries.bind(this, clientField, clientName,
                               "CLIENTES", "Cliente");
  }

  /**
   * Every panel used here comes from the owner, so those panels must already be constructed when
   * this method runs.
   */
  final void buildTabs() {

    FormPanel edit = new FormPanel();
    edit.setBorder(new PanelBorder());
    edit.addRow("Código:", codeField);
    edit.addRow("  Descripción:", nameField);
    edit.addRow("  Fecha:", dateField);
    edit.setColumns(2);
    edit.addRow("Cliente:", clientField, clientName);
    edit.addRow("  ", hideCheckBox);

    TabbedPane costTabs = new TabbedPane();
    costTabs.addTab("Observaciones", notesArea);
    costTabs.addTab("Facturae", owner.clientPanel.buildPanel());
    costTabs.addTab(" Gastos ", owner.contactPanel.buildPanel());
    costTabs.addTab("Seguimiento", owner.tasksPanel.buildPanel());
    costTabs.addTab("Documentos", owner.navigator.createPanel());

    TabbedPane panel1 = new TabbedPane();
    panel1.addTab("Pedidos", owner.budgetPanel.getTable());
    panel1.addTab("Albaranes", owner.invoicesPanel.getTable());

    TabbedPane panel2 = new TabbedPane();
    panel2.addTab("Presupuestos", owner.hoursPanel.getTable());
    panel2.addTab("Pedidos", owner.expensesPanel.getTable());
    panel2.addTab("Albaranes", owner.materialsPanel.getTable());
    panel2.addTab("Contratos", owner.documentsPanel.getTable());

    TabbedPane tabs4 = new TabbedPane();
    tabs4.addTab("Albaranes", owner.notesPanel.buildPanel());
    tabs4.addTab("Trabajos", owner.summaryPanel.buildPanel());

    TabbedPane tabs5 = new TabbedPane();
    tabs5.addTab(" Datos ", costTabs);
    tabs5.addTab("Compras", panel1);
    tabs5.addTab("Ventas", panel2);
    tabs5.addTab("Avisos", owner.stagesPanel.getTable());
    tabs5.addTab("Trabajos", owner.historyPanel.getTable());
    tabs5.addTab("Consumo", tabs4);
    // With BorderLayout, the edit fields keep their preferred height at the top and the tab panes
    // fill the remaining space.
    getContentPanel().add(edit, BorderLayout.NORTH);
    getContentPanel().add(tabs5, BorderLayout.CENTER);
  }

  @Override
    public void print() throws EOFException, FileNotFoundException,
      InterruptedIOException, SocketException, SQLException {
    ReportJob job = getContext().getReport("PROYECTOS");
    // The report's parameter row gets the project code and name before execute, so the report uses
    // the record on screen.
    DataRow row = job.getFrame().getParams();
    row.set("PROYECTO", codeField.getObject());
    row.set("NOMBRE", nameField.getObject());
    job.execute();
  }

}
