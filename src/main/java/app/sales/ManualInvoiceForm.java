/*
 * Builds and posts a manual sales invoice from selected albaran and trabajo rows. generateInvoice
 * packs those rows into albaranIds and trabajoIds and calls the procedure named by the context
 * with a null third argument. It loads the returned proposal with setFieldValue2, so the form
 * starts with nothing marked as changed. While the user edits percentages and amounts,
 * recalculateTotals rederives the dependent amounts; it compares fieldValues with the
 * originalValues2 snapshot so that only values downstream of a change are recomputed. Accepting
 * runs calculate, which may first stop on the due-date tab for confirmation and then calls the
 * same procedure again with the full invoice array.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.DefaultedValue;
import lib.util.ConstantValue;
import lib.util.Callback;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.ObjectUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Extends DataDialog, whose lookups, defaults, required fields, field actions and accept checks
 * are registered in initComponents and applyDependencies. The fields below are both the on-screen
 * inputs and the holders that procedure results are loaded into.
 */
class ManualInvoiceForm extends DataDialog {

  final AppContext context;
  private TextField clientCodeField;
  private TextField clientNameField;
  private TextArea customerNote;
  private boolean particular;
  private TextField customerField;
  private TextField customerNameField;
  private DateField dateField;
  private TimeField timeField;
  private DateField operationDateField;
  /**
   * Operation date from the proposal row (FECHAOPE); getAccountingDate falls back to it when the
   * operation date field is empty.
   */
  private XDate operationDate;
  private ValueSource yearSupplier;
  private TextField seriesField;
  private TextField seriesNameField;
  private ValueHolder invoiceTypeField;
  /**
   * Only indexes 1 to 5 are created, in applyDependencies; slot 0 stays null and every loop over
   * VAT rates starts at 1.
   */
  private VatRateField[] vatFields;
  private LookupField invoiceNumberField;
  private ValueHolder existingNumberField;
  private LookupField currencyField;
  private TextField currencyNameField;
  private DateField exchangeDateField;
  private TextField paymentMethodField;
  private TextField paymentNameField;
  private ValueHolder paymentTypeField;
  private ValueHolder paymentDaysField;
  /**
   * Loaded from REQUIV. When false, surcharge amounts are forced to zero and the RECBIM values
   * sent on insert are zeros.
   */
  private boolean ivaFlag;
  /**
   * Loaded from POSITIVO. When false, calculate may ask for confirmation before accepting a type N
   * series.
   */
  private boolean positiveFlag;
  private ValueHolder vacStartDay1;
  private ValueHolder vacStartMonth1;
  private ValueHolder vacEndDay1;
  private ValueHolder vacEndMonth1;
  private ValueHolder vacStartDay2;
  private ValueHolder vacStartMonth2;
  private ValueHolder vacEndDay2;
  private ValueHolder vacEndMonth2;
  private ValueHolder paymentDeadline1;
  private ValueHolder paymentDeadline2;
  private TextField counterpartField;
  private TextField counterpartNameField;
  private TextField imputationField;
  private TextField imputationNameField;
  private DecimalField exchangeRateField;
  private DecimalField commercialDiscount;
  private DecimalField specialDiscount;
  private DecimalField prontoPaymentDiscount;
  /**
   * Six-slot amount arrays: index 0 is bound to the X-suffixed keys and indexes 1 to 5 to the
   * numbered keys, all created in initComponents.
   */
  private DecimalField[] grossAmounts;
  private DecimalField[] commercialDiscountAmounts;
  private DecimalField[] specialDiscountAmounts;
  private DecimalField[] prontoPaymentAmounts;
  private DecimalField financeCharges;
  private DecimalField financeExpenses;
  private DecimalField supplies;
  private DecimalField[] shippingFields;
  private DecimalField[] packagingFields;
  private DecimalField[] taxBases;
  /**
   * These two arrays only get fields at indexes 1 to 5, so loops over them start at 1.
   */
  private DecimalField[] vatAmounts;
  private DecimalField[] surchargeAmounts;
  private DecimalField withholdingBase;
  private DecimalField withholdingRate;
  private DecimalField withholdingAmount;
  private DecimalField totalInvoice;
  private DecimalField totalToPay;
  private DecimalField dueTotal;
  private DecimalField dueSum;
  private DecimalField dueRemainder;
  private CheckBox autoNumbering;
  private CheckBox postAccounting;
  private CheckBox postCollections;
  private CheckBox confirmDue;
  /**
   * Column index picked by loadVatFlags for the proposal's shipping and packaging totals; null
   * selects column 0.
   */
  private Integer vatIndex;
  private Integer surchargeIndex;
  private DataTable2 rectifiedList;
  private TextArea rectifyReason;
  private TextArea observations;
  private TabbedPane tabs;
  /**
   * Tab positions recorded in buildLayout as the tabs are added. The due tab index is also how
   * calculate, refresh, canClose and the accept check tell the due-confirmation step apart.
   */
  private int rectifiedTabIndex;
  private int dueTabIndex;
  /**
   * Row holding every amount key. Most keys are bound to a field, but the BRUREC and RECBIM
   * columns exist only in the row.
   */
  private DataRow fieldValues;
  /**
   * Snapshot of fieldValues, taken at the end of each recalculation; comparing against it is how
   * each step detects what changed.
   */
  private DataRow originalValues2;
  /**
   * Series in force at the last recalculation, so that a series change can force a full recompute.
   */
  private String lastSerie;
  private DataTable2 dueTable;
  /**
   * Packed albaran and trabajo rows. They are passed as the first two procedure arguments both
   * when proposing and when inserting.
   */
  private XArray albaranIds;
  private XArray trabajoIds;

  /**
   * The setup calls must run in this order. initComponents creates the amount fields and, through
   * applyDependencies, the VAT rate fields. The due and rectified tables are created next, and
   * buildLayout runs last because it places all of them.
   */
  ManualInvoiceForm(AppContext appCtx, AppContext2 parentCtx) {
    super(parentCtx, "Recepci\u00f3n Factura");
    context = appCtx;
    clientCodeField = new LookupField(context.company.getClientCodeLength());
    clientNameField = new TextField(40);
    customerNote = new TextArea();
    customerField = new LookupField(context.company.getClientCodeLength());
    customerNameField = new TextField(40);
    dateField = new DateField();
    timeField = new TimeField();
    operationDateField = new DateField();
    // Fiscal year derived from the invoice date through the company, or null while no date is set.
    // It supplies ANYO for the duplicate-number lookup, the insert array and the message texts.
    yearSupplier = () -> {
      XDate date = dateField.getDate();
      return date == null ? null : Integer.valueOf(context.company.getFiscalYear(date));
    };
    seriesField = new TextField(2);
    seriesNameField = new TextField(30);
    invoiceTypeField = new ValueHolder();
    // Six slots so that indexes line up with the amount arrays, though only slots 1 to 5 are
    // filled.
    vatFields = new VatRateField[6];
    invoiceNumberField = new LookupField(6);
    existingNumberField = new ValueHolder();
    currencyField = new LookupField(2);
    currencyNameField = new TextField(20);
    exchangeDateField = new DateField();
    paymentMethodField = new LookupField(2);
    paymentNameField = new TextField(30);
    paymentTypeField = new ValueHolder();
    paymentDaysField = new ValueHolder();
    vacStartDay1 = new ValueHolder();
    vacStartMonth1 = new ValueHolder();
    vacEndDay1 = new ValueHolder();
    vacEndMonth1 = new ValueHolder();
    vacStartDay2 = new ValueHolder();
    vacStartMonth2 = new ValueHolder();
    vacEndDay2 = new ValueHolder();
    vacEndMonth2 = new ValueHolder();
    paymentDeadline1 = new ValueHolder();
    paymentDeadline2 = new ValueHolder();
    counterpartField = new AccountCombo(context.company);
    counterpartNameField = new TextField(40);
    imputationField = new TextField(4);
    imputationNameField = new TextField(30);
    exchangeRateField = new DecimalField(9, 6, false);
    commercialDiscount = PurchaseInvoiceWindow.createFieldWithOption(4, 2, false);
    specialDiscount = PurchaseInvoiceWindow.createFieldWithOption(4, 2, false);
    prontoPaymentDiscount = PurchaseInvoiceWindow.createFieldWithOption(4, 2, false);
    grossAmounts = new DecimalField[6];
    commercialDiscountAmounts = new DecimalField[6];
    specialDiscountAmounts = new DecimalField[6];
    prontoPaymentAmounts = new DecimalField[6];
    financeCharges = PurchaseInvoiceWindow.createFieldWithOption(4, 2, false);
    financeExpenses = PurchaseInvoiceWindow.createField(9, 2);
    supplies = PurchaseInvoiceWindow.createField(9, 2);
    shippingFields = new DecimalField[6];
    packagingFields = new DecimalField[6];
    taxBases = new DecimalField[6];
    vatAmounts = new DecimalField[6];
    surchargeAmounts = new DecimalField[6];
    withholdingBase = PurchaseInvoiceWindow.createField(9, 2);
    withholdingRate = PurchaseInvoiceWindow.createFieldWithOption(4, 2, false);
    withholdingAmount = PurchaseInvoiceWindow.createField(9, 2);
    totalInvoice = new DecimalField(9, 2);
    totalToPay = new DecimalField(9, 2);
    dueTotal = new DecimalField(9, 2);
    dueSum = new DecimalField(9, 2);
    dueRemainder = new DecimalField(9, 2);
    autoNumbering = new CheckBox("Numeraci\u00f3n autom\u00e1tica");
    postAccounting = new CheckBox("Registrar asiento");
    postCollections = new CheckBox("Registrar cobros");
    confirmDue = new CheckBox("Confirmar vencimientos");
    rectifyReason = new TextArea();
    observations = new TextArea();
    tabs = new TabbedPane();
    albaranIds = new XArray();
    trabajoIds = new XArray();
    setResizable(true);
    setDeletable(false);
    initComponents();
    runTasksBeforeAccept();
    commitTransaction();
    buildRectifiedTable();
    buildLayout();
  }

  /**
   * Binds every amount field into fieldValues under its key. It also registers defaults, required
   * fields and lookups, and attaches the field actions and the accept check that validate the
   * header.
   */
  private void initComponents() {
    fieldValues = new DataRow();
    fieldValues.bind("PGASFIN", financeCharges);
    fieldValues.bind("GASTOSF", financeExpenses);
    fieldValues.bind("SUPLIDOS", supplies);
    // Column 0 uses the X-suffixed keys; each array element is created and bound in one
    // expression.
    fieldValues.bind("BIMX", taxBases[0] = PurchaseInvoiceWindow.createField(9, 2));
    fieldValues.bind("BRUTOX", grossAmounts[0] = PurchaseInvoiceWindow.createField(9, 2));
    fieldValues.bind("DTOCOM", commercialDiscount);
    fieldValues.bind("IDCOMX", commercialDiscountAmounts[0] = PurchaseInvoiceWindow.createField(9, 2));
    fieldValues.bind("DTOESP", specialDiscount);
    fieldValues.bind("IDESPX", specialDiscountAmounts[0] = PurchaseInvoiceWindow.createField(9, 2));
    fieldValues.bind("DTOPPAG", prontoPaymentDiscount);
    fieldValues.bind("IDPPAGX", prontoPaymentAmounts[0] = PurchaseInvoiceWindow.createField(9, 2));
    fieldValues.bind("PORTESX", shippingFields[0] = PurchaseInvoiceWindow.createField(9, 2));
    fieldValues.bind("EMBALAJESX", packagingFields[0] = PurchaseInvoiceWindow.createField(9, 2));
    for (int i = 1; i <= 5; i++) {
      fieldValues.bind("BIM" + i, taxBases[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.bind("BRUTO" + i, grossAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
      // BRUREC and RECBIM are plain columns without a field: BRUREC is loaded from the proposal,
      // and RECBIM is computed in recalculateTotals.
      fieldValues.addColumn("BRUREC" + i);
      fieldValues.bind("IDCOM" + i, commercialDiscountAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.bind("IDESP" + i, specialDiscountAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.bind("IDPPAG" + i, prontoPaymentAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.bind("PORTES" + i, shippingFields[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.bind("EMBALAJES" + i, packagingFields[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.bind("IVAIMP" + i, vatAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
      fieldValues.addColumn("RECBIM" + i);
      fieldValues.bind("RECIMP" + i, surchargeAmounts[i] = PurchaseInvoiceWindow.createField(9, 2));
    }
    fieldValues.bind("BASERET", withholdingBase);
    fieldValues.bind("PORRET", withholdingRate);
    fieldValues.bind("IMPRET", withholdingAmount);
    // Snapshot row built from fieldValues; recalculateTotals compares against it and refreshes it.
    originalValues2 = new DataRow(fieldValues);
    // Field positions are 1-based. Every bound field starts disabled, so computed amounts are
    // read-only; the loop below re-enables only the editable inputs.
    for (int i = 1; i <= fieldValues.size(); i++) {
      ValueSource field = fieldValues.getField(i);
      if (field instanceof JComponent)
        ((JComponent)field).setEnabled(false);
    }
    totalInvoice.setEnabled(false);
    totalToPay.setEnabled(false);
    Callback recalc = this::recalculateTotals;
    // Editing any of these seven inputs reruns recalculateTotals. The percentages drive the
    // discounts, finance expenses and withholding, while supplies feeds the total to pay directly.
    for (TextField input : new TextField[] {commercialDiscount, specialDiscount, prontoPaymentDiscount, financeCharges, supplies, withholdingBase, withholdingRate}) {
      input.setEnabled(true);
      addTask(input, recalc);
    }
    setDefaultValue(commercialDiscount, Amounts.ZERO);
    setDefaultValue(specialDiscount, Amounts.ZERO);
    setDefaultValue(prontoPaymentDiscount, Amounts.ZERO);
    setDefaultValue(financeCharges, Amounts.ZERO);
    setDefaultValue(supplies, Amounts.ZERO);
    // Automatic numbering starts selected, which leaves the invoice number field disabled and
    // empty.
    setOriginalValue(autoNumbering, Boolean.valueOf(true));
    setRequired(seriesField, "Serie de IVA");
    setDefaultValue(dateField, XDate.CURRENT);
    setDefaultValue(timeField, XTime.CURRENT);
    setRequired(exchangeRateField, "Cambio");
    setRequired(paymentMethodField, "Forma de pago");
    // The counterpart account is required, shown and bound only in debug mode.
    if (AccountingParams.isDebugMode())
      setRequired(counterpartField, "Contrapartida");
    VatConfig vatConfig = context.company.getVatConfig();
    setOriginalValue(postAccounting, Boolean.valueOf(vatConfig.isRegGasIr()));
    setDefaultValue(withholdingBase, Amounts.ZERO);
    setDefaultValue(withholdingRate, vatConfig.getPorRet());
    setDefaultValue(withholdingAmount, Amounts.ZERO);
    // Collection posting comes from the VAT configuration. Due confirmation defaults on only when
    // collection posting is on and the sales options also ask for it.
    boolean collectionsEnabled = vatConfig.isRegCob();
    setOriginalValue(postCollections, Boolean.valueOf(collectionsEnabled));
    setOriginalValue(confirmDue, Boolean.valueOf((collectionsEnabled && context.session.getSalesOptions().isConfirmDueDates())));
    confirmDue.setEnabled(collectionsEnabled);
    setOriginalValue(dueRemainder, Amounts.ZERO);
    dueTotal.setEnabled(false);
    dueSum.setEnabled(false);
    dueRemainder.setEnabled(false);
    setOriginalValue((ValueSource)observations, null);
    // Duplicate check: looks up an existing record by year, series and number and stores its
    // CONTIP in existingNumberField. The number field action treats a non-null value there as
    // "already exists".
    DataRow params = new DataRow();
    params.bind("ANYO", yearSupplier);
    params.bind("SERIE", seriesField);
    params.bind("NUMERO", invoiceNumberField);
    params.bind("CONTIP", existingNumberField);
    addRecordLookup("ANYO,SERIE,NUMERO", params, "IVAREP");
    // The payment method lookup also fills the type and days that computeDueDates uses in
    // calculate.
    DataRow formaPagoParams = new DataRow();
    formaPagoParams.bind("CODIGO", paymentMethodField);
    formaPagoParams.bind("NOMBRE", paymentNameField);
    formaPagoParams.bind("TIPO", paymentTypeField);
    formaPagoParams.bind("DIASVEN", paymentDaysField);
    addSearchLookup("CODIGO", formaPagoParams, "FORMASPAGO", "Forma de pago");
    applyDependencies();
    if (AccountingParams.isDebugMode()) {
      AccountBinder.bind(this, counterpartField, counterpartNameField, imputationField, "Cuenta");
      bindCodeName(imputationField, imputationNameField, "IMPUTACIONES", "Imputaci\u00f3n");
    }
    setRequired(customerField, "Cliente a facturar");
    // Client lookup restricted to TIPO C. It also fills the withholding rate, with the configured
    // rate as default, plus the two vacation periods and two payment days used for due dates.
    ConstantValue clientType = new ConstantValue("C");
    DataRow clientParams = new DataRow();
    clientParams.bind("CODIGO", customerField);
    clientParams.bind("TIPO", clientType);
    clientParams.bind("PORRET", new DefaultedValue(withholdingRate, vatConfig.getPorRet()));
    clientParams.bind("VACINID1", vacStartDay1);
    clientParams.bind("VACINIM1", vacStartMonth1);
    clientParams.bind("VACFIND1", vacEndDay1);
    clientParams.bind("VACFINM1", vacEndMonth1);
    clientParams.bind("VACINID2", vacStartDay2);
    clientParams.bind("VACINIM2", vacStartMonth2);
    clientParams.bind("VACFIND2", vacEndDay2);
    clientParams.bind("VACFINM2", vacEndMonth2);
    clientParams.bind("DFPAGO1", paymentDeadline1);
    clientParams.bind("DFPAGO2", paymentDeadline2);
    addTitledLookup("CODIGO", clientParams, "CLIENTES", "Cliente a facturar");
    // Looks up the billing name in CONTACTOS by type and client code.
    DataRow contactParams = new DataRow();
    contactParams.bind("TIPO", clientType);
    contactParams.bind("CODIGO", customerField);
    contactParams.bind("NOMBREF", customerNameField);
    addRecordLookup("TIPO,CODIGO", contactParams, "CONTACTOS");
    addSecondaryLookup("CODIGO", contactParams, "CLIENTES");
    // On a series change the snapshot is cleared before recalculating, so amounts are recomputed
    // with the VAT rates the series lookup just loaded. An X-type series is rejected; for any
    // other series, clickAccept syncs the rectification controls with the series type.
    addFieldAction(seriesField, () -> {
      String serie = seriesField.getString();
      if (!ObjectUtil.equal(serie, lastSerie)) {
        originalValues2.clear();
        recalculateTotals();
      }
      if (serie == null)
        return;
      if (invoiceTypeField.getObject().equals("X"))
        throw new SQLException("La serie de IVA no debe ser de tipo 'rectificada'.");
      clickAccept();
    });
    // For a particular customer, the operation date follows the invoice date.
    addFieldAction(dateField, () -> {
      if (particular)
        operationDateField.setObject(dateField.getObject());
    });
    // Rejects an operation date later than the invoice date. An operation date on the same day as
    // the invoice passes, because compareTo then returns 0.
    addFieldAction(operationDateField, () -> {
      XDate date = operationDateField.getDate();
      if (date != null)
        if (dateField.getDate().compareTo(date) < 0)
          throw new SQLException("La fecha de operaci\u00f3n debe ser igual o anterior a la fecha de factura.");
    });
    // Without auto numbering, a number is required. A non-null CONTIP from the duplicate lookup
    // means that year, series and number is taken, and the message shows it as year-series.number.
    addFieldAction(invoiceNumberField, () -> {
      if (!autoNumbering.isSelected() && invoiceNumberField.getObject() == null)
        throw new ValidationException("N\u00ba de factura");
      if (existingNumberField.getObject() != null) {
        String ref = yearSupplier.getObject() + "-" + seriesField.getObject() + "." + invoiceNumberField.getObject();
        throw new SQLException("Ya existe la factura: " + ref);
      }
    });
    // Runs on accept. While the due tab is shown, the dues must add up exactly to the total to
    // pay. A rectifying invoice needs at least one rectified invoice row.
    addAcceptCheck(() -> {
      if (tabs.getSelectedIndex() == dueTabIndex && !ObjectUtil.equal(dueRemainder.getObject(), Amounts.ZERO))
        throw new SQLException("La suma de los importes de los vencimientos no coincide con el total a pagar.");
      if (rectifyReason.isEnabled() && rectifiedList.rowCount() == 0)
        throw new SQLException("Es necesario indicar las facturas rectificadas.");
    });
  }

  /**
   * Registers the series lookup, which fills the name, invoice type, counterpart and five VAT
   * percentages. Each VatRateField starts with the rate of the matching VAT type in the company
   * configuration.
   */
  private void applyDependencies() {
    VatConfig vatConfig = context.company.getVatConfig();
    DataRow params = new DataRow();
    params.bind("CODIGO", seriesField);
    params.bind("NOMBRE", seriesNameField);
    params.bind("TIPOFAC", invoiceTypeField);
    params.bind("CONTRAP", new DefaultedValue(counterpartField, null));
    for (int i = 1; i <= 5; i++) {
      vatFields[i] = new VatRateField(vatConfig.getIvaType(i).getRate());
      params.bind("IVAPOR" + i, vatFields[i]);
    }
    addSearchLookup("CODIGO", params, "IVASREP", "Serie de IVA");
  }

  /**
   * Percentage currently shown for VAT column index, from 1 to 5.
   */
  private BigDecimal vatPercent(int index) {
    return vatFields[index].getRate();
  }

  /**
   * Returns the surcharge percentage of VAT type index from the company configuration; it is used
   * for RECIMP and sent on insert.
   */
  private BigDecimal vatRate(int index) {
    return context.company.getVatConfig().getIvaType(index).getSurcharge();
  }

  /**
   * Syncs the rectification controls with the series invoice type. Type R enables the reason and
   * the tab, and fills the configured default reason only when the reason was disabled before, so
   * a typed reason survives. Any other type clears the rectified rows and the reason.
   */
  private void clickAccept() {
    boolean equals = "R".equals(invoiceTypeField.getObject());
    if (equals && !rectifyReason.isEnabled())
      rectifyReason.setObject(context.company.getVatConfig().getRectifMr());
    rectifyReason.setEnabled(equals);
    tabs.setEnabledAt(rectifiedTabIndex, equals);
    if (!equals) {
      rectifiedList.clearRows();
      rectifyReason.setObject(null);
    }
  }

  /**
   * Does nothing while the due tab is shown, so the dues under review are kept. Otherwise it
   * empties the dues and reloads the base form. It then flags series and date as modified, clears
   * the snapshot and recalculates every amount before focusing the first discount.
   */
  @Override
  public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    if (tabs.getSelectedIndex() != dueTabIndex) {
      dueTable.clearRows();
      super.refresh();
      if (seriesField.getObject() != null)
        seriesField.setModified(true);
      dateField.setModified(true);
      originalValues2.clear();
      lastSerie = null;
      recalculateTotals();
      UiUtil.requestFocus(commercialDiscount);
    }
  }

  /**
   * Wires listeners and disables the fields that only come from the proposal; it runs no accept
   * logic itself.
   */
  private void runTasksBeforeAccept() {
    // Selecting auto numbering clears and locks the number. Unselecting it unlocks the number and
    // flags the series as modified.
    autoNumbering.addItemListener(event -> {
      boolean selected = autoNumbering.isSelected();
      invoiceNumberField.setEnabled(!selected);
      if (selected) {
        invoiceNumberField.setObject(null);
      } else {
        seriesField.setModified(true);
      }
    });
    // Binds currency, accounting date, exchange rate and exchange date together; the date comes
    // from getAccountingDate.
    new CurrencyRateBinder(this, currencyField, this::getAccountingDate, exchangeRateField, exchangeDateField);
    invoiceNumberField.setEnabled(false);
    clientCodeField.setEnabled(false);
    clientNameField.setEnabled(false);
    customerNote.setEnabled(false);
    currencyField.setEnabled(false);
    currencyNameField.setEnabled(false);
    exchangeDateField.setEnabled(false);
    // Due confirmation is only available while collection posting is selected; unselecting posting
    // also unselects confirmation.
    postCollections.addItemListener(event -> {
      boolean selected = postCollections.isSelected();
      confirmDue.setEnabled(selected);
      if (!selected) {
        confirmDue.setSelected(false);
      }
    });
  }

  /**
   * Creates the due table with date and amount columns. Any edit to it reruns rollbackTransaction
   * to refresh the due totals.
   */
  private void commitTransaction() {
    DataTable2 table = dueTable = new DataTable2(getDataContext());
    table.addColumn("FECHA", "Fecha");
    table.addDecimalColumn("IMPORTE", "Importe", 12, 2);
    table.setChangeAction(this::rollbackTransaction);
    dueTable.initTable();
  }

  /**
   * Recomputes the due summary: the total to pay, the sum of the amount column over all rows, and
   * their difference. For example, a total of 1000.00 with dues of 400.00 and 500.00 gives a
   * remainder of 100.00, which the accept check rejects.
   */
  private void rollbackTransaction() {
    BigDecimal total = totalToPay.getDecimal();
    BigDecimal sum = Amounts.ZERO;
    int rowCount = dueTable.rowCount();
    for (int i = 0; i < rowCount; i++) {
      // Columns are addressed 1-based here: 1 is FECHA and 2 is IMPORTE. Empty amounts are
      // skipped.
      BigDecimal amount = (BigDecimal)dueTable.valueAt(i, 2);
      if (amount != null)
        sum = sum.add(amount);
    }
    dueTotal.setObject(total);
    dueSum.setObject(sum);
    dueRemainder.setObject(total.subtract(sum));
  }

  /**
   * Packs each due row as [date, amount] for the insert. It returns null rather than an empty
   * array when the table has no rows.
   */
  private XArray collectDues() {
    int rowCount = dueTable.rowCount();
    if (rowCount == 0)
      return null;
    XArray dues = new XArray(rowCount);
    for (int i = 0; i < rowCount; i++) {
      XArray due = new XArray(2);
      due.add(dueTable.valueAt(i, 1));
      due.add(dueTable.valueAt(i, 2));
      dues.add(due);
    }
    return dues;
  }

  private void buildRectifiedTable() {
    rectifiedList = new DataTable2(getDataContext());
    rectifiedList.addNumberColumn("ANYO", "A\u00f1o", 4);
    rectifiedList.addTextColumn("SERIE", "S", 2);
    rectifiedList.addNumberColumn("NUMERO", "N\u00ba", 6);
    // Each rectified row is checked against IVAREP by year, series and number.
    rectifiedList.setRowCheck(params -> {
      rectifiedList.addRowLookup("ANYO,SERIE,NUMERO", params, "IVAREP", "Factura rectificada", true);
    });
  }

  /**
   * Packs rectified rows as [year, series, number]. Unlike collectDues, an empty table gives an
   * empty array.
   */
  private XArray collectRectified() {
    int rowCount = rectifiedList.rowCount();
    XArray rectified = new XArray(rowCount);
    for (int i = 0; i < rowCount; i++) {
      XArray entry = new XArray(3);
      entry.add(rectifiedList.namedValueAt(i, "ANYO"));
      entry.add(rectifiedList.namedValueAt(i, "SERIE"));
      entry.add(rectifiedList.namedValueAt(i, "NUMERO"));
      rectified.add(entry);
    }
    return rectified;
  }

  /**
   * Places the header, data, VAT registration, amounts grid and due sections into tabs.
   * rectifiedTabIndex and dueTabIndex are read from the tab count just before each tab is added,
   * so they match its position. The due tab starts disabled until calculate fills it.
   */
  private void buildLayout() {
    FormPanel headerForm = new FormPanel();
    headerForm.setBorder(new PanelBorder());
    headerForm.addRow("", autoNumbering);
    headerForm.addRow("Serie de IVA:", seriesField, seriesNameField);
    headerForm.addRow("Fecha de factura:", dateField);
    headerForm.append(" Hora:", timeField);
    headerForm.addRow("N\u00ba de factura:", invoiceNumberField);
    headerForm.append(" Fecha de operaci\u00f3n:", operationDateField);
    FormPanel currencyForm = new FormPanel();
    currencyForm.setBorder(new PanelBorder());
    currencyForm.addRow("Moneda:", currencyField, currencyNameField);
    if (AccountingParams.isDebugMode()) {
      currencyForm.append(" Cambio:");
      currencyForm.append(exchangeRateField);
      currencyForm.append(exchangeDateField);
      currencyForm.addRow("Contrapartida:", counterpartField, counterpartNameField);
      currencyForm.addRow("Imputaci\u00f3n:", imputationField, imputationNameField);
    } else {
      currencyForm.addRow("Cambio:", exchangeRateField, exchangeDateField);
      currencyForm.addGap(4);
    }
    currencyForm.addRow("Forma de pago:", paymentMethodField, paymentNameField);
    currencyForm.addRow("Cliente a facturar:", customerField, customerNameField);
    currencyForm.append(Icons.DEFAULT);
    installEnterKey(customerField);
    FormPanel vatForm = new FormPanel();
    vatForm.setBorder(new PanelBorder());
    vatForm.addRow("Registro de IVA");
    vatForm.addGap(4);
    if (AccountingParams.isDebugMode())
      vatForm.addRow(postAccounting);
    vatForm.addRow(postCollections);
    vatForm.addRow(confirmDue);
    JPanel leftHeader = new JPanel(new BorderLayout());
    leftHeader.add(headerForm, "West");
    leftHeader.add(vatForm, "Center");
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(leftHeader, "North");
    topPanel.add(currencyForm, "Center");
    FormPanel clientForm = new FormPanel();
    clientForm.setBorder(new PanelBorder());
    clientForm.addRow("Cliente:", clientCodeField, clientNameField);
    FormPanel amountsForm = new FormPanel();
    amountsForm.newRow();
    amountsForm.addCell("", 2, 2, 0);
    amountsForm.addCell("Exento", 2, 2);
    // The header row of the amounts grid shows the editable VAT rates of columns 1 to 5 after the
    // exempt column.
    for (int i = 1; i <= 5; i++)
      amountsForm.addCell(vatFields[i], 2, 2);
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Importes brutos:", 4), 2, 2, 2);
    // Each amount row lists columns 0 to 5 in the same order as the rate header.
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(grossAmounts[i], width, 1);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Dto. comercial:", 4), 2, 0);
    amountsForm.addCell(commercialDiscount, 1, 1);
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(commercialDiscountAmounts[i], width, 1);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Dto. especial:", 4), 2, 0);
    amountsForm.addCell(specialDiscount, 1, 1);
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(specialDiscountAmounts[i], width, 1);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel(" D. pronto pago:", 4), 2, 2);
    amountsForm.addCell(prontoPaymentDiscount, 1, 1);
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      int height = (i == 0) ? 1 : 2;
      amountsForm.addCell(prontoPaymentAmounts[i], width, height);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Gastos finan:", 4), 2, 2);
    amountsForm.addCell(financeCharges, 1, 2);
    amountsForm.addCell(financeExpenses, 2, 1);
    amountsForm.addCell("", 5, 2, 0);
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Suplidos:", 4), 2, 2, 2);
    amountsForm.addCell(supplies, 2, 1);
    amountsForm.addCell("", 5, 2, 2);
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Portes:", 4), 2, 2, 2);
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(shippingFields[i], width, 1);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Embalajes:", 4), 2, 2, 2);
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(packagingFields[i], width, 2);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Bases imponibles:", 4), 2, 2, 2);
    for (int i = 0; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(taxBases[i], width, 2);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Importes de IVA:", 4), 3, 2, 0);
    // VAT and surcharge rows have no cell for column 0, because those arrays only hold indexes 1
    // to 5.
    for (int i = 1; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(vatAmounts[i], width, 1);
    }
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Importes de recargo de equivalencia:", 4), 3, 2, 2);
    for (int i = 1; i <= 5; i++) {
      int width = (i == 5) ? 2 : 1;
      amountsForm.addCell(surchargeAmounts[i], width, 2);
    }
    amountsForm.newRow();
    amountsForm.addCell("", 2, 2, 0);
    amountsForm.addCell("Base", 2, 2);
    amountsForm.addCell("%", 2, 2);
    amountsForm.addCell("Importe", 2, 2);
    FormPanel totalForm = new FormPanel(FormPanel.COMPACT);
    totalForm.setBorder(new EmptyBorder(0, 0, 0, 0));
    JLabel totalLabel = new JLabel("Total factura:", 4);
    totalLabel.setFont(UiUtil.BOLD_FONT);
    totalForm.addCell(totalLabel, 2, 0);
    totalForm.addCell(totalInvoice, 0, 1);
    FormPanel payableForm = new FormPanel();
    payableForm.setBorder(new EmptyBorder(0, 0, 0, 0));
    payableForm.addCell(new JLabel("Total a pagar:", 4), 2, 2);
    payableForm.addCell(totalToPay, 0, 2);
    JPanel totalsPanel = new JPanel(new BorderLayout());
    totalsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    totalsPanel.add(payableForm, "East");
    amountsForm.addCell(totalForm, 3, 2, 0);
    amountsForm.newRow();
    amountsForm.addCell(new JLabel("Retenci\u00f3n:", 4), 2, 2, 2);
    amountsForm.addCell(withholdingBase, 1, 2);
    amountsForm.addCell(withholdingRate, 1, 2);
    amountsForm.addCell(withholdingAmount, 2, 2);
    amountsForm.addCell(totalsPanel, 3, 2, 2);
    // After the withholding rate, focus moves back to the invoice date.
    UiUtil.setNextFocus(withholdingRate, new JComponent[] {dateField});
    FormPanel dueForm = new FormPanel();
    dueForm.setBorder(new EmptyBorder(10, 10, 10, 10));
    dueForm.addRow("Total a pagar:", dueTotal);
    dueForm.addRow("Total vencimientos:", dueSum);
    dueForm.addRow("Resto:", dueRemainder);
    JPanel dueSection = new JPanel(new BorderLayout());
    dueSection.setBorder(new EmptyBorder(2, 2, 2, 2));
    dueSection.add(dueTable, "West");
    dueSection.add(dueForm, "Center");
    tabs.add("Importes", amountsForm);
    tabs.add("Datos", topPanel);
    rectifiedTabIndex = tabs.getTabCount();
    tabs.add("Rectificativa", buildRectifiedTab());
    tabs.add("Observ.", observations);
    tabs.add("Obs. cliente", customerNote);
    dueTabIndex = tabs.getTabCount();
    tabs.add("Vencimientos", dueSection);
    tabs.setEnabledAt(dueTabIndex, false);
    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(clientForm, "North");
    contentPanel.add(tabs, "Center");
    getContentPane().add(contentPanel);
  }

  /**
   * Rectified invoice table on the left, rectification reason on the right.
   */
  private JComponent buildRectifiedTab() {
    JPanel rectifiedLeft = new JPanel(new BorderLayout());
    rectifiedLeft.setBorder(new EmptyBorder(0, 0, 1, 0));
    rectifiedLeft.add(new JLabel(" Facturas rectificadas:"), "North");
    rectifiedLeft.add(rectifiedList, "Center");
    JPanel reasonPanel = new JPanel(new BorderLayout());
    reasonPanel.add(new JLabel(" Motivo de la rectificaci\u00f3n:"), "North");
    reasonPanel.add(rectifyReason, "Center");
    JPanel rectifiedPanel = new JPanel(new BorderLayout());
    rectifiedPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
    rectifiedPanel.add(rectifiedLeft, "West");
    rectifiedPanel.add(reasonPanel, "Center");
    return rectifiedPanel;
  }

  /**
   * Accept handler. Without the due step, or on the second pass from the due tab, it may ask for
   * confirmation, then marks the dialog accepted, restores tabs and title, and inserts. If the
   * insert throws, closeDialog is not reached.
   */
  @Override
  public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    // First accept with "confirm due dates": compute the dues and show them for review
    if (tabs.getSelectedIndex() != dueTabIndex && confirmDue.isSelected()) {
      // Dues are computed from the invoice date, total to pay, payment type and days, the client's
      // two vacation periods and its two payment days.
      XArray array = InvoiceCalculator.computeDueDates(
          dateField.getDate(),
          totalToPay.getDecimal(),
          ((Integer)paymentTypeField.getObject()).intValue(),
          (String)paymentDaysField.getObject(),
          (Integer)vacStartDay1.getObject(),
          (Integer)vacStartMonth1.getObject(),
          (Integer)vacEndDay1.getObject(),
          (Integer)vacEndMonth1.getObject(),
          (Integer)vacStartDay2.getObject(),
          (Integer)vacStartMonth2.getObject(),
          (Integer)vacEndDay2.getObject(),
          (Integer)vacEndMonth2.getObject(),
          (Integer)paymentDeadline1.getObject(),
          (Integer)paymentDeadline2.getObject());
      // Each computed due is read as [date, amount]; the new rows replace the table contents.
      ArrayList dues = new ArrayList(array.size());
      for (XArray due : (Iterable<XArray>) array) {
        DataRow row = dueTable.newRow();
        row.set("FECHA", due.get(0));
        row.set("IMPORTE", due.get(1));
        dues.add(row);
      }
      dueTable.setRows(dues);
      tabs.setEnabledAt(dueTabIndex, true);
      tabs.setSelectedIndex(dueTabIndex);
      // Tabs are disabled so the due tab stays selected during review. canClose and the accepting
      // pass re-enable them.
      tabs.setEnabled(false);
      UiUtil.requestFocus(dueTable);
      setTitle("Ventas - Facturaci\u00f3n manual - Confirmar vencimientos");
      return;
    }
    // Asks only when the configuration flag is set, the proposal is not flagged positive, the
    // series is type N and the total is non-zero. Answering No returns with the dialog still open.
    if (context.company.getVatConfig().isErrNumR() && !positiveFlag &&
        invoiceTypeField.getObject().equals("N") &&
        totalInvoice.getDecimal().compareTo(Amounts.ZERO) != 0 &&
        !Dialogs.confirm(this, "Ventas - Facturaci\u00f3n manual", "La serie de IVA deber\u00eda ser de tipo 'rectificativa' porque todas las l\u00edneas de albar\u00e1n tienen importe menor a cero.\n\n\u00bfDesea continuar?", "S\u00ed", "No", Dialogs.QUESTION))
      return;
    setAccepted(true);
    tabs.setEnabled(true);
    tabs.setSelectedIndex(0);
    setTitle("Ventas - Facturaci\u00f3n manual");
    insertInvoice();
    closeDialog();
  }

  /**
   * Closing while the due tab is shown returns to the amounts tab and disables the due tab instead
   * of closing. The computed dues stay in the table until the next refresh or calculate.
   */
  @Override
  public boolean canClose() {
    if (tabs.getSelectedIndex() == dueTabIndex) {
      tabs.setEnabled(true);
      tabs.setSelectedIndex(0);
      tabs.setEnabledAt(dueTabIndex, false);
      UiUtil.requestFocus(commercialDiscount);
      setTitle("Ventas - Facturaci\u00f3n manual");
      return false;
    }
    return true;
  }

  /**
   * Starts a new proposal, and needs at least one albaran or trabajo row. It copies client data
   * from the selection, packs both row lists and calls the procedure with a null third argument.
   * It then loads the returned row, sets up rectification, recalculates through refresh and opens
   * the dialog.
   */
  private void generateInvoice(ArrayList albaranes, ArrayList trabajos) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    if (albaranes.isEmpty() && trabajos.isEmpty())
      throw new SQLException("No se ha seleccionado albaranes ni trabajos.");
    clientCodeField.setObject(context.selection.clientCodeField.getObject());
    clientNameField.setObject(context.selection.clientNameField.getObject());
    customerNote.setObject(context.selection.notesField.getObject());
    dueTable.clearRows();
    loadAlbaranes(albaranes);
    loadTrabajos(trabajos);
    // Same call as in insertInvoice but with a null invoice array; the first result row carries
    // the proposal.
    runDatabaseTask(() -> {
      PreparedStatement statement = getConnection().prepareStatement("CALL " + context.getProcedureName() + " (?,?,?)");
      try {
        statement.setObject(1, albaranIds);
        statement.setObject(2, trabajoIds);
        statement.setObject(3, null);
        ResultSet result = statement.executeQuery();
        result.next();
        loadVatFlags(result);
        loadCurrency(result);
        loadParticular(result);
        // setFieldValue2 sets both the value and its original, so loaded values do not count as
        // user edits.
        setFieldValue2(customerField, result.getObject("CLIENTE"));
        setFieldValue2(customerNameField, result.getObject("C.NOMBREF"));
        setFieldValue2(withholdingRate, result.getObject("PORRET"));
        ivaFlag = result.getBoolean("REQUIV");
        positiveFlag = result.getBoolean("POSITIVO");
        setFieldValue2(seriesField, result.getObject("SERIE"));
        setFieldValue2(seriesNameField, result.getObject("S.NOMBRE"));
        setFieldValue2(invoiceTypeField, result.getObject("S.TIPOFAC"));
        setFieldValue2(counterpartField, result.getObject("S.CONTRAP"));
        setFieldValue2(counterpartNameField, result.getObject("SC.NOMBRE"));
        setFieldValue2(imputationField, result.getObject("IMPUTACION"));
        setFieldValue2(imputationNameField, result.getObject("I.NOMBRE"));
        for (int i = 1; i <= 5; i++)
          setFieldValue2(vatFields[i], result.getObject("IVAPOR" + i));
        setFieldValue2(paymentMethodField, result.getObject("FORMAPAGO"));
        setFieldValue2(paymentNameField, result.getObject("F.NOMBRE"));
        setFieldValue2(paymentTypeField, result.getObject("F.TIPO"));
        setFieldValue2(paymentDaysField, result.getObject("DIASVEN"));
        setFieldValue2(vacStartDay1, result.getObject("VACINID1"));
        setFieldValue2(vacStartMonth1, result.getObject("VACINIM1"));
        setFieldValue2(vacEndDay1, result.getObject("VACFIND1"));
        setFieldValue2(vacEndMonth1, result.getObject("VACFINM1"));
        setFieldValue2(vacStartDay2, result.getObject("VACINID2"));
        setFieldValue2(vacStartMonth2, result.getObject("VACINIM2"));
        setFieldValue2(vacEndDay2, result.getObject("VACFIND2"));
        setFieldValue2(vacEndMonth2, result.getObject("VACFINM2"));
        setFieldValue2(paymentDeadline1, result.getObject("DFPAGO1"));
        setFieldValue2(paymentDeadline2, result.getObject("DFPAGO2"));
        setFieldValue2(commercialDiscount, result.getObject("DTOCOM"));
        setFieldValue2(specialDiscount, result.getObject("DTOESP"));
        setFieldValue2(prontoPaymentDiscount, result.getObject("DTOPPAG"));
        setFieldValue2(financeCharges, result.getObject("PGASFIN"));
        // Supplies always start at zero; they are not read from the result.
        setFieldValue2(supplies, Amounts.ZERO);
        setFieldValue2(grossAmounts[0], result.getObject("BRUTOX"));
        for (int i = 1; i <= 5; i++) {
          setFieldValue2(grossAmounts[i], result.getObject("BRUTO" + i));
          // BRUREC has no field, so it is written straight into the row.
          fieldValues.set("BRUREC" + i, result.getObject("BRUREC" + i));
        }
        // Shipping and packaging totals go into the single column chosen by loadVatFlags, which
        // ran earlier and emptied all columns.
        setFieldValue2(getShippingField(), result.getObject("PORTES"));
        setFieldValue2(getPackagingField(), result.getObject("EMBALAJES"));
        // Commits only after every value has been read from the result.
        getConnection().commit();
      } catch (Throwable error) {
        try {
          statement.close();
        } catch (Throwable suppressed) {
          error.addSuppressed(suppressed);
        }
        throw error;
      }
      statement.close();
    });
    // Rectification follows the invoice type chosen in the selection. Type R gets the configured
    // default reason and enables the rectified table and tab.
    boolean equals = "R".equals(context.selection.invoiceTypeField.getObject());
    if (equals) {
      rectifyReason.setObject(context.company.getVatConfig().getRectifMr());
    } else {
      rectifyReason.setObject(null);
    }
    rectifyReason.setEnabled(equals);
    rectifiedList.setEnabled(equals);
    rectifiedList.clearRows();
    tabs.setEnabledAt(rectifiedTabIndex, equals);
    tabs.setEnabled(true);
    tabs.setSelectedIndex(0);
    setTitle("Ventas - Facturaci\u00f3n manual");
    refresh();
    open();
  }

  /**
   * Packs each albaran row as 12 values in a fixed order; that order forms the first array passed
   * to the procedure.
   */
  private void loadAlbaranes(ArrayList albaranes) {
    albaranIds.clear();
    for (DataRow row : (ArrayList<DataRow>) albaranes) {
      XArray array = new XArray(12);
      albaranIds.add(array);
      array.add(row.getValue("ANYO"));
      array.add(row.getValue("SERIE"));
      array.add(row.getValue("NUMERO"));
      array.add(row.getValue("CLIENTE"));
      array.add(row.getValue("FECHA"));
      array.add(row.getValue("FORMAPAGO"));
      array.add(row.getValue("DTOCOM"));
      array.add(row.getValue("DTOESP"));
      array.add(row.getValue("DTOPPAG"));
      array.add(row.getValue("PORTES"));
      array.add(row.getValue("EMBALAJES"));
      array.add(row.getValue("TOTALBARAN"));
    }
  }

  /**
   * Packs each trabajo row as 15 values in a fixed order; that order forms the second array passed
   * to the procedure.
   */
  private void loadTrabajos(ArrayList trabajos) {
    trabajoIds.clear();
    for (DataRow row : (ArrayList<DataRow>) trabajos) {
      XArray array = new XArray(15);
      trabajoIds.add(array);
      array.add(row.getValue("ANYO"));
      array.add(row.getValue("DEPARTAMENTO"));
      array.add(row.getValue("NUMERO"));
      array.add(row.getValue("CLIENTE"));
      array.add(row.getValue("FECHAFIN"));
      array.add(row.getValue("FORMAPAGO"));
      array.add(row.getValue("DTOCOM"));
      array.add(row.getValue("DTOESP"));
      array.add(row.getValue("DTOPPAG"));
      array.add(row.getValue("IVAFIJO"));
      array.add(row.getValue("IMPORTEFAC"));
      array.add(row.getValue("TOTALMAT"));
      array.add(row.getValue("TOTALMOB"));
      array.add(row.getValue("PREFACMAT"));
      array.add(row.getValue("PREFACMOB"));
    }
  }

  /**
   * Builds the full invoice array in a fixed order, sends it as the third argument beside the same
   * albaran and trabajo arrays, and reads back NUMERO. The one-slot array carries the number out
   * of the lambda.
   */
  private void insertInvoice() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    Integer[] invoiceNumbers = new Integer[1];
    runDatabaseTask(() -> {
      XArray array = new XArray();
      array.add(yearSupplier.getObject());
      array.add(seriesField.getObject());
      array.add(invoiceNumberField.getObject());
      array.add(dateField.getObject());
      array.add(timeField.getObject());
      array.add(getAccountingDate());
      array.add(customerField.getObject());
      array.add(commercialDiscount.getObject());
      array.add(specialDiscount.getObject());
      array.add(prontoPaymentDiscount.getObject());
      array.add(financeCharges.getObject());
      array.add(exchangeRateField.getObject());
      array.add(getShippingField().getObject());
      array.add(vatIndex);
      array.add(getPackagingField().getObject());
      array.add(surchargeIndex);
      // Gross amounts of columns 0 to 5, then one total for each discount kind, summed across all
      // six columns.
      for (int i = 0; i <= 5; i++)
        array.add(grossAmounts[i].getDecimal());
      array.add(sumFields(commercialDiscountAmounts));
      array.add(sumFields(specialDiscountAmounts));
      array.add(sumFields(prontoPaymentAmounts));
      array.add(financeExpenses.getObject());
      array.add(supplies.getObject());
      for (int i = 0; i <= 5; i++)
        array.add(taxBases[i].getObject());
      for (int i = 1; i <= 5; i++)
        array.add(vatPercent(i));
      for (int i = 1; i <= 5; i++)
        array.add(vatAmounts[i].getObject());
      // RECBIM bases are sent only when the surcharge flag is set; otherwise zeros are sent.
      for (int i = 1; i <= 5; i++)
        array.add(ivaFlag ? getAmount("RECBIM" + i) : Amounts.ZERO);
      for (int i = 1; i <= 5; i++)
        array.add(vatRate(i));
      for (int i = 1; i <= 5; i++)
        array.add(surchargeAmounts[i].getObject());
      array.add(withholdingBase.getObject());
      array.add(withholdingRate.getObject());
      array.add(withholdingAmount.getObject());
      // The posting choice is sent only in debug mode, where its checkbox is shown; otherwise null
      // is sent.
      array.add(AccountingParams.isDebugMode() ? postAccounting.getObject() : null);
      array.add(postCollections.getObject());
      array.add(counterpartField.getObject());
      array.add(imputationField.getObject());
      array.add(paymentMethodField.getObject());
      array.add(paymentDeadline1.getObject());
      array.add(paymentDeadline2.getObject());
      array.add(rectifyReason.getObject());
      array.add(observations.getObject());
      // Null when no dues were confirmed.
      array.add(collectDues());
      array.add(collectRectified());
      PreparedStatement statement = getConnection().prepareStatement("CALL " + context.getProcedureName() + " (?,?,?)");
      try {
        statement.setObject(1, albaranIds);
        statement.setObject(2, trabajoIds);
        statement.setObject(3, array);
        ResultSet result = statement.executeQuery();
        result.next();
        invoiceNumbers[0] = (Integer)result.getObject("NUMERO");
      } catch (Throwable error) {
        try {
          statement.close();
        } catch (Throwable suppressed) {
          error.addSuppressed(suppressed);
        }
        throw error;
      }
      statement.close();
    });
    // Warns when a typed number differs from the stored one, showing year-series.number. With auto
    // numbering the field is null, so no warning appears.
    Integer currentNumber = (Integer)invoiceNumberField.getObject();
    if (currentNumber != null && !currentNumber.equals(invoiceNumbers[0])) {
      String invoiceRef = yearSupplier.getObject() + "-" + seriesField.getObject() + "." + invoiceNumbers[0];
      Dialogs.showMessage(this, "Atenci\u00f3n", "Se ha recalculado el n\u00famero de factura: " + invoiceRef, "Aceptar", Dialogs.WARNING);
    }
  }

  /**
   * Picks the shipping and packaging columns from the sales options, but only when the proposal's
   * IVA flag is set; otherwise both stay null and column 0 is used. All shipping and packaging
   * fields are emptied, value and original.
   */
  private void loadVatFlags(ResultSet result) throws SQLException {
    boolean iva = result.getBoolean("IVA");
    Integer vatIdx = context.session.getSalesOptions().getShippingVatIndex();
    Integer surchargeIdx = context.session.getSalesOptions().getPackagingVatIndex();
    vatIndex = (iva && vatIdx != null) ? vatIdx : null;
    surchargeIndex = (iva && surchargeIdx != null) ? surchargeIdx : null;
    for (int i = 0; i <= 5; i++) {
      setFieldValue2(shippingFields[i], null);
      setFieldValue2(packagingFields[i], null);
    }
  }

  /**
   * Currency 1 fixes the exchange rate at 1 and locks it. Any other currency clears the rate,
   * which is required, and makes it editable. The exchange date always starts empty.
   */
  private void loadCurrency(ResultSet result) throws SQLException {
    Integer currency = (Integer)result.getObject("MONEDA");
    currencyField.setObject(currency);
    currencyNameField.setObject(result.getObject("M.NOMBRE"));
    exchangeDateField.setObject(null);
    if (currency.intValue() == 1) {
      exchangeRateField.setObject(Amounts.ONE);
      exchangeRateField.setEnabled(false);
    } else {
      exchangeRateField.setObject(null);
      exchangeRateField.setEnabled(true);
    }
  }

  /**
   * A particular customer cannot edit the operation date, which then follows the invoice date
   * through the date field action.
   */
  private void loadParticular(ResultSet result) throws SQLException {
    particular = result.getBoolean("PARTICULAR");
    operationDate = (XDate)result.getObject("FECHAOPE");
    operationDateField.setEnabled(!particular);
    operationDateField.setObject(null);
  }

  /**
   * Particular customers use the invoice date directly. Otherwise the operation date falls back to
   * the proposal's FECHAOPE, and both dates go to the VAT configuration's computeDueDate.
   */
  private XDate getAccountingDate() {
    XDate invoiceDate = dateField.getDate();
    if (particular)
      return invoiceDate;
    XDate operation = operationDateField.getDate();
    if (operation == null)
      operation = operationDate;
    return context.company.getVatConfig().computeDueDate(invoiceDate, operation);
  }

  /**
   * Also setting the original marks the value as unmodified.
   */
  private void setFieldValue2(ValueSource field, Object value) {
    field.setObject(value);
    setOriginalValue(field, value);
  }

  // Recomputes discounts, tax bases, VAT, surcharge and totals from the row values that changed
  private void recalculateTotals() {
    // For each column, from 0 (X) to 5, the three discounts cascade, each applied to what the
    // earlier ones left. Gross 1000.00 at 10, 5 and 2 percent gives 100.00, then 45.00 on 900.00,
    // then 17.10 on 855.00. Each amount differs from the snapshot when updated, so one change
    // flows down the chain.
    for (int i = 0; i <= 5; i++) {
      Object suffix = (i == 0) ? "X" : Integer.valueOf(i);
      String bruto = "BRUTO" + suffix;
      String idcom = "IDCOM" + suffix;
      String idesp = "IDESP" + suffix;
      String idppag = "IDPPAG" + suffix;
      calcDiscounted("+" + bruto, "DTOCOM", idcom);
      calcDiscounted("+" + bruto + "-" + idcom, "DTOESP", idesp);
      calcDiscounted("+" + bruto + "-" + idcom + "-" + idesp, "DTOPPAG", idppag);
    }
    // The RECBIM base of each VAT column applies the same three discounts to BRUREC and adds that
    // column's shipping and packaging. It is written on every call, with no change check.
    for (int i = 1; i <= 5; i++) {
      BigDecimal base = getAmount("BRUREC" + i);
      BigDecimal afterCom = base.subtract(multiplyPercent(base, getAmount("DTOCOM")));
      BigDecimal afterEsp = afterCom.subtract(multiplyPercent(afterCom, getAmount("DTOESP")));
      BigDecimal recBim = afterEsp.subtract(multiplyPercent(afterEsp, getAmount("DTOPPAG")))
          .add(getAmount("PORTES" + i))
          .add(getAmount("EMBALAJES" + i));
      fieldValues.set("RECBIM" + i, recBim);
    }
    // Finance expenses are PGASFIN percent of the net of all six columns after discounts.
    StringBuilder formula = new StringBuilder();
    for (int i = 0; i <= 5; i++) {
      Object suffix = (i == 0) ? "X" : Integer.valueOf(i);
      formula.append("+BRUTO" + suffix);
      formula.append("-IDCOM" + suffix);
      formula.append("-IDESP" + suffix);
      formula.append("-IDPPAG" + suffix);
    }
    calcDiscounted(formula.toString(), "PGASFIN", "GASTOSF");
    // Column 0's base also includes the finance expenses; the bases of columns 1 to 5 do not.
    bindFormula(taxBases[0], "+BRUTOX -IDCOMX -IDESPX -IDPPAGX+GASTOSF +PORTESX +EMBALAJESX");
    for (int i = 1; i <= 5; i++) {
      bindFormula(taxBases[i], "+BRUTO" + i + "+PORTES" + i + "+EMBALAJES" + i + "-IDCOM" + i + "-IDESP" + i + "-IDPPAG" + i);
    }
    // VAT and surcharge depend on the bases and RECBIM values just written, so they must come
    // after them.
    for (int i = 1; i <= 5; i++) {
      calcVatAmount(i);
      calcSurchargeAmount(i);
    }
    StringBuilder bimFormula = new StringBuilder("+BIMX");
    for (int i = 1; i <= 5; i++)
      bimFormula.append("+BIM" + i);
    // The withholding base is the sum of all six bases. IMPRET is recomputed only when the base or
    // the rate differs from the snapshot.
    bindFormula(withholdingBase, bimFormula.toString());
    calcProduct("BASERET", "PORRET", "IMPRET");
    // The invoice total is all bases plus every VAT and surcharge amount.
    StringBuilder ivaFormula = new StringBuilder("+BIMX");
    for (int i = 1; i <= 5; i++) {
      ivaFormula.append("+BIM" + i);
      ivaFormula.append("+IVAIMP" + i);
      ivaFormula.append("+RECIMP" + i);
    }
    bindFormula(totalInvoice, ivaFormula.toString());
    BigDecimal total = totalInvoice.getDecimal();
    BigDecimal withholdingValue = withholdingAmount.getDecimal();
    BigDecimal suppliesValue = supplies.getDecimal();
    // The total to pay subtracts withholding and adds supplies. For example, a total of 1210.00
    // with 150.00 withheld and no supplies gives 1060.00.
    totalToPay.setObject(total.subtract(withholdingValue).add(suppliesValue));
    // Taking the snapshot last means the next call only recomputes what changed after this one.
    originalValues2.copyFrom(fieldValues);
    lastSerie = seriesField.getString();
  }

  /**
   * Sets the target to base times percent, rounded to cents, only when either operand differs from
   * the snapshot.
   */
  private void calcProduct(String baseKey, String percentKey, String targetKey) {
    String[] keys = {baseKey, percentKey};
    if (!fieldValues.sameValues(originalValues2, keys)) {
      BigDecimal product = multiplyPercent(getAmount(baseKey), getAmount(percentKey));
      fieldValues.set(targetKey, product);
    }
  }

  // Recomputes a discount amount when the formula's operands or the percentage changed
  private void calcDiscounted(String formula, String percentKey, String targetKey) {
    // Because force is true, the holder always receives the operand total. The target is only
    // updated when an operand or the percentage changed.
    ValueHolder holder = new ValueHolder();
    if (evalFormula(holder, formula, true) || !ObjectUtil.equal(fieldValues.getValue(percentKey), originalValues2.getValue(percentKey))) {
      BigDecimal value = (BigDecimal)holder.getObject();
      BigDecimal base = getAmount(percentKey);
      fieldValues.set(targetKey, multiplyPercent(value, base));
    }
  }

  /**
   * Returns amount times percent over 100, rounded half up to 2 decimals. For example, 1234.56 at
   * 21 gives 259.2576, stored as 259.26. A null operand yields zero.
   */
  private BigDecimal multiplyPercent(BigDecimal amount, BigDecimal percent) {
    BigDecimal result = Amounts.ZERO;
    if (amount != null && percent != null)
      result = amount.multiply(percent).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
    return result;
  }

  /**
   * Writes the formula total to the target only when an operand changed.
   */
  private void bindFormula(ValueSource target, String formula) {
    evalFormula(target, formula, false);
  }

  // Sums a "+KEY-KEY..." formula over the row values; stores it when an operand changed or when forced
  private boolean evalFormula(ValueSource target, String formula, boolean force) {
    // Delimiters come back as tokens, so tokens alternate operator then key; a formula must start
    // with + or -, and spaces around keys are trimmed. For example, "+BRUTO1-IDCOM1" adds BRUTO1
    // and subtracts IDCOM1. Missing values count as zero.
    BigDecimal total = Amounts.ZERO;
    boolean changed = false;
    StringTokenizer tokenizer = new StringTokenizer(formula, "+-", true);
    while (tokenizer.hasMoreTokens()) {
      String op = tokenizer.nextToken().trim();
      String operand = tokenizer.nextToken().trim();
      if (!ObjectUtil.equal(fieldValues.getValue(operand), originalValues2.getValue(operand)))
        changed = true;
      BigDecimal value = getAmount(operand);
      if (op.equals("+")) {
        total = total.add(value);
        continue;
      }
      if (op.equals("-")) {
        total = total.subtract(value);
        continue;
      }
      throw new AssertionError();
    }
    // The return value says whether an operand changed, even when force made it store the total
    // anyway.
    if (changed || force)
      target.setObject(total);
    return changed;
  }

  /**
   * VAT for a column is only recomputed when its base differs from the snapshot. A rate change
   * alone reaches this through the cleared snapshot on a series change or refresh.
   */
  private void calcVatAmount(int index) {
    String key = "BIM" + index;
    if (ObjectUtil.equal(fieldValues.getValue(key), originalValues2.getValue(key)))
      return;
    BigDecimal base = getAmount(key);
    BigDecimal rate = vatPercent(index);
    fieldValues.set("IVAIMP" + index, multiplyPercent(base, rate));
  }

  /**
   * Without the surcharge flag, the amount is forced to zero on every call. Otherwise it follows
   * the RECBIM base, and only when that base changed.
   */
  private void calcSurchargeAmount(int index) {
    if (!ivaFlag) {
      fieldValues.set("RECIMP" + index, Amounts.ZERO);
      return;
    }
    String key = "RECBIM" + index;
    if (ObjectUtil.equal(fieldValues.getValue(key), originalValues2.getValue(key)))
      return;
    BigDecimal base = getAmount(key);
    BigDecimal rate = vatRate(index);
    fieldValues.set("RECIMP" + index, multiplyPercent(base, rate));
  }

  /**
   * Missing or null values read as zero, so formulas and percentages never see null.
   */
  private BigDecimal getAmount(String key) {
    BigDecimal value = fieldValues.getDecimal(key);
    return (value == null) ? Amounts.ZERO : value;
  }

  /**
   * Field that receives the proposal's shipping total; its index comes from loadVatFlags.
   */
  private DecimalField getShippingField() {
    return (vatIndex == null) ? shippingFields[0] : shippingFields[vatIndex.intValue()];
  }

  private DecimalField getPackagingField() {
    return (surchargeIndex == null) ? packagingFields[0] : packagingFields[surchargeIndex.intValue()];
  }

  /**
   * Adds the decimal value of every field, columns 0 to 5.
   */
  private BigDecimal sumFields(DecimalField[] fields) {
    BigDecimal sum = Amounts.ZERO;
    DecimalField[] copy = fields;
    for (DecimalField field : copy)
      sum = sum.add(field.getDecimal());
    return sum;
  }
}
