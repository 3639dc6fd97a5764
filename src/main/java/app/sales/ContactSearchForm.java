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

/**
 * Search dialog for the contact listing. Each input is registered in bindFields under a parameter
 * key that the report reads. The contact type combo decides which of the other inputs stay
 * enabled.
 */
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
  final ContactListing owner;

  ContactSearchForm(ContactListing owner)
  {
    super(owner);
    this.owner = owner;
    // Both code bounds are as wide as the owner's contact code. The representative filter uses the
    // same width.
    fromCode = new LookupField(owner.filter.getCodeLength());
    toCode = new LookupField(owner.filter.getCodeLength());
    typeFilter = new LookupField(3);

    postalFrom = new TextField(8, true);
    postalTo = new TextField(8, true);
    countryFilter = new TextField(2, true);

    representativeFilter = new LookupField(owner.filter.getCodeLength());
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
    // initFilters runs first, so the type combo already has its items and listener when bindFields
    // registers it and hooks the code lookups to it. The fields must also exist before buildLayout
    // places them.
    initFilters();
    bindFields();
    buildLayout();
  }

  private void initFilters()
  {
    contactTypeCombo.clearItems();
    contactTypeCombo.addItem("Clientes", "C");
    contactTypeCombo.addItem("Proveedores", "P");
    contactTypeCombo.addItem("Acreedores", "A");
    contactTypeCombo.addItem("Representantes", "R");
    contactTypeCombo.addItem("Bancos", "B");
    // The "O" type is offered only in the detailed listing.
    if(owner.detailed)
      contactTypeCombo.addItem("Operarios", "O");

    contactTypeCombo.addItem("Otros", "X");
    // Only customers (C), suppliers (P) and creditors (A) keep the payment filters, invoice date
    // filters, type filter and classification tab. Every other type disables them, and disabling
    // also clears their values, so nothing stale is sent as a parameter.
    contactTypeCombo.addSelectionListener((ChangeListener) event -> {
      if("C".equals(contactTypeCombo.getObject())) {
        setPaymentEnabled(true);
        setInvoiceEnabled(true);
        setFieldEnabled(typeFilter, true);
        // Representative and route filters apply to customers only.
        setFieldEnabled(representativeFilter, true);
        setFieldEnabled(routeFilter, true);
        tabs.setEnabled(true);

        // Selects the classification table for the checkSelector tab. Types without one get null.
        owner.checkSelector.setTypeTable("TIPOSCLI");
      }
      else if("P".equals(contactTypeCombo.getObject())) {
        setPaymentEnabled(true);
        setInvoiceEnabled(true);
        setFieldEnabled(typeFilter, true);
        setFieldEnabled(representativeFilter, false);
        setFieldEnabled(routeFilter, false);
        tabs.setEnabled(true);

        owner.checkSelector.setTypeTable("TIPOSPRO");
      }
      else if("A".equals(contactTypeCombo.getObject())) {
        setPaymentEnabled(true);
        setInvoiceEnabled(true);
        setFieldEnabled(typeFilter, true);
        setFieldEnabled(representativeFilter, false);
        setFieldEnabled(routeFilter, false);
        tabs.setEnabled(true);

        owner.checkSelector.setTypeTable("TIPOSACR");
      }
      else {
        setPaymentEnabled(false);
        setInvoiceEnabled(false);
        setFieldEnabled(typeFilter, false);
        setFieldEnabled(representativeFilter, false);
        setFieldEnabled(routeFilter, false);
        tabs.setEnabled(false);

        owner.checkSelector.setTypeTable(null);
      }
    });
    orderCombo.clearItems();
    // Each item's value is a column list. Both name orders fall back to CODIGO, so contacts with
    // equal names keep a fixed order.
    orderCombo.addItem("C\u00f3digo", "CODIGO");
    orderCombo.addItem("Nombre fiscal", "NOMBREF,CODIGO");
    orderCombo.addItem("Nombre comercial", "NOMBREC,CODIGO");
  }

  /**
   * Disabling a field also empties it. For the representative and route filters it empties the
   * paired description field too, so a cleared code never shows an old name.
   */
  private void setFieldEnabled(TextField field, boolean f)
  {
    field.setEnabled(f);
    if(!f) {
      field.setValue((Object) null);
      if(representativeFilter == field)
        representativeList.setValue((Object) null);

      if(routeFilter == field)
        routeList.setValue((Object) null);
    }
  }

  /**
   * Disabling clears the payment form code and its description, and unchecks all five payment type
   * boxes.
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
      paymentFormFilter.setValue((Object) null);
      paymentFormList.setValue((Object) null);
      giroCheck.setChecked(false);
      receiptCheck.setChecked(false);
      replacementCheck.setChecked(false);
      promissoryCheck.setChecked(false);
      cashCheck.setChecked(false);
    }
  }

  private void setInvoiceEnabled(boolean f)
  {
    invoicedFrom.setEnabled(f);
    invoicedTo.setEnabled(f);
    unpaidFrom.setEnabled(f);
    unpaidTo.setEnabled(f);
    if(!f) {
      invoicedFrom.setValue((Object) null);
      invoicedTo.setValue((Object) null);
      unpaidFrom.setValue((Object) null);
      unpaidTo.setValue((Object) null);
    }
  }

  /**
   * The keys here, such as CONTIP and OBSERV, are the names the report reads back. Renaming one
   * silently drops that filter.
   */
  private void bindFields()
  {
    DataRow params = getParameters();
    params.put("CONTIP", contactTypeCombo);
    params.put("CODINI", fromCode);
    params.put("CODFIN", toCode);
    params.put("TIPOG", typeFilter);
    params.put("CPINI", postalFrom);
    params.put("CPFIN", postalTo);
    params.put("CODPAIS", countryFilter);
    params.put("ORDEN", orderCombo);
    params.put("OCULTAR", hideInactiveCheck);
    params.put("BAJAREF", referenceDate);
    params.put("ALTAINI", registeredFrom);
    params.put("ALTAFIN", registeredTo);
    params.put("BAJAINI", deregisteredFrom);
    params.put("BAJAFIN", deregisteredTo);
    params.put("SFACINI", unpaidFrom);
    params.put("SFACFIN", unpaidTo);
    params.put("CFACINI", invoicedFrom);
    params.put("CFACFIN", invoicedTo);
    params.put("REPRESENTANTE", representativeFilter);
    params.put("FORMAPAGO", paymentFormFilter);
    params.put("FPAGT1", giroCheck);
    params.put("FPAGT2", receiptCheck);
    params.put("FPAGT3", replacementCheck);
    params.put("FPAGT4", promissoryCheck);
    params.put("FPAGT5", cashCheck);
    params.put("OBSERV", includeNotesCheck);
    params.put("RUTA", routeFilter);

    DataRow typeParams = new DataRow();
    typeParams.put("TIPO", contactTypeCombo);
    typeParams.put("CODIGO", fromCode);
    // Both code bounds use the same lookup, with the selected contact type as a parameter, so
    // codes are resolved only among contacts of that type.
    addLookup("CODIGO", typeParams, "ContactosPorTipo", true);

    DataRow codeParams = new DataRow();
    codeParams.put("TIPO", contactTypeCombo);
    codeParams.put("CODIGO", toCode);
    addLookup("CODIGO", codeParams, "ContactosPorTipo", true);

    // These lookups exist only in the detailed listing. That matches buildLayout, which adds the
    // representative and route rows only then.
    if(owner.detailed) {
      LookupBinder.bindCodeLookup(this, representativeFilter, representativeList, "REPRESENTANTES", "Representante");
      addCodeLookup(routeFilter, routeList, "CLIRUTAS", "Ruta");
    }
    addCodeLookup(paymentFormFilter, paymentFormList, "FORMASPAGO", "Forma de pago");
    // By default inactive contacts are hidden, and the reference date is today.
    setDefaultValue(hideInactiveCheck, Boolean.valueOf(true));
    setDefaultDate(referenceDate, XDate.CURRENT);
  }

  private void buildLayout()
  {
    FormPanel codePanel = new FormPanel();
    codePanel.setBorder(new PanelBorder());
    codePanel.addTitle("C\u00f3digo de contacto", 2);
    codePanel.newLine();
    codePanel.addLabeled("   Inicio:", fromCode);
    codePanel.addLabeled("Fin:", toCode);
    if(owner.detailed)
      codePanel.addLabeled("Tipo:", typeFilter);

    FormPanel postalPanel = new FormPanel();
    postalPanel.setBorder(new PanelBorder());
    postalPanel.addTitle("C\u00f3digo postal", 2);
    postalPanel.newLine();
    postalPanel.addLabeled("   Inicio:", postalFrom);
    postalPanel.addLabeled("Fin:", postalTo);
    postalPanel.addLabeled("Pa\u00eds:", countryFilter);

    FormPanel referencePanel = new FormPanel();
    referencePanel.setBorder(new PanelBorder());
    referencePanel.addComponent(hideInactiveCheck);
    referencePanel.addLabel("Fecha de referencia:");
    referencePanel.addComponent(referenceDate);

    FormPanel registeredPanel = new FormPanel();
    registeredPanel.setBorder(new PanelBorder("Fecha de alta"));
    registeredPanel.addLabeled("Inicio:", registeredFrom);
    registeredPanel.addLabeled("Fin:", registeredTo);

    FormPanel deregisteredPanel = new FormPanel();
    deregisteredPanel.setBorder(new PanelBorder("Fecha de baja"));
    deregisteredPanel.addLabeled("Inicio:", deregisteredFrom);
    deregisteredPanel.addLabeled("Fin:", deregisteredTo);

    // A two-row grid. In each row the first two panels keep their preferred width (weightx 0). The
    // third ends the row (REMAINDER) and takes all extra width (weightx 1).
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
    constraints.weightx = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints(orderCombo, constraints);
    panel.add(orderCombo);

    // Reset to single-cell, zero-weight constraints for the start of the second row.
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
      filterPanel.addLookupRow("Representante:", representativeFilter, representativeList);

    if(owner.detailed)
      filterPanel.addLookupRow("Ruta:", routeFilter, routeList);
    filterPanel.addDateRange("Sin facturas desde:", unpaidFrom, "  hasta:");
    filterPanel.append(unpaidTo);
    filterPanel.addDateRange("Con facturas desde:", invoicedFrom, "  hasta:");
    filterPanel.append(invoicedTo);
    filterPanel.addLookupRow("Forma de pago:", paymentFormFilter, paymentFormList);
    filterPanel.addGap(4);
    filterPanel.addLabeled("Tipos:", giroCheck);
    filterPanel.append(receiptCheck);
    filterPanel.append(replacementCheck);
    filterPanel.append(promissoryCheck);
    filterPanel.append(cashCheck);
    filterPanel.addGap(4);
    filterPanel.addLabeled("", includeNotesCheck);
    filterPanel.addGap(4);
    filterPanel.addLabeled("Destino:", owner.getOutputSelector(true));

    JPanel panel1 = new JPanel(new BorderLayout());
    panel1.add(contactTypeCombo, BorderLayout.WEST);
    panel1.add(panel, BorderLayout.CENTER);
    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.add(panel1, BorderLayout.NORTH);
    panel2.add(filterPanel, BorderLayout.CENTER);
    // The classification tab is the same checkSelector whose table the type listener switches. It
    // is disabled together with the tab pane for types other than C, P and A.
    tabs.addTab("Selección", panel2);
    tabs.addTab("Clasificación", owner.checkSelector);
    getContentPane().add(tabs);
  }

  /**
   * The base execution runs first. The classification selection is applied only after it returns
   * without an exception.
   */
  @Override
  public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    super.execute();
    owner.checkSelector.applySelection();
  }
}
