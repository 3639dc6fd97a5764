/*
 * Parameter dialog for the VAT report. It builds a selection tab and page options, and binds each
 * field to the parameter name the report later reads. For IVAREP the subject type is fixed to "C"
 * and the classification uses TIPOSCLI. Otherwise a combo picks "P" or "A", which switches the
 * tax-type table and enables the subject code and the classification tab. Execution saves the tax
 * filter settings after the base execution finishes.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import lib.util.ValueHolder;
import lib.util.XDate;

class VatReportDialog extends ReportFrame {

  private TextField       title = new TextField(40);
  private DateField       invoiceDate = new DateField();

  private LookupField     pageStart = new LookupField(5);
  private LookupField     margin = new LookupField(3);

  private DateField       startDate = new DateField();
  private DateField       endDate = new DateField();

  private Label           orderLabel = new Label("(registro)");

  private ComboBox        orderChoice = new ComboBox(false);

  private TextField       serie = new TextField(2);
  private TextField       serieName = new TextField(30);

  private lib.util.ValueSource subjectType;

  private TextField       subjectCode;
  private TextField       subjectName;

  private TabbedPane      tabs;

  private CheckBox        domicileCheck;

  final VatReport2 owner;

  VatReportDialog(VatReport2 owner) {

    super(owner);

    this.owner = owner;

    subjectCode = new LookupField(owner.company.getLevelLimit());
    subjectName = new TextField(40);

    tabs = new TabbedPane();

    domicileCheck = new CheckBox("Incluir domicilios (sólo en Excel)");

    setResizable(true);

    // Must come before buildSelectionTab and setupParameters, because it assigns subjectType,
    // which both of them use.
    initListeners();

    buildSelectionTab();

    setupParameters();


  }


  private void initListeners() {
    orderChoice.clear();
    orderChoice.addOption("Fecha de registro", "FECHAREG");
    orderChoice.addOption("Fecha de operación", "FECHAOPE");

    orderChoice.addChangeListener((ChangeListener) e -> {
      // Refreshes the label from the ORDEN value in the session state.
      orderLabel.setText(owner.getRegistryInfo(getSessionState()));
    });

    if (owner.reportType.equals("IVAREP")) {

      owner.taxSettings.setTable("TIPOSCLI");
      subjectType = new lib.util.ConstantValue("C");

    } else {

      // The classification tab stays disabled until a subject type is chosen.
      tabs.setEnabled(false);

      ComboBox t = new ComboBox(false);
      t.addOption("Proveedor", "P");
      t.addOption("Acreedor", "A");
      subjectType = t;

      // Sin tipo de sujeto no se puede elegir sujeto ni clasificación
      t.addChangeListener((ChangeListener) e -> {
        // Clearing the type also empties code and name, disables the code field and removes the
        // classification table.
        if (subjectType.getObject() == null) {
          subjectCode.setObject((Object) null);
          subjectName.setObject((Object) null);
          subjectCode.setEnabled(false);
          owner.taxSettings.setTable(null);
          tabs.setEnabled(false);
        } else {
          subjectCode.setEnabled(true);
          tabs.setEnabled(true);
          if ("P".equals(subjectType.getObject())) {
            owner.taxSettings.setTable("TIPOSPRO");
          } else if ("A".equals(subjectType.getObject())) {
            owner.taxSettings.setTable("TIPOSACR");
          } else throw new AssertionError();
        }
      });

      subjectCode.setEnabled(false);
    }
  }

  private void buildSelectionTab() {

    FormPanel p1 = new FormPanel();
    p1.setBorder(new PanelBorder());

    p1.addRow("Fecha inicio:", startDate);
    p1.addRow(" Fin:", endDate);
    p1.append(orderLabel);

    p1.addGap(4);

    p1.addRow("Ordenación:", orderChoice);
    p1.addGap(4);

    p1.addRow("Serie:", serie, serieName);

    // subjectType is a component only when the combo was built, which is the non-IVAREP case.
    if (subjectType instanceof JComponent) {

      p1.addGap(4);
      p1.addRow("Tipo de sujeto:",
          (JComponent) subjectType);

      p1.addRow("Sujeto pasivo:", subjectCode, subjectName);

    } else {

      p1.addRow("Cliente:", subjectCode, subjectName);

    }

    p1.addGap(4);
    p1.addRow("", domicileCheck);

    FormPanel p2 = new FormPanel();
    p2.setBorder(new PanelBorder("Opciones de página"));
    p2.addRow("Título:", title);

    p2.addRow("Fecha:", invoiceDate, "  Página inicio:");
    p2.append(pageStart);
    p2.addRow("Margen:", margin,
        "milímetros a la izquierda");

    BoxPanel panel = new BoxPanel(true);
    panel.add(p1);
    panel.add(p2);
    panel.add(owner.createPanel(true), 1);

    tabs.addTab("Selección", panel);

    if (subjectType instanceof JComponent) {
      tabs.addTab("Clasificación de sujetos", owner.taxSettings);
    } else {
      tabs.addTab("Clasificación de clientes", owner.taxSettings);
    }

    getContentPane().add(tabs);

  }

  private void setupParameters() {

    DataRow c = getSessionState();

    // These keys are the ones read by createQuery2, VatReportRows and createDefaultPage, so
    // renaming one breaks the reader.
    c.bind("FECHAINI", startDate);
    c.bind("FECHAFIN", endDate);
    c.bind("ORDEN", orderChoice);
    c.bind("SERIE", serie);
    c.bind("CONTIP", subjectType);
    c.bind("CONCOD", subjectCode);
    c.bind("DOMICILIO", domicileCheck);

    c.bind("TITULO", title);
    c.bind("FECHAINF", invoiceDate);
    c.bind("PAGINI", pageStart);
    c.bind("MARGENIZQ", margin);

    // The series lookup is keyed by the derived series code.
    addLookup(serie, serieName, owner.reportCode, "Serie");

    String label = owner.reportType.equals("IVAREP") ?
        "Cliente" : "Sujeto pasivo";

    // A separate row binds type, code and name, so the contact lookup and the search fill the
    // subject fields by TIPO and CODIGO.
    DataRow params = new DataRow();
    params.bind("TIPO", subjectType);
    params.bind("CODIGO", subjectCode);
    params.bind("NOMBREF", subjectName);

    addLookup("TIPO,CODIGO", params, "CONTACTOS", label);
    addSearch("CODIGO", params, "ContactosPorTipo", true);

    setDefault(title, "IVA " + owner.period);
    setDefault(invoiceDate, XDate.CURRENT);
    setDefault(pageStart, 1);
    // The left margin defaults to the company counter.
    setDefault(margin, owner.company.getCounter());

    setInitialFocus(title);

    VatReport2.initDateRange(this, startDate, endDate);

  }

  @Override
  public void execute() throws ValidationException,
      EOFException, FileNotFoundException, InterruptedIOException,
      SocketException {

    super.execute();

    // Reached only if super.execute returns without throwing.
    owner.taxSettings.saveSettings();
  }

}
