/*
 * Dialog that gathers the filters for the contact listing and hands them to the owner's report
 * through a parameter row. The constructor creates every control, then initFilters fills the combo
 * boxes and wires the contact-type listener, bindFields ties each control to a parameter key and
 * lookup, and buildLayout arranges them on two tabs; all three use the controls created first.
 * Changing the contact type enables or disables and clears the filters that do not apply, and
 * switches the table used by the owner's shared classification selector. Running the report saves
 * that selector's settings once the base execution returns.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import lib.util.XDate;

class ContactSearchForm extends ReportFrame
{
  private TextField fromCode;
  private TextField toCode;
  private TextField typeFilter;
  private TextField postalFrom;
  private TextField postalTo;
  private TextField countryFilter;
  private TextField representativeFilter;
  private TextField representativeList;
  private TextField routeFilter;
  private TextField routeList;
  private TextField paymentFormFilter;
  private TextField paymentFormList;
  private CheckBox giroCheck;
  private CheckBox receiptCheck;
  private CheckBox replacementCheck;
  private CheckBox promissoryCheck;
  private CheckBox cashCheck;
  private ComboBox contactTypeCombo;
  private ComboBox orderCombo;
  private CheckBox hideInactiveCheck;
  private CheckBox includeNotesCheck;
  private DateField registeredFrom;
  private DateField registeredTo;
  private DateField unpaidFrom;
  private DateField unpaidTo;
  private DateField invoicedFrom;
  private DateField invoicedTo;
  private DateField referenceDate;
  private DateField deregisteredFrom;
  private DateField deregisteredTo;
  private TabbedPane tabs;
  /**
   * Supplies the detailed flag, which adds options, lookups and rows, and the classification
   * selector shared with the second tab.
   */
  final ContactListing owner;

  ContactSearchForm(ContactListing owner)
  {
    super(owner);
    this.owner = owner;
    // The code range and the representative fields take their length from the owner's filter level
    // limit.
    fromCode = new LookupField(owner.filter.getLevelLimit());
    toCode = new LookupField(owner.filter.getLevelLimit());
    typeFilter = new LookupField(3);

    postalFrom = new TextField(8, true);
    postalTo = new TextField(8, true);
    countryFilter = new TextField(2, true);

    representativeFilter = new LookupField(owner.filter.getLevelLimit());
    representativeList = new TextField(40);
    routeFilter = new LookupField(2);
    routeList = new TextField(30);
    paymentFormFilter = new LookupField(2);
    paymentFormList = new TextField(20);

    giroCheck = new CheckBox("Giro");
    receiptCheck = new CheckBox("Recibo");
    replacementCheck = new CheckBox("Reposici\u00f3n");
    promissoryCheck = new CheckBox("Pagar\u00e9");
    cashCheck = new CheckBox("Contado");

    contactTypeCombo = new ComboBox("Tipo de contacto:");
    orderCombo = new ComboBox("Ordenaci\u00f3n:");
    hideInactiveCheck = new CheckBox("Ocultar bajas");
    includeNotesCheck = new CheckBox("Incluir observaciones");

    registeredFrom = new DateField();
    registeredTo = new DateField();
    unpaidFrom = new DateField();
    unpaidTo = new DateField();
    invoicedFrom = new DateField();
    invoicedTo = new DateField();
    referenceDate = new DateField();
    deregisteredFrom = new DateField();
    deregisteredTo = new DateField();

    tabs = new TabbedPane();
    setResizable(true);
    // Each of these steps uses the controls created above, so they must run after them.
    initFilters();
    bindFields();
    buildLayout();
  }

  private void initFilters()
  {
    contactTypeCombo.clear();
    contactTypeCombo.addOption("Clientes", "C");
    contactTypeCombo.addOption("Proveedores", "P");
    contactTypeCombo.addOption("Acreedores", "A");
    contactTypeCombo.addOption("Representantes", "R");
    contactTypeCombo.addOption("Bancos", "B");
    // The "O" type, whose listing rows carry the employee columns, is offered only in detailed
    // mode.
    if(owner.detailed)
      contactTypeCombo.addOption("Operarios", "O");

    contactTypeCombo.addOption("Otros", "X");
    // C enables every filter; P and A enable payment, invoice and type filters but disable and
    // clear representative and route; any other type disables all of these and the tabs and sets
    // the selector table to null.
    contactTypeCombo.addChangeListener((ChangeListener) event -> {
      if("C".equals(contactTypeCombo.getObject())) {
        setPaymentEnabled(true);
        setInvoiceEnabled(true);
        setFieldEnabled(typeFilter, true);
        setFieldEnabled(representativeFilter, true);
        setFieldEnabled(routeFilter, true);
        tabs.setEnabled(true);

        owner.checkSelector.setTable("TIPOSCLI");
      }
      else if("P".equals(contactTypeCombo.getObject())) {
        setPaymentEnabled(true);
        setInvoiceEnabled(true);
        setFieldEnabled(typeFilter, true);
        setFieldEnabled(representativeFilter, false);
        setFieldEnabled(routeFilter, false);
        tabs.setEnabled(true);

        owner.checkSelector.setTable("TIPOSPRO");
      }
      else if("A".equals(contactTypeCombo.getObject())) {
        setPaymentEnabled(true);
        setInvoiceEnabled(true);
        setFieldEnabled(typeFilter, true);
        setFieldEnabled(representativeFilter, false);
        setFieldEnabled(routeFilter, false);
        tabs.setEnabled(true);

        owner.checkSelector.setTable("TIPOSACR");
      }
      else {
        setPaymentEnabled(false);
        setInvoiceEnabled(false);
        setFieldEnabled(typeFilter, false);
        setFieldEnabled(representativeFilter, false);
        setFieldEnabled(routeFilter, false);
        tabs.setEnabled(false);

        owner.checkSelector.setTable(null);
      }
    });
    orderCombo.clear();
    // Option values are sort column lists; the name orders add CODIGO so contacts sharing a name
    // still sort by code.
    orderCombo.addOption("C\u00f3digo", "CODIGO");
    orderCombo.addOption("Nombre fiscal", "NOMBREF,CODIGO");
    orderCombo.addOption("Nombre comercial", "NOMBREC,CODIGO");
  }

  /**
   * Disabling a field also clears it, and for the representative or route filter clears its
   * description field, so a hidden filter leaves no value in the parameters.
   */
  private void setFieldEnabled(TextField field, boolean f)
  {
    field.setEnabled(f);
    if(!f) {
      field.setObject((Object) null);
      if(representativeFilter == field)
        representativeList.setObject((Object) null);

      if(routeFilter == field)
        routeList.setObject((Object) null);
    }
  }

  /**
   * Disabling clears the payment form, its description and all five payment-type boxes, so none of
   * them remains set.
   */
  private void setPaymentEnabled(boolean f)
  {
    paymentFormFilter.setEnabled(f);
    giroCheck.setEnabled(f);
    receiptCheck.setEnabled(f);
    replacementCheck.setEnabled(f);
    promissoryCheck.setEnabled(f);
    cashCheck.setEnabled(f);
    if(!f) {
      paymentFormFilter.setObject((Object) null);
      paymentFormList.setObject((Object) null);
      giroCheck.setSelected(false);
      receiptCheck.setSelected(false);
      replacementCheck.setSelected(false);
      promissoryCheck.setSelected(false);
      cashCheck.setSelected(false);
    }
  }

  /**
   * Disabling clears both the invoiced and the unpaid date ranges.
   */
  private void setInvoiceEnabled(boolean f)
  {
    invoicedFrom.setEnabled(f);
    invoicedTo.setEnabled(f);
    unpaidFrom.setEnabled(f);
    unpaidTo.setEnabled(f);
    if(!f) {
      invoicedFrom.setObject((Object) null);
      invoicedTo.setObject((Object) null);
      unpaidFrom.setObject((Object) null);
      unpaidTo.setObject((Object) null);
    }
  }

  private void bindFields()
  {
    // Keys such as CONTIP and OBSERV are the ones ContactRowReader reads from its params to choose
    // its columns.
    DataRow params = getParams();
    params.bind("CONTIP", contactTypeCombo);
    params.bind("CODINI", fromCode);
    params.bind("CODFIN", toCode);
    params.bind("TIPOG", typeFilter);
    params.bind("CPINI", postalFrom);
    params.bind("CPFIN", postalTo);
    params.bind("CODPAIS", countryFilter);
    params.bind("ORDEN", orderCombo);
    params.bind("OCULTAR", hideInactiveCheck);
    params.bind("BAJAREF", referenceDate);
    params.bind("ALTAINI", registeredFrom);
    params.bind("ALTAFIN", registeredTo);
    params.bind("BAJAINI", deregisteredFrom);
    params.bind("BAJAFIN", deregisteredTo);
    params.bind("SFACINI", unpaidFrom);
    params.bind("SFACFIN", unpaidTo);
    params.bind("CFACINI", invoicedFrom);
    params.bind("CFACFIN", invoicedTo);
    params.bind("REPRESENTANTE", representativeFilter);
    params.bind("FORMAPAGO", paymentFormFilter);
    params.bind("FPAGT1", giroCheck);
    params.bind("FPAGT2", receiptCheck);
    params.bind("FPAGT3", replacementCheck);
    params.bind("FPAGT4", promissoryCheck);
    params.bind("FPAGT5", cashCheck);
    params.bind("OBSERV", includeNotesCheck);
    params.bind("RUTA", routeFilter);

    // Each code field gets its own search row binding TIPO to the type combo, so searches for the
    // start and the end code both list contacts of the currently selected type.
    DataRow typeParams = new DataRow();
    typeParams.bind("TIPO", contactTypeCombo);
    typeParams.bind("CODIGO", fromCode);
    addSearch("CODIGO", typeParams, "ContactosPorTipo", true);

    DataRow codeParams = new DataRow();
    codeParams.bind("TIPO", contactTypeCombo);
    codeParams.bind("CODIGO", toCode);
    addSearch("CODIGO", codeParams, "ContactosPorTipo", true);

    // Representative and route lookups exist only in detailed mode, matching buildLayout, which
    // shows those rows only then.
    if(owner.detailed) {
      Dictionaries.bind(this, representativeFilter, representativeList, "REPRESENTANTES", "Representante");
      addLookup(routeFilter, routeList, "CLIRUTAS", "Ruta");
    }
    addLookup(paymentFormFilter, paymentFormList, "FORMASPAGO", "Forma de pago");
    // By default inactive contacts are hidden, with today as the reference date.
    setDefault(hideInactiveCheck, Boolean.valueOf(true));
    setDefault(referenceDate, XDate.CURRENT);
  }

  /**
   * The top grid has two rows: code and postal panels then the order combo, and reference,
   * registered and deregistered panels.
   */
  private void buildLayout()
  {
    FormPanel codePanel = new FormPanel();
    codePanel.setBorder(new PanelBorder());
    codePanel.addCell("C\u00f3digo de contacto", 2);
    codePanel.newRow();
    codePanel.addRow("   Inicio:", fromCode);
    codePanel.addRow("Fin:", toCode);
    if(owner.detailed)
      codePanel.addRow("Tipo:", typeFilter);

    FormPanel postalPanel = new FormPanel();
    postalPanel.setBorder(new PanelBorder());
    postalPanel.addCell("C\u00f3digo postal", 2);
    postalPanel.newRow();
    postalPanel.addRow("   Inicio:", postalFrom);
    postalPanel.addRow("Fin:", postalTo);
    postalPanel.addRow("Pa\u00eds:", countryFilter);

    FormPanel referencePanel = new FormPanel();
    referencePanel.setBorder(new PanelBorder());
    referencePanel.append(hideInactiveCheck);
    referencePanel.append("Fecha de referencia:");
    referencePanel.append(referenceDate);

    FormPanel registeredPanel = new FormPanel();
    registeredPanel.setBorder(new PanelBorder("Fecha de alta"));
    registeredPanel.addRow("Inicio:", registeredFrom);
    registeredPanel.addRow("Fin:", registeredTo);

    FormPanel deregisteredPanel = new FormPanel();
    deregisteredPanel.setBorder(new PanelBorder("Fecha de baja"));
    deregisteredPanel.addRow("Inicio:", deregisteredFrom);
    deregisteredPanel.addRow("Fin:", deregisteredTo);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 0;
    constraints.weighty = 1;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    JPanel panel = new JPanel(layout);
    layout.setConstraints(codePanel, constraints);
    panel.add(codePanel);
    layout.setConstraints(postalPanel, constraints);
    panel.add(postalPanel);
    // Weight 1 with REMAINDER makes the last component of a row take the spare width and end the
    // row; the next row resets both values.
    constraints.weightx = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints(orderCombo, constraints);
    panel.add(orderCombo);

    constraints.weightx = 0;
    constraints.gridwidth = 1;
    layout.setConstraints(referencePanel, constraints);
    panel.add(referencePanel);
    layout.setConstraints(registeredPanel, constraints);
    panel.add(registeredPanel);
    constraints.weightx = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints(deregisteredPanel, constraints);
    panel.add(deregisteredPanel);

    FormPanel filterPanel = new FormPanel();
    filterPanel.setBorder(new PanelBorder());
    if(owner.detailed)
      filterPanel.addRow("Representante:", representativeFilter, representativeList);

    if(owner.detailed)
      filterPanel.addRow("Ruta:", routeFilter, routeList);
    // The trailing label and the appended field keep each "to" date on the same row as its "from"
    // date.
    filterPanel.addRow("Sin facturas desde:", unpaidFrom, "  hasta:");
    filterPanel.append(unpaidTo);
    filterPanel.addRow("Con facturas desde:", invoicedFrom, "  hasta:");
    filterPanel.append(invoicedTo);
    filterPanel.addRow("Forma de pago:", paymentFormFilter, paymentFormList);
    filterPanel.addGap(4);
    filterPanel.addRow("Tipos:", giroCheck);
    filterPanel.append(receiptCheck);
    filterPanel.append(replacementCheck);
    filterPanel.append(promissoryCheck);
    filterPanel.append(cashCheck);
    filterPanel.addGap(4);
    filterPanel.addRow("", includeNotesCheck);
    filterPanel.addGap(4);
    // The destination choices come from the owner.
    filterPanel.addRow("Destino:", owner.createOptions(true));

    JPanel panel1 = new JPanel(new BorderLayout());
    panel1.add(contactTypeCombo, BorderLayout.WEST);
    panel1.add(panel, BorderLayout.CENTER);
    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.add(panel1, BorderLayout.NORTH);
    panel2.add(filterPanel, BorderLayout.CENTER);
    tabs.addTab("Selección", panel2);
    // The second tab shows the owner's selector, whose table the contact-type listener switches.
    tabs.addTab("Clasificación", owner.checkSelector);
    getContentPane().add(tabs);
  }

  @Override
  public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    super.execute();
    // Settings are saved only when the base execution returns without throwing.
    owner.checkSelector.saveSettings();
  }
}
