/*
 * Builds a purchase invoice from delivery note lines chosen by the caller, then posts it through a
 * stored procedure. loadDeliveryNotes calls the procedure in "SUMA" mode and fills the supplier,
 * currency, payment, discount and per-column gross amounts from the single row it returns. Every
 * amount-table field is bound in fieldValues, and any change reruns recalculateTotals. That method
 * derives discounts, taxable bases, VAT, surcharge, withholding and totals, then saves a snapshot
 * in formulaValues so later runs only recompute values whose inputs changed. On accept, calculate
 * may first stop at a due-dates or breakdown confirmation step on the tabs from dueTabIndex
 * onward. postInvoice then sends buildParameterList, the due rows, the breakdown rows and an
 * optional attachment, and refresh prepares the next entry.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;
import lib.util.XDate;

/**
* Reception of a supplier invoice from selected delivery notes.
* Remark: empty numeric fields are read as zero by amountOf().
*/
class PurchaseInvoiceForm extends DataDialog {
  // supplier and header fields:
  TextField supplierCode;
  private TextField supplierName;
  private TextArea supplierNotes;
  /**
   * Receives the counterpart from the context data in loadDeliveryNotes and serves as the default
   * of counterpart in debug mode.
   */
  lib.util.ValueHolder counterpartDefault;
  private LookupField currency;
  private TextField currencyName;
  private DateField exchangeRateName;
  DateField invoiceDate;
  TextField invoiceNumber;
  private TextField paymentMethod, paymentMethodName;
  /**
   * Both are filled by the payment method lookup and by loadDeliveryNotes; confirmDueDates unboxes
   * paymentType with intValue, so it must hold an Integer by then.
   */
  private lib.util.ValueHolder paymentType, paymentDays; // from the FORMASPAGO lookup
  /**
   * Read from the procedure result in loadDeliveryNotes, then handed to
   * ContactVatBook.computeDueDates and appended near the end of buildParameterList.
   */
  private Integer firstPaymentDays, secondPaymentDays; // DFPAGO1, DFPAGO2
  /**
   * Package-private and only read here, in vatAccountingDate and resolveAccountingDate, as the
   * second argument of computeDueDate.
   */
  XDate periodDate; // used instead of the invoice date for the accounting date when set
  // VAT register fields:
  private DateField vatDate, operationDate;
  private TextField vatRegisterNumber;
  private TextField vatSeries, vatSeriesName;
  private lib.util.ValueHolder invoiceType;   // "R" enables the rectification fields; "X" is rejected
  private lib.util.ValueHolder operationType; // "I" intracommunity; otherwise "N" or "X"
  private lib.util.ValueHolder reverseCharge; // Boolean object
  private lib.util.ValueHolder autoNumber;    // Boolean object
  /**
   * Slot 0 stays null because the exempt column has no rate; getVatRate must only be called with
   * 1..5.
   */
  private VatRateField[] vatRateFields; // VAT percentages corresponding to current vatSeries
  /**
   * Reset to null by refresh and loadDeliveryNotes, so the vatSeries task redoes its checks, date
   * query and numbering even when the series code is the same. It is assigned only after all those
   * steps succeed.
   */
  private Object lastVatSeries;     // vatSeries value last handled by its validator
  private TextField counterpart, counterpartName;
  private TextField imputation, imputationName;
  private DecimalField exchangeRate;
  // amounts table:
  private DecimalField commercialDiscount; // current discounts:
  private DecimalField specialDiscount;
  private DecimalField promptPaymentDiscount;
  private DecimalField[] grossAmounts;
  private DecimalField[] commercialDiscounts;
  private DecimalField[] specialDiscounts;
  private DecimalField[] promptPaymentDiscounts;
  private DecimalField financeExpenses;
  private DecimalField expenses;
  private DecimalField otherExpenses;
  private DecimalField supplies;                // amounts corresponding to suplidos
  private DecimalField[] shippingFields;        // portes, by VAT column
  private DecimalField[] packagingFields;       // embalajes, by VAT column
  private DecimalField[] taxBases;
  private DecimalField[] vatAmounts;
  private DecimalField[] surchargeAmounts;      // recargo de equivalencia
  private DecimalField withholdingBase;
  private DecimalField withholdingRate;
  private DecimalField withholdingAmount;
  private DecimalField totalInvoice;
  private DecimalField totalToPay;
  // "Vencimientos":
  private DecimalField dueTotal; // total a pagar
  private DecimalField dueSum;   // sum of due date amounts
  private DecimalField dueRemainder;
  // checkboxes:
  private CheckBox autoNumberCheck;
  private CheckBox postEntryCheck;
  private CheckBox paymentCheck;
  private CheckBox dueDatesCheck;
  private CheckBox breakdownCheck;
  private CheckBox updateCostPricesCheck;
  private CheckBox updateSalePricesCheck;
  private CheckBox confirmPricesCheck;  
  private CheckBox portesIncludedCheck;
  private CheckBox packagingIncludedCheck;
  private Integer portesVatIndex;      // null, 0 or 1..5; represents shippingFields[]
  private Integer packagingVatIndex;   // null, 0 or 1..5; represents packagingFields[]
  // "Rectificativa" and "Observ." tabs:
  private TextArea rectifiedInvoices;
  private TextArea rectificationReason;  
  private TextArea observations;
  // the tabbed pane:
  private TabbedPane tabs;
  /**
   * Recorded in buildLayout just before the "Rectificativa" tab is added, so updateRectifiedState
   * can enable or disable that tab by index.
   */
  private int firstTabIndex; // "Rectificativa"
  /**
   * The "Vtos." tab and, in debug mode, "Desglose" come after every other tab. Comparisons of the
   * selected index against this value therefore tell editing apart from the confirmation steps.
   */
  private int dueTabIndex;   // "Vtos."
  // ----
  private DataRow fieldValues;   // the numeric table displayed in the "Importes" tab
  private DataRow formulaValues; // values at the last recalculation
  private DataTable2 dueTable;   // in the "Vtos." tab; columns "FECHA" and "IMPORTE"
  /**
   * Created only when AccountingParams.isDebugMode() holds; otherwise it stays null, and refresh,
   * loadDeliveryNotes and breakdownRows check for that.
   */
  private BreakdownPanel breakdown;
  /**
   * Each element is a nine-value XArray built in loadDeliveryNotes; the same list is passed to
   * every procedure call.
   */
  private XArray deliveryNoteLines; // selected delivery note lines
  /**
   * Set by fillProrate. While it equals financeExpenses, recalculateTotals keeps the exact finance
   * expenses amount from the context instead of recomputing it from the percentage.
   */
  BigDecimal vatProrate; // finance expenses rate derived from context.data.financeExpenses; may be null
  final PurchaseContext context;

  // --------------- initialization ---------------
  
  PurchaseInvoiceForm(PurchaseContext context, AppContext2 context2) {
    // The order of the following calls matters. initComponents binds the amount table and
    // registers validators. createDueTable must exist before buildLayout places it. breakdown must
    // be created before buildLayout, which calls breakdown.getPanel() under the same debug
    // condition.
    super(context2, "Recepci\u00f3n Factura");
    this.context = context;
    supplierCode          = new LookupField(context.company.getLevelLimit());
    supplierName          = new TextField(40);
    supplierNotes         = new TextArea();
    counterpartDefault    = new lib.util.ValueHolder();
    currency              = new LookupField(2);
    currencyName          = new TextField(20);
    exchangeRateName      = new DateField();
    invoiceDate           = new DateField();
    invoiceNumber         = new TextField(20,true);
    paymentMethod         = new LookupField(2);
    paymentMethodName     = new TextField(30);
    paymentType           = new lib.util.ValueHolder();
    paymentDays           = new lib.util.ValueHolder();
    operationDate         = new DateField();
    vatDate               = new DateField();
    vatRegisterNumber     = new LookupField(6);
    vatSeries             = new TextField(2);
    vatSeriesName         = new TextField(30);
    invoiceType           = new lib.util.ValueHolder();
    operationType         = new lib.util.ValueHolder();
    reverseCharge         = new lib.util.ValueHolder();
    autoNumber            = new lib.util.ValueHolder();
    // Every six-slot array uses index 0 for the exempt ("Exento") column and 1..5 for the company
    // VAT types.
    vatRateFields         = new VatRateField[6];
    counterpart           = new AccountCombo(context.company);
    counterpartName       = new TextField(30);
    imputation            = new TextField(4);
    imputationName        = new TextField(30);
    exchangeRate          = new DecimalField(9,6,false);
    commercialDiscount    = PurchaseInvoiceWindow.createFieldWithOption(4,2,false);
    specialDiscount       = PurchaseInvoiceWindow.createFieldWithOption(4,2,false);
    promptPaymentDiscount = PurchaseInvoiceWindow.createFieldWithOption(4,2,false);
    grossAmounts          = new DecimalField[6];
    commercialDiscounts   = new DecimalField[6];
    specialDiscounts      = new DecimalField[6];
    promptPaymentDiscounts= new DecimalField[6];
    financeExpenses       = PurchaseInvoiceWindow.createFieldWithOption(4,2,false);
    expenses              = PurchaseInvoiceWindow.createField(9,2);
    otherExpenses         = new DecimalField(8,2,false);
    supplies              = PurchaseInvoiceWindow.createField(9,2);
    shippingFields        = new DecimalField[6];
    packagingFields       = new DecimalField[6];
    taxBases              = new DecimalField[6];
    vatAmounts            = new DecimalField[6];
    surchargeAmounts      = new DecimalField[6];
    withholdingBase       = PurchaseInvoiceWindow.createField(9,2);
    withholdingRate       = PurchaseInvoiceWindow.createFieldWithOption(4,2,false);
    withholdingAmount     = PurchaseInvoiceWindow.createField(9,2);
    totalInvoice          = new DecimalField(9,2);
    totalToPay            = new DecimalField(9,2);
    dueTotal              = new DecimalField(9,2);
    dueSum                = new DecimalField(9,2);
    dueRemainder          = new DecimalField(9,2);
    autoNumberCheck       = new CheckBox("Numeraci\u00f3n de IVA autom\u00e1tica");
    postEntryCheck        = new CheckBox("Registrar asiento");
    paymentCheck          = new CheckBox("Registrar pagos");
    dueDatesCheck         = new CheckBox("Confirmar vencimientos");
    breakdownCheck        = new CheckBox("Confirmar desglose");
    updateCostPricesCheck = new CheckBox("Actualizar precios de coste");
    updateSalePricesCheck = new CheckBox("Actualizar precios de venta");
    confirmPricesCheck    = new CheckBox("Confirmar cambios");
    portesIncludedCheck   = new CheckBox("Incluidos");
    packagingIncludedCheck= new CheckBox("Incluidos");
    rectifiedInvoices     = new TextArea();
    rectificationReason   = new TextArea();    
    observations          = new TextArea();
    tabs                  = new TabbedPane();
    deliveryNoteLines     = new XArray();     
    setResizable(true);
    // The dialog stays open after accept; calculate uses repeated accepts for its confirmation
    // steps and ends with refresh for the next invoice.
    setCloseOnAccept(false);
    initComponents();
    initListeners();
    createDueTable();
    if (AccountingParams.isDebugMode())
      breakdown = new BreakdownPanel(getAppContext(),context.company,counterpart,imputation);
    buildLayout();
  }
  
  private void initComponents() {
    // Binding names are the tokens used by the formula strings in recalculateTotals and read
    // through amountOf. The exempt column uses the suffix X, and the VAT columns use 1..5.
    fieldValues = new DataRow();
    fieldValues.bind("BIMX",taxBases[0]=PurchaseInvoiceWindow.createField(9,2));
    fieldValues.bind("BRUTOX",grossAmounts[0]=PurchaseInvoiceWindow.createField(9,2));
    fieldValues.bind("DTOCOM",commercialDiscount);
    fieldValues.bind("IDCOMX",commercialDiscounts[0]=PurchaseInvoiceWindow.createField(9,2));
    fieldValues.bind("DTOESP",specialDiscount);
    fieldValues.bind("IDESPX",specialDiscounts[0]=PurchaseInvoiceWindow.createField(9,2));
    fieldValues.bind("DTOPPAG",promptPaymentDiscount);
    fieldValues.bind("IDPPAGX",promptPaymentDiscounts[0]=PurchaseInvoiceWindow.createField(9,2));
    // The include checkboxes are bound too, so toggling one fires recalculateTotals and lets
    // clearInputs see the change against the snapshot.
    fieldValues.bind("PORTESI",portesIncludedCheck);
    fieldValues.bind("PORTESX",shippingFields[0]=PurchaseInvoiceWindow.createField(9,2));
    fieldValues.bind("EMBALAJESI",packagingIncludedCheck);
    fieldValues.bind("EMBALAJESX",packagingFields[0]=PurchaseInvoiceWindow.createField(9,2));
    for (int i=1; i<=5; i++) {
      fieldValues.bind("BIM"+i,taxBases[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("BRUTO"+i,grossAmounts[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("IDCOM"+i,commercialDiscounts[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("IDESP"+i,specialDiscounts[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("IDPPAG"+i,promptPaymentDiscounts[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("PORTES"+i,shippingFields[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("EMBALAJES"+i,packagingFields[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("IVAIMP"+i,vatAmounts[i]=PurchaseInvoiceWindow.createField(9,2));
      fieldValues.bind("RECIMP"+i,surchargeAmounts[i]=PurchaseInvoiceWindow.createField(9,2));
    }
    fieldValues.bind("PGASFIN", financeExpenses);
    fieldValues.bind("GASTOSF", expenses);
    fieldValues.bind("GASTOSMC",otherExpenses);
    fieldValues.bind("SUPLIDOS", supplies);
    fieldValues.bind("BASERET", withholdingBase);
    fieldValues.bind("PORRET", withholdingRate);
    fieldValues.bind("IMPRET", withholdingAmount);
    // Has the same names as fieldValues and holds the values of the last recalculation; a cleared
    // snapshot makes every formula count as changed.
    formulaValues = new DataRow(fieldValues);
    lib.util.Callback recalcMethod = this::recalculateTotals;
    // Fields are addressed 1-based here. Each bound field, including the discount rates and
    // checkboxes, gets the recalculation callback.
    for (int i=1; i<=fieldValues.size(); i++)
      addChangeListener(fieldValues.getField(i),recalcMethod);
    setDefaultValue(autoNumberCheck,true);
    setDefaultValue((lib.util.ValueSource)vatRegisterNumber,(Object)null);
    setDefaultValue((lib.util.ValueSource)operationDate,(Object)null);
    
    // All six portes and embalajes fields get a validator, but each one checks portesRow() or
    // packagingRow(), the single column that actually carries the amount.
    for (int i=0; i<=5; i++) {
      setDefaultValue(taxBases[i],Amounts.ZERO);
      setDefaultValue(grossAmounts[i],Amounts.ZERO);
      setDefaultValue(commercialDiscounts[i],Amounts.ZERO);
      setDefaultValue(specialDiscounts[i],Amounts.ZERO);
      setDefaultValue(promptPaymentDiscounts[i],Amounts.ZERO);
      validatePortes(shippingFields[i]);
      validatePackaging(packagingFields[i]);
    }    
    setDefaultValue(commercialDiscount,Amounts.ZERO);
    setDefaultValue(specialDiscount,Amounts.ZERO);
    setDefaultValue(promptPaymentDiscount,Amounts.ZERO);
    setDefaultValue(financeExpenses,Amounts.ZERO);
    setDefaultValue(expenses,Amounts.ZERO);
    setDefaultValue(otherExpenses,Amounts.ZERO);
    setDefaultValue(supplies,Amounts.ZERO);
    // Surcharge defaults are set only under the surcharge regime; otherwise initListeners disables
    // those fields and computeSurchargeAmount writes zero.
    for (int i=1; i<=5; i++) {
      setDefaultValue(vatAmounts[i],Amounts.ZERO);
      if (context.company.getIvaParams().isRequiv())
        setDefaultValue(surchargeAmounts[i],Amounts.ZERO);
    }
    setDefaultValue(withholdingBase,context.data.withholdingBase);
    setDefaultValue(withholdingRate,context.data.withholdingRate);
    setDefaultValue(withholdingAmount,context.data.withholdingAmount);
    // A missing invoice number is accepted only when the series numbers documents automatically; a
    // null autoNumber counts as manual numbering.
    addTask(invoiceNumber,()->{
      Boolean auto = (Boolean)autoNumber.getObject();
      if (!(auto!=null && auto) && invoiceNumber.getObject()==null)
        throw new ValidationException("N\u00ba de factura");
    });
    setDefaultValue(invoiceDate,context.data.invoiceDate);
    setDefaultValue(invoiceNumber,context.data.invoiceNumber);
    setRequired(exchangeRate,"Cambio");
    setDefaultValue(vatDate,XDate.CURRENT);
    // The default is a ValueSource, so it is read at the time it is needed. It uses
    // context.data.vatSeries when set, otherwise the purchase parameters.
    setRequiredValue(vatSeries,defaultVatSeries(),"Serie de IVA");
    setRequired(paymentMethod,"Forma de pago");
    if (AccountingParams.isDebugMode()) {
      setRequired(counterpart,"Contrapartida");
      setDefaultValue(counterpart,counterpartDefault);
    }
    VatConfig vatConfig = context.company.getIvaParams();
    PurchaseParams purchaseParams = context.module.getPurchaseParams();
    setDefaultValue(postEntryCheck,vatConfig.isRegGasIs());
    setDefaultValue(updateCostPricesCheck,purchaseParams.isUpdateCostPrices());
    setDefaultValue(updateSalePricesCheck,purchaseParams.isUpdateSalePrices());
    setDefaultValue(confirmPricesCheck,purchaseParams.isConfirmPriceChanges());
    boolean reg = vatConfig.isRegPag();
    setDefaultValue(paymentCheck,reg);
    setDefaultValue(dueDatesCheck,reg && purchaseParams.isConfirmDueDates());
    dueDatesCheck.setEnabled(reg);
    setDefaultValue(breakdownCheck,purchaseParams.isConfirmBreakdown());
    // by default, PORTES and EMBALAJES are added to the invoice total:
    setDefaultValue(portesIncludedCheck,true);
    setDefaultValue(packagingIncludedCheck,true);
    setDefaultValue(dueRemainder,Amounts.ZERO);
    setDefaultValue((lib.util.ValueSource)observations,(Object)null);
    
    { DataRow row = new DataRow();
      row.bind("CODIGO",paymentMethod);
      row.bind("NOMBRE",paymentMethodName);
      row.bind("TIPO",paymentType);
      row.bind("DIASVEN",paymentDays);
      showOptionDialog("CODIGO",row,"FORMASPAGO","Forma de pago");
    }

    buildVatRateFields();

    if (AccountingParams.isDebugMode()) {
      AccountBinder.bind(this,counterpart,counterpartName, imputation,"Cuenta");
      Dictionaries.bind(this,imputation,imputationName,"IMPUTACIONES","Imputaci\u00f3n");
    }
    // With automatic numbering, every VAT date change asks for the next number in the fiscal year
    // of that date. The user is told when the number differs from the previous one, including when
    // no number was set before.
    addTask(vatDate,()->{
      XDate date = vatDate.getDate();
      String vatSer = vatSeries.getString();
      if (date==null || vatSer==null)
        return;
      if (autoNumberCheck.isSelected()) {
        int year = context.company.getFiscalYear(date);
        Integer prevNum = (Integer)vatRegisterNumber.getObject();
        vatRegisterNumber.setObject(nextVatNumber(date,vatSer));
        if (prevNum==null || !prevNum.equals(vatRegisterNumber.getObject()))
          Dialogs.showLater(this,"Atenci\u00f3n","Se ha recalculado el n\u00famero del registro de IVA: "+
                                        year+'-'+vatSer+'.'+vatRegisterNumber.getObject(),
                                        "Aceptar",Dialogs.INFORMATION);
      }
    });
    // The operation date may equal the VAT date but not follow it; for example, a VAT date of the
    // 10th and an operation date of the 12th is rejected.
    addTask(operationDate,()->{
      XDate opDate = operationDate.getDate();
      if (opDate!=null && vatDate.getDate().compareTo(opDate)<0)
        throw new SQLException("La fecha de operaci\u00f3n debe ser igual o anterior a la fecha del registro de IVA.");
    });
    // Returns early only when a non-null series equals the last one handled. Otherwise it clears
    // the snapshot so every formula is recalculated with the new series rates, then validates the
    // series type.
    addTask(vatSeries,()->{
      String series = vatSeries.getString();
      if (series!=null && series.equals(lastVatSeries))
        return; // series unchanged
      formulaValues.clear();
      recalculateTotals();
      if (series==null) {
        lastVatSeries = null;
        return;
      }
      if (invoiceType.getObject().equals("X"))
        throw new SQLException("La serie de IVA no debe ser de tipo 'rectificada'.");
      // Runs before the amount checks so the rectification fields and tab match the new invoice
      // type even if a later check throws.
      updateRectifiedState();
      // An intracommunity series requires the exempt base, the finance expenses amount and the
      // withholding amount to all be zero.
      if (isIntracommunity() && !(taxBases[0].getDecimal().signum()==0 && expenses.getDecimal().signum()==0 && withholdingAmount.getDecimal().signum()==0))
        throw new SQLException("La serie de IVA es intracomunitaria. La base exenta, los gastos financieros y el importe de retenci\u00f3n, deben ser 0.");
      if (isReverseCharge() && withholdingAmount.getDecimal().signum()!=0)
        throw new SQLException("La serie de IVA es inversi\u00f3n del sujeto pasivo. El importe de retenci\u00f3n debe ser 0.");
      XDate date;
      // Ordered descending so the first row holds the most recent registration date of the series;
      // with no row, a new XDate is used.
      try(PreparedStatement s = getConnection().prepareStatement(
          "SELECT FECHAREG FROM IVASOP ORDER BY SERIE DESC,FECHAREG DESC,ANYO DESC,NUMERO DESC INDEX SERIE=?"))
      {
        s.setFetchSize(1);
        s.setObject(1,series);
        ResultSet rs = s.executeQuery();
        date = rs.next() ? (XDate)rs.getObject("FECHAREG") : new XDate();
        vatDate.setObject((Object)date);
      }
      if (autoNumberCheck.isSelected())
        vatRegisterNumber.setObject(nextVatNumber(date,series));
      updateInvoiceNumberState();
      // Stored only at the end, so a failing step above makes the whole task run again on the next
      // validation.
      lastVatSeries = series;
    });
    // A register number is mandatory only when automatic numbering is off.
    addTask(vatRegisterNumber,()->{
      if (!autoNumberCheck.isSelected() && vatRegisterNumber.getObject()==null)
        throw new ValidationException("N\u00ba de registro de IVA");});
    // Runs only while the due dates tab is showing. For example, a total to pay of 121.00 with due
    // amounts of 60.00 and 50.00 leaves a remainder of 11.00 and is rejected.
    addFinalTask(()->{
      if (tabs.getSelectedIndex() != dueTabIndex)
        return;
      if (!lib.util.ObjectUtil.equal(dueRemainder.getObject(),Amounts.ZERO))
        throw new SQLException("La suma de los importes de los vencimientos no coincide con el total a pagar.");
    }); // due dates table validation
    // The rectified invoice reference is required only while the field is enabled, which
    // updateRectifiedState ties to invoice type "R".
    addTask(rectifiedInvoices,()->{
      if (rectifiedInvoices.isEnabled() && rectifiedInvoices.getObject()==null)
        throw new SQLException("Es necesario introducir el documento de la factura rectificada.");
    }); // invoices to be rectified
  }

  /**
   * A null flag from the series lookup counts as no reverse charge.
   */
  private boolean isReverseCharge() {
    Boolean reverse = (Boolean)reverseCharge.getObject();
    return reverse!=null && reverse;
  }

  private boolean isIntracommunity() {
    return "I".equals(operationType.getObject());
  }

  /**
   * For automatically numbered series, the invoice number field is cleared and locked; postInvoice
   * reads the number actually used from FACNUMERO.
   */
  private void updateInvoiceNumberState() {
    Boolean auto = (Boolean)autoNumber.getObject();
    if (auto!=null && auto) {
      invoiceNumber.setEnabled(false);
      invoiceNumber.setObject(null);
    } else
      invoiceNumber.setEnabled(true);
  }

  private lib.util.ValueSource defaultVatSeries() {
    return ()->{
      String series = context.data.vatSeries;
      return series!=null ? series : context.module.getPurchaseParams().getVatSeries(); };
  }

  /** Binds the VAT series lookup and populates vatRateFields[]. */
  private void buildVatRateFields() {
    // Each lookup column is bound to a field. IVAPOR1..5 overwrite the rates shown in
    // vatRateFields when a series is chosen.
    VatConfig vatConfig = context.company.getIvaParams();
    DataRow row = new DataRow();
    row.bind("CODIGO",vatSeries);
    row.bind("NOMBRE",vatSeriesName);
    row.bind("TIPOFAC",invoiceType);
    row.bind("TIPOPER",operationType);
    row.bind("ISP",reverseCharge);
    row.bind("DOCAUTO",autoNumber);
    row.bind("CONTRAP",new CounterpartFilter(this,counterpart,null));
    for (int i=1; i<=5; i++) {
      // Each VatRateField starts with the company rate of its VAT type until a series supplies its
      // own.
      vatRateFields[i] = new VatRateField(vatConfig.getIvaType(i).getRate());
      row.bind("IVAPOR"+i,vatRateFields[i]);
    }
    showOptionDialog("CODIGO",row,"IVASSOP","Serie");
  }

  private BigDecimal getVatRate(int vatIndex) {
    return vatRateFields[vatIndex].getRate();
  }

  /**
   * Returns the surcharge rate of the company VAT type at vatIndex. computeSurchargeAmount and
   * buildParameterList use it under the surcharge regime.
   */
  private BigDecimal getDefaultVatRate(int vatIndex) {
    return context.company.getIvaParams().getIvaType(vatIndex).getSurcharge();
  }

  private Integer nextVatNumber(XDate vatDate, String vatSeries) throws SQLException {
    // GET_COLAUTO receives the table IVASOP, its key columns and the fixed key values (fiscal year
    // of vatDate, series). The first column of its first row is taken as the next number.
    XArray selectionValues = new XArray(2);
    selectionValues.add(context.company.getFiscalYear(vatDate));
    selectionValues.add(vatSeries);
    try (PreparedStatement s1 = getConnection().prepareStatement("CALL GET_COLAUTO(?,?,?,?)")) {
      int i=1;
      s1.setObject(i++,false);
      s1.setObject(i++,"IVASOP");
      s1.setObject(i++,"ANYO,SERIE,NUMERO");
      s1.setObject(i++,selectionValues);
      ResultSet rs = s1.executeQuery();
      rs.next();
      return (Integer)rs.getObject(1);
    }
  }

  /** Enables the rectification fields and tab for rectified invoice types. */
  private void updateRectifiedState() {
    // Leaving the "R" type also empties both text areas, so stale rectification text is not sent
    // by buildParameterList.
    boolean rectified = "R".equals(invoiceType.getObject());
    rectifiedInvoices.setEnabled(rectified);
    rectificationReason.setEnabled(rectified);
    tabs.setEnabledAt(firstTabIndex,rectified);
    if (!rectified) {
      rectifiedInvoices.setObject(null);
      rectificationReason.setObject(null);
    }
  }

  // starts a new entry unless the due dates or breakdown tab is selected
  @Override
  public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // Does nothing while a confirmation tab is selected, so a reset cannot discard the due dates
    // or breakdown being confirmed.
    if (tabs.getSelectedIndex() >= dueTabIndex)
      return;
    lastVatSeries = null;
    dueTable.clear();
    if (breakdown != null)
      breakdown.clear();
    super.refresh();
    // Flagged as modified, together with the lastVatSeries reset above, so the series and VAT date
    // tasks redo their checks and numbering on the next validation.
    if (vatSeries.getObject() != null)
      vatSeries.setModified(true);
    vatDate.setModified(true);
    // Clearing the snapshot forces the next recalculation to recompute every derived value from
    // scratch.
    formulaValues.clear();
    recalculateTotals();
    UiUtil.requestFocus(grossAmounts[0]);
  }

  private void initListeners() {
    // Switching the numbering mode drops the current register number; re-flagging the series lets
    // its task assign a new one when automatic.
    autoNumberCheck.addItemListener(e->{
      boolean auto = autoNumberCheck.isSelected();
      vatRegisterNumber.setEnabled(!auto);
      vatRegisterNumber.setObject(null);
      if (vatSeries.getObject() != null)
        vatSeries.setModified(true);
    });
    // Uses the operation date when set; otherwise derives a date from the VAT date and periodDate
    // or the invoice date. This is the same rule as resolveAccountingDate, applied here to the
    // exchange rate lookup.
    lib.util.ValueSource vatAccountingDate = ()->{
      XDate result = vatDate.getDate();
      XDate period = operationDate.getDate();
      if (period == null) {
        period = context.company.getIvaParams().computeDueDate(result,periodDate!=null ? periodDate : invoiceDate.getDate());
      }
      return period;
    };
    new CurrencyRateBinder(this,currency,vatAccountingDate,exchangeRate,exchangeRateName);
    // These fields are filled from the procedure result or computed and are not for typing.
    vatRegisterNumber.setEnabled(false);
    supplierCode.setEnabled(false);
    supplierName.setEnabled(false);
    supplierNotes.setEnabled(false);
    currency.setEnabled(false);
    currencyName.setEnabled(false);
    exchangeRateName.setEnabled(false);
    // Portes and embalajes start disabled; their validators only require a value in enabled
    // fields.
    for (int i=0; i<=5; i++) {
      shippingFields[i].setEnabled(false);
      packagingFields[i].setEnabled(false);
    }
    if (!context.company.getIvaParams().isRequiv())
      for (int i=1; i<=5; i++)
        surchargeAmounts[i].setEnabled(false);
    totalInvoice.setEnabled(false);
    totalToPay.setEnabled(false);
    dueTotal.setEnabled(false);
    dueSum.setEnabled(false);
    dueRemainder.setEnabled(false);
    // Due date confirmation only makes sense when payments are registered, so unticking payments
    // also unticks it.
    paymentCheck.addItemListener(e->{
      boolean selected = paymentCheck.isSelected();
      dueDatesCheck.setEnabled(selected);
      if (!selected)
        dueDatesCheck.setSelected(false);
    });
    // Called once to set the initial state; afterwards any of the three price checkboxes reapplies
    // the rule, but only the cost price box decides it.
    updateCostPriceState();
    ItemListener costChangeListener = e->updateCostPriceState();
    updateCostPricesCheck.addItemListener(costChangeListener);
    updateSalePricesCheck.addItemListener(costChangeListener);
    confirmPricesCheck.addItemListener(costChangeListener);
  }
  
  private void updateCostPriceState() {
    // Sale price updates and change confirmation depend on updating cost prices and are cleared
    // when it is off.
    boolean selected = updateCostPricesCheck.isSelected();
    updateSalePricesCheck.setEnabled(selected);
    confirmPricesCheck.setEnabled(selected);
    if (!selected) {
      updateSalePricesCheck.setSelected(false);
      confirmPricesCheck.setSelected(false);
    }
  }

  private void createDueTable() {
    dueTable = new DataTable2(getAppContext());
    dueTable.addDateColumn("FECHA","Fecha");
    dueTable.addDecimalColumn("IMPORTE","Importe",12,2);
    // Every edit of the due table recomputes the remainder shown beside it.
    dueTable.setChangeListener(this::recalcDueRemainder);
    dueTable.finishColumns();
  }

  /** Returns the amount to be covered by the due dates. */
  private BigDecimal computeTotalBase() {
    // Under reverse charge or intracommunity, no VAT is paid to the supplier, so due dates cover
    // the sum of all six bases, for example 100 exempt plus 200 taxed gives 300.
    if (isReverseCharge() || isIntracommunity())
      return sumOf(taxBases);
    String operType = (String)operationType.getObject();
    assert "N".equals(operType) || "X".equals(operType);
    return totalToPay.getDecimal();
  }

  /** Recalculates due remainder, zero if everything is fine. */
  private void recalcDueRemainder() {
    // Empty amount cells are skipped. For example, a total of 300.00 with rows of 100.00, 150.00
    // and an empty cell gives a sum of 250.00 and a remainder of 50.00.
    BigDecimal total = computeTotalBase();
    BigDecimal sum = Amounts.ZERO;
    for (int i=0, n=dueTable.getRowCount(); i<n; i++) {
      BigDecimal value = (BigDecimal)dueTable.getValueAt(i,"IMPORTE");
      if (value != null)
        sum = sum.add(value);
    }
    dueTotal.setObject(total);
    dueSum.setObject(sum);
    dueRemainder.setObject(total.subtract(sum));
  }

  private XArray dueTableRows() {
    // Returns null when no due dates were confirmed; otherwise each row is [FECHA, IMPORTE].
    int n = dueTable.getRowCount();
    if (n == 0)
      return null;
    XArray result = new XArray(n);
    for (int i=0; i<n; i++) {
      XArray row = new XArray(2);
      row.add(dueTable.getValueAt(i,"FECHA"));
      row.add(dueTable.getValueAt(i,"IMPORTE"));
      result.add(row);
    }
    return result;
  }

  private XArray breakdownRows() {
    // Sends breakdown rows only in debug mode with confirmation ticked; getRows receives the
    // posting flag.
    return breakdown!=null && breakdownCheck.isSelected() ? breakdown.getRows(postEntryCheck.isSelected()) : null;
  }

  private void buildLayout() {
    // the left panel:
    FormPanel leftPanel = new FormPanel();
    leftPanel.setBorder(new PanelBorder());
    leftPanel.addRow("N\u00ba de factura:",invoiceNumber);
    leftPanel.append(" Fecha:",invoiceDate);
    leftPanel.addGap(4);
    leftPanel.addRow("",autoNumberCheck);
    leftPanel.addRow("Serie de IVA:",vatSeries,vatSeriesName);
    leftPanel.addRow("N\u00ba de registro:",vatRegisterNumber);
    leftPanel.append(" Fecha:",vatDate);
    leftPanel.addRow("Fecha de operaci\u00f3n:",operationDate);
    leftPanel.addGap(4);
    leftPanel.addRow("Moneda:",currency,currencyName);
    leftPanel.addRow("Cambio:",exchangeRate,exchangeRateName);
    if (AccountingParams.isDebugMode()) {
      leftPanel.addGap(4);
      leftPanel.addRow("Contrapartida:",counterpart,counterpartName);
      leftPanel.addRow("Imputaci\u00f3n:",imputation,imputationName);
    }
    leftPanel.addGap(4);
    leftPanel.addRow("Forma de pago:",paymentMethod,paymentMethodName);
    leftPanel.addRow("Otros gastos:",otherExpenses);
    leftPanel.setIcon(context.company.getLogo());
    
    // the central top panel - checkboxes:
    FormPanel topPanel = new FormPanel();
    topPanel.setBorder(new PanelBorder());
    topPanel.addRow("Registro de IVA");
    topPanel.addGap(4);
    if (AccountingParams.isDebugMode())
      topPanel.addRow(postEntryCheck);
    topPanel.addRow(paymentCheck);
    topPanel.addRow(dueDatesCheck);
    if (AccountingParams.isDebugMode())
      topPanel.addRow(breakdownCheck);
    
    // the central bottom panel:
    FormPanel centralPanel = new FormPanel();
    centralPanel.setBorder(new PanelBorder());
    centralPanel.addRow("Precios de art\u00edculos");
    centralPanel.addGap(4);
    centralPanel.addRow(updateCostPricesCheck);
    centralPanel.addRow(updateSalePricesCheck);
    centralPanel.addRow(confirmPricesCheck);
    centralPanel.append(Icons.PRICES);
    // The focus chain ends at the price confirmation checkbox.
    setLastFocusable(confirmPricesCheck);

    // the central panel - combines the above corner panels:  
    JPanel centralPanel1 = new JPanel(new BorderLayout());
    centralPanel1.add(topPanel,BorderLayout.NORTH);
    centralPanel1.add(centralPanel,BorderLayout.CENTER);
    
    // left and central panels combined:
    JPanel lcPanel = new JPanel(new BorderLayout());
    lcPanel.add(leftPanel,BorderLayout.WEST);
    lcPanel.add(centralPanel1,BorderLayout.CENTER);
    
    // supplier data:
    FormPanel suppliersPanel = new FormPanel();
    suppliersPanel.setBorder(new PanelBorder());
    suppliersPanel.addRow("Proveedor:",supplierCode,supplierName);
    
    // the table:
    
    JPanel portesLabel = new JPanel(new BorderLayout());
    portesIncludedCheck.setBorder(new EmptyBorder(1,0,1,11));
    portesLabel.add(portesIncludedCheck,BorderLayout.WEST);
    portesLabel.add(new JLabel("Portes:",SwingConstants.RIGHT));
    
    JPanel packagingLabel = new JPanel(new BorderLayout());
    packagingIncludedCheck.setBorder(new EmptyBorder(1,0,1,11));
    packagingLabel.add(packagingIncludedCheck,BorderLayout.WEST);
    packagingLabel.add(new JLabel("Embalajes:",SwingConstants.RIGHT));
    
    FormPanel tablePanel = new FormPanel();
    tablePanel.newRow();
    tablePanel.addCell("",3,2,0);
    tablePanel.addCell("Exento",2,2);
    // The header row shows the exempt label, then the five rate fields of the current series above
    // their columns.
    for (int i=1; i<=5; i++) // VAT rates fields
      tablePanel.addCell(vatRateFields[i],2,2);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Importes brutos:",SwingConstants.RIGHT),3,2,2);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(grossAmounts[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Dto. comercial:",SwingConstants.RIGHT),2,2,0);
    tablePanel.addCell(commercialDiscount,1,1);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(commercialDiscounts[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Dto. especial:",SwingConstants.RIGHT),2,2,0);
    tablePanel.addCell(specialDiscount,1,1);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(specialDiscounts[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel(" D. pronto pago:",SwingConstants.RIGHT),2,2,2);
    tablePanel.addCell(promptPaymentDiscount,1,1);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(promptPaymentDiscounts[i],i==5?2:1,i==0?1:2);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Gastos finan:",SwingConstants.RIGHT),2,2,2);
    tablePanel.addCell(financeExpenses,1,2);
    tablePanel.addCell(expenses,2,1);
    tablePanel.addCell("",5,2,0);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Suplidos:",SwingConstants.RIGHT),3,2,2);
    tablePanel.addCell(supplies,2,1);
    tablePanel.addCell("",5,2,2);
    tablePanel.newRow();
    tablePanel.addCell(portesLabel,3,2,2);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(shippingFields[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(packagingLabel,3,2,2);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(packagingFields[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Bases imponibles:",SwingConstants.RIGHT),3,2,2);
    for (int i=0; i<=5; i++)
      tablePanel.addCell(taxBases[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Importes de IVA:",SwingConstants.RIGHT),4,2,0);
    for (int i=1; i<=5; i++)
      tablePanel.addCell(vatAmounts[i],i==5?2:1,1);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Importes de recargo de equivalencia:",SwingConstants.RIGHT),4,2,2);
    for (int i=1; i<=5; i++)
      tablePanel.addCell(surchargeAmounts[i],i==5?2:1,2);
    tablePanel.newRow();
    tablePanel.addCell("",3,2,0);
    tablePanel.addCell("Base",2,2);
    tablePanel.addCell("%",2,2);
    tablePanel.addCell("Importe",2,2);
    
    FormPanel invoiceTotalPanel = new FormPanel(FormPanel.COMPACT);
    invoiceTotalPanel.setBorder(new EmptyBorder(0,0,0,0));
    JLabel label2 = new JLabel("Total factura:",SwingConstants.RIGHT);
    label2.setFont(UiUtil.BOLD_FONT);
    invoiceTotalPanel.addCell(label2,2,0);
    invoiceTotalPanel.addCell(totalInvoice,0,1);
    
    FormPanel totalToPayPanel = new FormPanel();
    totalToPayPanel.setBorder(new EmptyBorder(0,0,0,0));
    totalToPayPanel.addCell(new JLabel("Total a pagar:",SwingConstants.RIGHT),2,2);
    totalToPayPanel.addCell(totalToPay,0,2);
    JPanel totalToPayPanel1 = new JPanel(new BorderLayout());
    totalToPayPanel1.setBorder(new EmptyBorder(0,0,0,0));
    totalToPayPanel1.add(totalToPayPanel,BorderLayout.EAST);

    tablePanel.addCell(invoiceTotalPanel,3,2,0);
    tablePanel.newRow();
    tablePanel.addCell(new JLabel("Retenci\u00f3n:",SwingConstants.RIGHT),3,2,2);
    tablePanel.addCell(withholdingBase,1,2);
    tablePanel.addCell(withholdingRate,1,2);
    tablePanel.addCell(withholdingAmount,2,2);
    tablePanel.addCell(totalToPayPanel1,3,2,2);
    
    // Links the focus order from the last VAT amount, through the surcharge and withholding cells,
    // back to the invoice number.
    UiUtil.linkFields(vatAmounts[5],surchargeAmounts[1],withholdingBase,invoiceNumber);
    UiUtil.setNextFocus(withholdingAmount,new JComponent[] { invoiceNumber });

    // the "Vtos" tab:
    
    FormPanel dueTable1 = new FormPanel();
    dueTable1.setBorder(new EmptyBorder(10,10,10,10));
    dueTable1.addRow("Total a pagar:",dueTotal);
    dueTable1.addRow("Total vencimientos:",dueSum);
    dueTable1.addRow("Resto:",dueRemainder);
    JPanel dueTable2 = new JPanel(new BorderLayout());
    dueTable2.setBorder(new EmptyBorder(2,2,2,2));
    dueTable2.add(dueTable,BorderLayout.WEST);
    dueTable2.add(dueTable1,BorderLayout.CENTER);

    // adds tabs:
    
    tabs.add("Importes",tablePanel);
    tabs.add("Datos",lcPanel);
    // Taken before adding "Rectificativa", so it is that tab's index.
    firstTabIndex = tabs.getTabCount();
    tabs.add("Rectificativa",buildRectifiedTab());
    tabs.add("Observ.",observations);
    tabs.add("Obs. proveedor",supplierNotes);
    // The due dates tab index is taken before adding "Vtos."; that tab and "Desglose" after it
    // start disabled.
    dueTabIndex = tabs.getTabCount();
    tabs.add("Vtos.",dueTable2);
    tabs.setEnabledAt(dueTabIndex,false);
    if (AccountingParams.isDebugMode()) {
      tabs.add("Desglose",breakdown.getPanel());
      tabs.setEnabledAt(tabs.getTabCount()-1,false);
    }
    
    // combines supplier data and tabs:

    JPanel tabbedData = new JPanel(new BorderLayout());
    tabbedData.add(suppliersPanel,BorderLayout.NORTH);
    tabbedData.add(tabs,BorderLayout.CENTER);

    getContentPane().add(tabbedData);
  }

  private JComponent buildRectifiedTab() {
    JPanel top = new JPanel(new BorderLayout());
    top.setBorder(new PanelBorder("Facturas rectificadas:"));
    top.add(rectifiedInvoices);
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.setBorder(new PanelBorder("Motivo de la rectificaci\u00f3n:"));
    bottom.add(rectificationReason);
    SplitPane result = new SplitPane(true,top,bottom);
    // The rectified invoices list gets 20% of any extra height, and the reason gets the rest.
    result.setResizeWeight(0.2);
    return result;
  }

  // --------------- the business logic ---------------

  @Override
  public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    // With due date confirmation ticked, the first accept from an editing tab only fills the due
    // table and stops. The following accept, made on the due tab, passes this test.
    if (tabs.getSelectedIndex() < dueTabIndex && dueDatesCheck.isSelected()) {
      confirmDueDates();
      return;
    }
    // In debug mode with breakdown confirmation ticked, the accept made on the due tab or an
    // editing tab loads the breakdown and stops. Only an accept from a later tab, the breakdown
    // itself, reaches posting.
    if (AccountingParams.isDebugMode() && breakdownCheck.isSelected() && tabs.getSelectedIndex() <= dueTabIndex) {
      confirmBreakdown();
      return;
    }
    setFieldsEnabled(true);
    tabs.setEnabled(true);
    // Returning to the first tab before refresh matters: refresh does nothing while a confirmation
    // tab is selected.
    tabs.setSelectedIndex(0);
    setTitle("Compras - Recepci\u00f3n de facturas");

    postInvoice();
    refresh();
  }

  private void confirmDueDates() throws SQLException {
    ArrayList rows = new ArrayList();
    // Without preset due dates from the context, they are computed from the invoice date,
    // computeTotalBase, payment type and days, and both fixed payment days. Each item is a [date,
    // amount] pair. Otherwise each map entry gives date to amount.
    if (context.data.dueDates == null) {
      Iterator posDates = ContactVatBook.computeDueDates(invoiceDate.getDate(),computeTotalBase(),
                                            ((Integer)paymentType.getObject()).intValue(),(String)paymentDays.getObject(),firstPaymentDays,secondPaymentDays).iterator();
      for (; posDates.hasNext(); ) {
        XArray month = (XArray)posDates.next();
        DataRow row = dueTable.newRow();
        row.set("FECHA",month.get(0));
        row.set("IMPORTE",month.get(1));
        rows.add(row);
      }
    } else
      for (Iterator amount = context.data.dueDates.entrySet().iterator(); amount.hasNext();) {
        Map.Entry entry = (Map.Entry)amount.next();
        DataRow row = dueTable.newRow();
        row.set("FECHA",entry.getKey());
        row.set("IMPORTE",entry.getValue());
        rows.add(row);
      }
    dueTable.setRows(rows);
    // Locks the tabs so the user stays on the confirmation step until accepting or cancelling.
    tabs.setEnabled(false);
    UiUtil.requestFocus(dueTable);
    setTitle("Compras - Recepci\u00f3n de facturas - Confirmar vencimientos");
  }

  private void confirmBreakdown() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    ArrayList bases = new ArrayList();
    // A holder is used because the lambda below cannot assign a local variable; it starts at zero
    // when no rows come back.
    lib.util.ValueHolder sum = new lib.util.ValueHolder(Amounts.ZERO);
    
    runTask(()->{
      try (PreparedStatement s1 = getConnection().prepareStatement("CALL "+context.procedureName+" (?,?,?,?)")) { int i=1;
        s1.setObject(i++,context.data.supplierCode.getObject());
        s1.setObject(i++,deliveryNoteLines);
        // "DESGLOSE" mode receives the full parameter list in the last slot. In loadDeliveryNotes
        // the last slot holds the default VAT series instead.
        s1.setObject(i++,"DESGLOSE");
        s1.setObject(i++,buildParameterList());
        ResultSet rs = s1.executeQuery();
        BigDecimal total = Amounts.ZERO;
        for (; rs.next();) {
          DataRow row = breakdown.newRow();
          row.load(rs);
          bases.add(row);
          total = total.add(row.getDecimal("IMPORTE"));
        }
        sum.setObject(total);
        // The procedure call is committed before the result is shown.
        getConnection().commit();
      }});
    breakdown.setTotal((BigDecimal)sum.getObject());
    breakdown.setRows(bases);
    tabs.setEnabled(false);
    UiUtil.requestFocus(breakdown.getTable());
    setTitle("Compras - Recepci\u00f3n de facturas - Confirmar desglose de bases");
  }

  @Override
  public boolean onCancel() {
    // Cancelling on a confirmation tab returns to editing and keeps the dialog open; the due or
    // breakdown rows stay until the next refresh or load.
    if (tabs.getSelectedIndex() >= dueTabIndex) {
      tabs.setEnabled(true);
      UiUtil.requestFocus(grossAmounts[0]);
      setTitle("Compras - Recepci\u00f3n de facturas");
      return false;
    }
    return true;
  }
  
  /** Fills the form with invoice data based on the given delivery note rows (albaranes). */
  void loadDeliveryNotes(ArrayList rows) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    // At least one delivery note is required.
    if (rows.isEmpty())
      throw new SQLException("No se ha seleccionado ning\u00fan albar\u00e1n.");
    // Clears the per-invoice state from the previous load before reading the new notes.
    lastVatSeries = null;
    dueTable.clear();
    if (breakdown != null)
      breakdown.clear();
    runTask(()->{
      deliveryNoteLines.clear();
      for (Iterator e = rows.iterator(); e.hasNext();) {
        DataRow row = (DataRow)e.next();
        // The nine values go in a fixed order: date, number, payment method, the three discount
        // rates, portes, embalajes and the note total.
        XArray args = new XArray(9);
        deliveryNoteLines.add(args);
        args.add(row.getValue("FECHA"));
        args.add(row.getValue("NUMERO"));
        args.add(row.getValue("FORMAPAGO"));
        args.add(row.getValue("DTOCOM"));
        args.add(row.getValue("DTOESP"));
        args.add(row.getValue("DTOPPAG"));
        args.add(row.getValue("PORTES"));
        args.add(row.getValue("EMBALAJES"));
        args.add(row.getValue("TOTALBARAN"));
      }
      try (PreparedStatement s = getConnection().prepareStatement("CALL "+context.procedureName+" (?,?,?,?)")) { int i=1;
        s.setObject(i++,context.data.supplierCode.getObject());
        s.setObject(i++,deliveryNoteLines);
        s.setObject(i++,"SUMA");
        s.setObject(i++,defaultVatSeries().getObject());
        ResultSet rs = s.executeQuery();
        rs.next();
        // Must run before portes and embalajes are set below, because it fixes portesVatIndex and
        // packagingVatIndex, which decide the column portesRow() and packagingRow() return.
        readInvoiceHeader(rs);
        supplierCode.setObject(context.data.supplierCode.getObject());
        supplierName.setObject(context.data.supplierName.getObject());
        supplierNotes.setObject(context.data.supplierNotes.getObject());
        counterpartDefault.setObject(context.data.counterpart.getObject());
        Integer currencyObject = (Integer)rs.getObject("MONEDA");
        currency.setObject(currencyObject);
        currencyName.setObject(rs.getObject("M.NOMBRE"));
        exchangeRateName.setObject(null);
        // Currency 1 has a fixed rate of 1. Any other currency leaves the rate empty and editable,
        // and setRequired makes it mandatory.
        if (currencyObject.intValue() == 1) {
          exchangeRate.setObject(BigDecimal.valueOf(1));
          exchangeRate.setEnabled(false);
        } else {
          exchangeRate.setObject(null);
          exchangeRate.setEnabled(true);
        }
        // setAndSync stores each loaded value as the field default too, so the refresh at the end
        // of this method keeps the loaded data.
        setAndSync(counterpart,rs.getObject("CONTRAP"));
        setAndSync(counterpartName,rs.getObject("C.NOMBRE"));
        setAndSync(imputation,rs.getObject("IMPUTACION"));
        setAndSync(imputationName,rs.getObject("I.NOMBRE"));
        setAndSync(paymentMethod,rs.getObject("FORMAPAGO"));
        setAndSync(paymentMethodName,rs.getObject("F.NOMBRE"));
        setAndSync(paymentType,rs.getObject("F.TIPO"));
        setAndSync(paymentDays,rs.getObject("DIASVEN"));
        firstPaymentDays = (Integer)rs.getObject("DFPAGO1");
        secondPaymentDays = (Integer)rs.getObject("DFPAGO2");
        setAndSync(commercialDiscount,rs.getObject("DTOCOM"));
        setAndSync(specialDiscount,rs.getObject("DTOESP"));
        setAndSync(promptPaymentDiscount,rs.getObject("DTOPPAG"));
        setAndSync(financeExpenses,rs.getObject("PGASFIN"));
        setAndSync(supplies,Amounts.ZERO);
        setAndSync(grossAmounts[0],rs.getObject("BRUTOX"));
        for (int vatIndex=1; vatIndex<=5; vatIndex++)
          setAndSync(grossAmounts[vatIndex],rs.getObject("BRUTO"+vatIndex));
        // The whole portes amount goes to a single column: exempt when the header has no VAT
        // index, otherwise the configured VAT column.
        setAndSync(portesRow(),rs.getObject("PORTES"));
        setAndSync(packagingRow(),rs.getObject("EMBALAJES"));
        setAndSync(withholdingRate,rs.getObject("RETENCION"));
        getConnection().commit();
      }});
    // Applied after the task so the rectification state matches the invoice type of the current
    // series.
    updateRectifiedState();
    tabs.setEnabled(true);
    tabs.setSelectedIndex(0);
    setTitle("Compras - Recepci\u00f3n de facturas");
    // Withholding stays editable only when the context has a withholding type; otherwise it is
    // forced to zero.
    updateWithholdingState();
    // When the context carries an attachment, supplies and commercial discount come from its data.
    // A non-zero finance expenses amount is turned into a matching percentage.
    if (context.data.attachment != null) {
      setAndSync(supplies,context.data.supplies);
      setAndSync(commercialDiscount,context.data.commercialDiscount);
      if (context.data.financeExpenses.signum() != 0)
        fillProrate();
    }
    refresh();
    focusFirstComponent();
  }

  private void fillProrate() {
    setAndSync(financeExpenses,Amounts.HUNDRED);
    recalculateTotals();
    BigDecimal ivaBase = expenses.getDecimal();
    // PGASFIN is first set to 100, so the recalculation puts the whole net amount into GASTOSF,
    // and that becomes ivaBase. The rate is then 100 × target ÷ base, rounded to 2 places half-up.
    // For example, net 1999.00 and target 30.00 give 1.5007… = 1.50.
    vatProrate = Amounts.HUNDRED.multiply(context.data.financeExpenses).divide(ivaBase,2,RoundingMode.HALF_UP);
    setAndSync(financeExpenses,vatProrate);
    // Keeps the exact target amount. Recomputing from 1.50% of 1999.00 would give 29.985, which
    // rounds to 29.99, not 30.00.
    setAndSync(expenses,context.data.financeExpenses);
  }

  private void updateWithholdingState() {
    // A null withholding type in the context disables the three withholding fields and resets them
    // to zero.
    boolean enabled = context.data.withholdingType.getObject() != null;
    withholdingBase.setEnabled(enabled);
    withholdingRate.setEnabled(enabled);
    withholdingAmount.setEnabled(enabled);
    if (!enabled) {
      setAndSync(withholdingBase,Amounts.ZERO);
      setAndSync(withholdingRate,Amounts.ZERO);
      setAndSync(withholdingAmount,Amounts.ZERO);
    }
  }

  /** Builds the main data list passed to the invoice procedure. */
  private XArray buildParameterList() {
    // The list is positional, so its order must match what the stored procedure reads: gross
    // amounts, discount rates, exchange rate, discount amounts, expenses, portes and embalajes
    // with their include flags and column, and bases with rates.
    XArray params = new XArray();
    for (int i=0; i<=5; i++)
      params.add(grossAmounts[i].getObject());
    params.add(commercialDiscount.getObject());
    params.add(specialDiscount.getObject());
    params.add(promptPaymentDiscount.getObject());
    params.add(financeExpenses.getObject());

    params.add(exchangeRate.getObject());
    for (int i=0; i<=5; i++)
      params.add(commercialDiscounts[i].getObject());
    for (int i=0; i<=5; i++)
      params.add(specialDiscounts[i].getObject());
    for (int i=0; i<=5; i++)
      params.add(promptPaymentDiscounts[i].getObject());
    params.add(expenses.getObject());
    params.add(otherExpenses.getObject());
    params.add(supplies.getObject());

    // Each value is followed by its include flag and its column index, which the procedure needs
    // to place the amount.
    params.add(portesRow().getObject());
    params.add(portesIncludedCheck.getObject());
    params.add(portesVatIndex); // null, 0 or 1..5
    params.add(packagingRow().getObject());
    params.add(packagingIncludedCheck.getObject());
    params.add(packagingVatIndex); // null, 0 or 1..5
    for (int i=0; i<=5; i++)
      params.add(taxBases[i].getObject());
    for (int i=1; i<=5; i++)
      params.add(getVatRate(i));

    for (int i=1; i<=5; i++)
      params.add(vatAmounts[i].getObject());
    // Surcharge bases, rates and amounts are sent only under the surcharge regime. Otherwise the
    // bases and amounts are zero, and the rate slot repeats the VAT rates.
    boolean iva = context.company.getIvaParams().isRequiv();
    for (int i=1; i<=5; i++)
      params.add(selectIfNonZero(iva,taxBases[i],surchargeAmounts[i]));
    for (int i=1; i<=5; i++)
      params.add(iva ? getDefaultVatRate(i) : getVatRate(i));
    for (int i=1; i<=5; i++)
      params.add(iva ? surchargeAmounts[i].getObject() : Amounts.ZERO);
    params.add(withholdingBase.getObject());
    params.add(withholdingRate.getObject());
    params.add(withholdingAmount.getObject());
    
    params.add(invoiceDate.getObject());
    params.add(invoiceNumber.getObject());
    params.add(updateCostPricesCheck.getObject());
    params.add(updateSalePricesCheck.getObject());
    params.add(confirmPricesCheck.getObject());
    // The posting flag is only sent in debug mode, where its checkbox is shown; otherwise it is
    // null.
    params.add(AccountingParams.isDebugMode() ? (Object)postEntryCheck.getObject() : (Object)null);
    params.add(paymentCheck.getObject());
    XDate vatDateValue = vatDate.getDate();
    // The fiscal year is taken from the VAT date, not the invoice date.
    params.add(context.company.getFiscalYear(vatDateValue));
    params.add(vatSeries.getObject());
    params.add(vatRegisterNumber.getObject());
    params.add(vatDateValue);
    // Uses the same date rule the exchange rate binder gets from vatAccountingDate in
    // initListeners.
    params.add(resolveAccountingDate(vatDateValue));
    params.add(counterpart.getObject());
    params.add(imputation.getObject());
    params.add(paymentMethod.getObject());
    params.add(firstPaymentDays);
    params.add(secondPaymentDays);
    params.add(rectifiedInvoices.getObject());
    params.add(rectificationReason.getObject());
    params.add(observations.getObject());
    return params;
  }

  private XDate resolveAccountingDate(XDate vatDateValue) {
    // The operation date takes precedence. Otherwise computeDueDate derives the date from the VAT
    // date and periodDate, or the invoice date when periodDate is null.
    XDate period = operationDate.getDate();
    if (period == null) {
      period = context.company.getIvaParams().computeDueDate(vatDateValue,periodDate!=null ? periodDate : invoiceDate.getDate());
    }
    return period;
  }

  private BigDecimal selectIfNonZero(boolean useSurcharge, DecimalField pick, DecimalField test) {
    // Returns pick only when the surcharge applies and test is non-zero. For example, true with a
    // test of 5.20 and a pick of 1000.00 gives 1000.00; a test of 0.00 gives 0.00.
    return !useSurcharge || test.getDecimal().signum()==0 ? Amounts.ZERO : pick.getDecimal();
  }

  /** Posts the invoice currently being edited. */
  private void postInvoice() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // One-element arrays carry the procedure results out of the lambda.
    String[] acceptedNumber = new String[1];
    Integer[] regNumber = new Integer[1];
    String[] dateMessage = new String[1];
    runTask(()-> {
      try (PreparedStatement s1 = getConnection().prepareStatement("CALL "+context.procedureName+" (?,?,?,?,?,?)")) {
        // The stream is null when there is no attachment, which try-with-resources accepts;
        // otherwise it is closed once the call returns.
        try (InputStream inputStream = openAttachment()) {
          int i=1;
          s1.setObject(i++,supplierCode.getObject());
          s1.setObject(i++,deliveryNoteLines);
          s1.setObject(i++,buildParameterList());
          s1.setObject(i++,dueTableRows());
          s1.setObject(i++,breakdownRows());
          s1.setObject(i++,attachmentInfo(inputStream));
          ResultSet rs = s1.executeQuery();
          rs.next();
          acceptedNumber[0] = rs.getString("FACNUMERO");
          regNumber[0] = (Integer)rs.getObject("IVANUMERO");
          dateMessage[0] = rs.getString("ERRORFECHA");
        }}});
    // The procedure may assign another register number than the one shown, for example when the
    // same number was taken meanwhile; the user sees year-series.number.
    if (!lib.util.ObjectUtil.equal(regNumber[0],vatRegisterNumber.getObject())) {
      String regString = context.company.getFiscalYear(vatDate.getDate())+"-"+vatSeries.getString()+'.'+regNumber[0];
      Dialogs.showMessage(this,"Atenci\u00f3n","Se ha recalculado el n\u00famero del registro de IVA: "+regString,"Aceptar",Dialogs.INFORMATION);
    }
    
    // ERRORFECHA carries an optional warning text about the dates, shown after posting.
    if (dateMessage[0] != null)
      Dialogs.showMessage(this,"Atenci\u00f3n",dateMessage[0],"Aceptar",Dialogs.WARNING);

    ((PurchaseInvoiceWindow)getAppContext().getWindow("COMFACTURAS")).updatePricesWithOptions((Integer)supplierCode.getObject(),
                  invoiceDate.getDate(),acceptedNumber[0],otherExpenses.getDecimal(),
                  updateCostPricesCheck.isSelected(),updateSalePricesCheck.isSelected(),confirmPricesCheck.isSelected());
  }

  private void readInvoiceHeader(ResultSet rs) throws SQLException {
    // The VAT column for portes and embalajes is used only when the result's IVA flag is true and
    // the purchase parameters name a column. Otherwise both go to the exempt column.
    boolean includesVat = rs.getBoolean("IVA");
    Integer portesVat = context.module.getPurchaseParams().getPortesVat();
    Integer packagingVat = context.module.getPurchaseParams().getPackagingVat();
    portesVatIndex = includesVat && portesVat != null ? portesVat : null;
    packagingVatIndex = includesVat && packagingVat != null ? packagingVat : null;
    // All portes and embalajes cells are emptied so only the column chosen above receives the new
    // amount.
    for (int i=0; i<=5; i++) {
      setAndSync(shippingFields[i],null);
      setAndSync(packagingFields[i],null);
    }
  }

  private void setAndSync(lib.util.ValueSource field, Object newValue) {
    // Setting the default as well keeps the value when the form is reset to its defaults.
    field.setObject(newValue);
    setDefaultValue(field,newValue);
  }

  /** Requires a value in portesRow() while field is enabled. */
  private void validatePortes(DecimalField field) {
    // Runs for whichever field it is attached to but always checks the active portes column.
    addTask(field,()->{
      if (field.isEnabled() && portesRow().getObject()==null)
        throw new ValidationException("Portes");});
  }

  /** Requires a value in packagingRow() while field is enabled. */
  private void validatePackaging(DecimalField field) {
    addTask(field,()->{
      if (field.isEnabled() && packagingRow().getObject()==null)
        throw new ValidationException("Embalajes");});
  }

  // ---------- formulas ----------

  /** Recalculates the amounts table; called whenever one of its fields changes. */
  private void recalculateTotals() {
    // Discounts cascade per column. For example, gross 1000.00 with a commercial discount of 10%
    // gives 100.00; 5% special on 900.00 gives 45.00; 2% prompt payment on 855.00 gives 17.10.
    String suffix;
    for (int i=0; i<=5; i++) {
      suffix = i==0 ? "X" : String.valueOf(i);
      String imp = "BRUTO"+suffix;
      String idCom = "IDCOM"+suffix;
      String idEsp = "IDESP"+suffix;
      String idPPag = "IDPPAG"+suffix;
      computeProportional("+"+imp,"DTOCOM",idCom);
      computeProportional("+"+imp+"-"+idCom,"DTOESP",idEsp);
      computeProportional("+"+imp+"-"+idCom+"-"+idEsp,"DTOPPAG",idPPag);
    }
    // Finance expenses apply to the net amount of all six columns. The exact amount from the
    // context is kept while the percentage still equals vatProrate from fillProrate.
    if (vatProrate==null || vatProrate.compareTo(financeExpenses.getDecimal())!=0) {
      StringBuilder formula = new StringBuilder();
      for (int i=0; i<=5; i++) {
        suffix = i==0 ? "X" : String.valueOf(i);
        formula.append("+BRUTO"+suffix);
        formula.append("-IDCOM"+suffix);
        formula.append("-IDESP"+suffix);
        formula.append("-IDPPAG"+suffix);
      }
      computeProportional(formula.toString(),"PGASFIN","GASTOSF");
    } else
      expenses.setObject((Object)context.data.financeExpenses);
    // Must run before the base formulas so a toggled include checkbox marks the portes and
    // embalajes terms as changed.
    clearInputs("PORTES");
    clearInputs("EMBALAJES");
    // Only the exempt base takes the finance expenses; portes and embalajes count only in the
    // column they were loaded into.
    setFormulaValue(taxBases[0],"+BRUTOX -IDCOMX -IDESPX -IDPPAGX"
            +"+GASTOSF +PORTESX +EMBALAJESX");
    for (int i=1; i<=5; i++) {
      suffix = String.valueOf(i);
      setFormulaValue(taxBases[i],"+BRUTO"+suffix+
              "+PORTES"+suffix+"+EMBALAJES"+suffix+
              "-IDCOM"+suffix+"-IDESP"+suffix+"-IDPPAG"+suffix);
    }
    // VAT and surcharge come after the bases because they read BIM1..BIM5.
    for (int i=1; i<=5; i++) {
      computeVatAmount(i);
      computeSurchargeAmount(i);
    }
    // Withholding is recomputed only when its base or rate changed, so a typed amount survives
    // other edits.
    computeWithholding("BASERET","PORRET","IMPRET");
    
    // totales:
    StringBuilder b = new StringBuilder("+BIMX");
    // The invoice total adds all six bases with VAT and surcharge; for example, 100.00 exempt,
    // 1000.00 base and 210.00 VAT give 1310.00.
    for (int i=1; i<=5; i++)
      b.append("+BIM").append(i).append("+IVAIMP").append(i).append("+RECIMP").append(i);
    setFormulaValue(totalInvoice,b.toString());
    BigDecimal toPay = totalInvoice.getDecimal();
    toPay = toPay.subtract(withholdingAmount.getDecimal()).add(supplies.getDecimal());
    // Under reverse charge or intracommunity, VAT and surcharge are not paid to the supplier. For
    // example, 1310.00 − 210.00 = 1100.00.
    if (isReverseCharge() || isIntracommunity())
      for (int i=1; i<=5; i++)
        toPay = toPay.subtract(vatAmounts[i].getDecimal()).subtract(surchargeAmounts[i].getDecimal());
    totalToPay.setObject(toPay);
    // Saved last so the next run compares against the values produced here, including manual edits
    // made since.
    formulaValues.copyFrom(fieldValues); // remembers the values of this recalculation
  }

  private void computeWithholding(String baseX, String rateX, String imporX) {
    // Example: base 1000.00 and rate 15 give 150.00.
    if (!fieldValues.sameValues(formulaValues,new String[]{baseX,rateX})) {
      BigDecimal amount = percentOf(amountOf(baseX),amountOf(rateX));
      fieldValues.set(imporX,amount);
    }
  }
  
  private void computeProportional(String baseX,String rateX,String imporX) {
    lib.util.ValueHolder base = new lib.util.ValueHolder();
    // The base is always computed (force is true), but the target is overwritten only when a base
    // term or the rate changed since the snapshot. Otherwise a manually typed amount stays.
    if (evaluateFormula(base,baseX,true) || !fieldValues.sameValues(formulaValues,new String[]{rateX})) {
      BigDecimal baseValue = (BigDecimal)base.getObject();
      BigDecimal percent = amountOf(rateX);
      fieldValues.set(imporX,percentOf(baseValue,percent));
    }
  }

  /** Returns (amount x percent) / 100, rounded to 2 decimal places, or zero if either is null. */
  private BigDecimal percentOf(BigDecimal amount, BigDecimal percent) {
    // HALF_UP rounds 29.985 to 29.99; a null amount or percent yields zero.
    BigDecimal result = Amounts.ZERO;
    if (amount != null && percent != null)
      result = amount.multiply(percent).divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
    return result;
  }

  private void clearInputs(String x) { // x is "PORTES" or "EMBALAJES"
    // When the include checkbox changed since the last snapshot, the snapshot values of all six
    // columns become null. Their formula terms then count as changed and the bases are recomputed.
    if (!fieldValues.sameValues(formulaValues,new String[]{x+'I'}))
      for (String suffix : new String[]{"X","1","2","3","4","5"})
        formulaValues.set(x+suffix,null);
  }

  /** Sets field to the value of formula when any of its terms changed. */
  private void setFormulaValue(lib.util.ValueSource field, String formula) {
    // Without force, the field is left alone when no term changed.
    evaluateFormula(field,formula,false);
  }

  /** Evaluates formula and optionally updates field with the result. Returns true if any term differs from formulaValues. */
  private boolean evaluateFormula(lib.util.ValueSource result, String formula, boolean force) {
    // The formula must start with a sign and alternate sign and field name. For example,
    // "+BRUTO1-IDCOM1" with 1000.00 and 100.00 gives 900.00.
    boolean changed = false;
    BigDecimal value;
    BigDecimal sum = BigDecimal.valueOf(0L);
    // Signs are returned as tokens; spaces in formulas are harmless because each token is trimmed.
    StringTokenizer parser = new StringTokenizer(formula,"+-",true);
    for (; parser.hasMoreTokens();) {
      String sign = parser.nextToken().trim();
      String token = parser.nextToken().trim();
      // One changed term is enough to mark the whole formula as changed.
      if (!fieldValues.sameValues(formulaValues,new String[]{token}))
        changed = true;
      value = amountOf(token);
      if (sign.equals("+"))
        sum = sum.add(value);
      else if (sign.equals("-"))
        sum = sum.subtract(value);
      else
        throw new AssertionError();
    }
    if (changed || force)
      result.setObject(sum);
    return changed;
  }

  private void computeVatAmount(int vatIndex) {
    String baseString = "BIM"+vatIndex;
    // Skipped only when the base is unchanged and was already recorded, so a cleared snapshot
    // always forces the amount to be recomputed.
    if (fieldValues.sameValues(formulaValues,new String[]{baseString}) && !formulaValues.isNull(baseString))
      return;
    BigDecimal base = amountOf(baseString);
    // The rate comes from the current series field, so a series change, which clears the snapshot,
    // recomputes every VAT amount.
    BigDecimal percent = getVatRate(vatIndex);
    BigDecimal amount = percentOf(base,percent);
    fieldValues.set("IVAIMP"+vatIndex,amount);
  }

  private void computeSurchargeAmount(int vatIndex) {
    // Outside the surcharge regime, every surcharge amount is zero.
    if (!context.company.getIvaParams().isRequiv()) {
      fieldValues.set("RECIMP"+vatIndex,Amounts.ZERO);
      return;
    }
    String baseString = "BIM"+vatIndex; // PORTES and EMBALAJES are included in BIM
    if (fieldValues.sameValues(formulaValues,new String[]{baseString}) && !formulaValues.isNull(baseString))
      return;
    BigDecimal base = amountOf(baseString);
    BigDecimal rate = getDefaultVatRate(vatIndex);
    BigDecimal amount = percentOf(base,rate);
    fieldValues.set("RECIMP"+vatIndex,amount);
  }

  // returns the amount corresponding to field, or zero
  private BigDecimal amountOf(String field) {
    // value must be 0 if the amounts are not included
    if ((field.startsWith("PORTES") && !portesIncludedCheck.isSelected() ||
         field.startsWith("EMBALAJES") && !packagingIncludedCheck.isSelected()))
      return Amounts.ZERO;
    // Excluded portes and embalajes read as zero above; any other empty field also reads as zero.
    BigDecimal result = fieldValues.getDecimal(field);
    return result==null ? Amounts.ZERO : result;
  }

  private InputStream openAttachment() throws FileNotFoundException {
    // Opens the attached file only when the context names one; postInvoice closes the stream.
    return context.data.attachment==null ? null : new FileInputStream(context.data.attachment);
  }
  
  private XArray attachmentInfo(InputStream attachment) {
    if (context.data.attachment==null)
      return null;
    XArray result = new XArray();
    result.add(context.data.attachment.getName());
    // Sends the file name, its length as an int and the open stream to the procedure.
    result.add(Integer.valueOf((int)context.data.attachment.length()));
    result.add(attachment);
    return result;
  }

  // fields access:

  private DecimalField portesRow() {
    // A null index selects the exempt column 0; otherwise the index picks column 0..5.
    return portesVatIndex==null ? shippingFields[0] : shippingFields[portesVatIndex.intValue()];
  }

  private DecimalField packagingRow() {
    return packagingVatIndex==null ? packagingFields[0] : packagingFields[packagingVatIndex.intValue()];
  }

  private BigDecimal sumOf(DecimalField[] row) {
    // Sums all six columns of the row, exempt included.
    BigDecimal result = Amounts.ZERO;
    for (DecimalField dpm : row)
      result = result.add(dpm.getDecimal());
    return result;
  }

}
