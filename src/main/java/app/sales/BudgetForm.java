/*
 * Maintains one budget record of table PRESUPUESTOS. The constructor creates the controls, and
 * initialize binds them to the record's columns, registers lookups into the series, VAT, customer,
 * representative, contact and payment-method tables, and attaches listeners. A customer-code
 * lookup fills that customer's risk, rate, blocked flag and commercial defaults, and a second
 * lookup keyed on the billed customer fills parallel copies that feed the available-risk field.
 * The withholding amount is recomputed from its base and percent through a cache that load and
 * new-record reset, and save derives TOTAL from the change in labor total. A popup menu, offered
 * only on a saved, unmodified record, opens forms that are created lazily and shared through the
 * app object, and runs price updates, a profit report, an Excel export and mail sending.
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

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Most controls are bound to PRESUPUESTOS columns in bindColumns or are filled by lookups in
 * initSeries and initCustomers. The ValueHolder fields have no column in this table and only carry
 * lookup results.
 */
public class BudgetForm extends FormBase {

  // Formulario de alta/mantenimiento de un presupuesto.

  // ===========================================================================

  // Tabla PRESUPUESTOS.
  LookupField year = new LookupField(4);
  /**
   * Series code. It defaults to the budget series from the sales parameters and is the key of the
   * PRESUPSERIES lookup, which fills seriesName, seriesFormat and the series VAT code.
   */
  TextField series = new TextField(2);
  LookupField number = new LookupField(6);
  private DateField date = new DateField();
  lib.util.ValueHolder seriesName = new lib.util.ValueHolder();
  lib.util.ValueHolder seriesFormat = new lib.util.ValueHolder();
  /**
   * Filled from the customer's FORPRESUP column by the CLIENTES lookup in initCustomers.
   */
  lib.util.ValueHolder presupFormat = new lib.util.ValueHolder();
  TextField customer;
  // Moneda y cambio del presupuesto.
  LookupField currency = new LookupField(2);
  TextField currencyName = new TextField(16);
  /**
   * Exchange rate with six decimal places. It is also the base of availableRisk, and buildPanel
   * passes it, together with currency and withholdingAmount, to app.bindCurrency.
   */
  DecimalField exchangeRate = new DecimalField(9, 6);
  DateField exchangeRateInfo = new DateField();
  private TextField contactName;
  TextField clientName;
  TextField tradeName;
  TextField address;
  TextField address2;
  TextField postalCode;
  TextField town;
  TextField province;
  TextField countryCode;
  TextField country;
  TextField phone;
  TextField fax;
  TextField email;
  TextField web;
  TextField contact;
  private TextField project;
  private TextField projectName;
  private TextField reference;
  ComboBox taxIdType;
  /**
   * The tax id field is built around taxIdType, and initListeners later ties both to countryCode
   * and country through Dictionaries.bindTaxId.
   */
  TaxIdField taxId;
  private ComboBox status;
  private DateField submissionDate;
  private DateField endDate;
  /**
   * Receives the customer's IVA column from the CLIENTES lookup.
   */
  lib.util.ValueHolder vat;
  private lib.util.ValueHolder clientCreditLimit;
  private lib.util.ValueHolder clientInsurance;
  private lib.util.ValueHolder clientPendingPayments;
  private lib.util.ValueHolder clientPendingService;
  private lib.util.ValueHolder clientPendingInvoices;
  private lib.util.ValueHolder rate;
  private lib.util.ValueHolder discount;
  /**
   * Receives the customer's BLOQUEADO value. checkNotBlocked reads it as a Boolean during
   * validation and before opening any generated-document form.
   */
  private lib.util.ValueHolder blocked;

  /**
   * Receives the customer's CFACTURAR column. The second CLIENTES lookup uses it as the code of
   * the billed customer, which fills the Copy holders below and also defaults the payment method
   * and discounts.
   */
  private lib.util.ValueHolder billable;

  private TextField paymentMethod;
  private TextField paymentMethodName;
  private DecimalField commercialDiscount;
  private DecimalField specialDiscount;
  private DecimalField paymentDiscount;
  private DecimalField laborTotal;
  /**
   * Disabled in initDefaults, because save always overwrites it from the labor-total difference.
   */
  DecimalField total;
  private TextField rateType;
  private TextField discountType;
  private TextField customerRate;
  private DecimalField carriage;
  private DecimalField packaging;
  private DecimalField withholdingBase;
  private DecimalField withholdingPercent;
  private DecimalField withholdingAmount;
  private TextField salesRep;
  private TextField salesRepName;
  private TextField commission;
  private TextArea notes;
  private TextArea internalNotes;

  /**
   * Built on exchangeRate in the constructor. The customer listener rebinds it to the customer's
   * risk holders and to the billed customer's copies.
   */
  private DerivedAmountField availableRisk;
  /**
   * Five holders created in initSeries. Element i-1 receives column IVAPORi of the IVASREP row
   * that matches the series VAT code.
   */
  protected lib.util.ValueHolder[] vatRates = new lib.util.ValueHolder[5];

  // ===========================================================================

  // Tablas auxiliares.

  private lib.util.ValueHolder clientPendingPaymentsCopy = new lib.util.ValueHolder();
  private lib.util.ValueHolder clientPendingServiceCopy = new lib.util.ValueHolder();
  private lib.util.ValueHolder clientPendingInvoicesCopy = new lib.util.ValueHolder();
  private lib.util.ValueHolder clientCreditLimitCopy = new lib.util.ValueHolder();
  private lib.util.ValueHolder clientInsuranceCopy = new lib.util.ValueHolder();

  /**
   * Caches the last base and percent used for the withholding amount, under BASERET and PORRET.
   * recalcRetention compares against it, afterLoad primes it, and newRecord clears it.
   */
  protected DataRow retentionValues = new DataRow();

  // ===========================================================================

  // Controles auxiliares.

  protected PopupMenu menu;

  // ===========================================================================

  private lib.util.ValueSource[] controls;

  /**
   * Owning application object. It supplies the session, the settings and the sub-panels, and it
   * stores the lazily created forms, so repeated menu actions reuse one instance.
   */
  final BudgetForm2 app;

  /**
   * When init is false, every control is still created but nothing is bound, so initialize must be
   * called later by the caller. The customer and salesRep code widths come from the session's
   * level limit.
   */
  protected BudgetForm(final BudgetForm2 app, boolean init) {
    super(app, "PRESUPUESTOS", "Presupuestos");
    this.app = app;

    // Crear los controles.

    customer = new LookupField(app.session.getLevelLimit());
    contactName = new TextField(34);
    clientName = new TextField(40);
    tradeName = new TextField(40);
    address = new TextField(40);
    address2 = new TextField(40);
    postalCode = new TextField(8, true);
    town = new TextField(40);
    province = new TextField(40);
    countryCode = new TextField(2, true);
    country = new TextField(37);
    phone = new TextField(15);
    fax = new TextField(15);
    email = new TextField(40, 120);
    web = new TextField(40);
    contact = new TextField(40);
    project = new LookupField(6);
    projectName = new TextField(27);
    reference = new TextField(30);
    taxIdType = Dictionaries.createTaxIdTypeCombo();
    taxId = new TaxIdField(taxIdType);
    status = new ComboBox();
    submissionDate = new DateField();
    endDate = new DateField();
    vat = new lib.util.ValueHolder();
    clientCreditLimit = new lib.util.ValueHolder();
    clientInsurance = new lib.util.ValueHolder();
    clientPendingPayments = new lib.util.ValueHolder();
    clientPendingService = new lib.util.ValueHolder();
    clientPendingInvoices = new lib.util.ValueHolder();
    rate = new lib.util.ValueHolder();
    discount = new lib.util.ValueHolder();
    blocked = new lib.util.ValueHolder();

    billable = new lib.util.ValueHolder();

    paymentMethod = new LookupField(2);
    paymentMethodName = new TextField(30);
    commercialDiscount = new DecimalField(4, 2, false);
    specialDiscount = new DecimalField(4, 2, false);
    paymentDiscount = new DecimalField(4, 2, false);
    laborTotal = new DecimalField(8, 2, false);
    total = new DecimalField(9, 2);
    rateType = new LookupField(1);
    discountType = new LookupField(1);
    customerRate = new TextField(10);
    carriage = new DecimalField(8, 2);
    packaging = new DecimalField(8, 2);
    withholdingBase = new DecimalField(8, 2);
    withholdingPercent = new DecimalField(4, 2);
    withholdingAmount = new DecimalField(8, 2);
    salesRep = new LookupField(app.session.getLevelLimit());
    salesRepName = new TextField(27);
    commission = new DecimalField(4, 2, false);
    notes = new TextArea();
    internalNotes = new TextArea();
    // Derived from exchangeRate. The sources it adds up are attached later, each time the customer
    // changes.
    availableRisk = DerivedAmountField.withBase(exchangeRate);

    // Controles con los datos del cliente, editables sólo si no hay código de cliente.
    controls = new lib.util.ValueSource[] { clientName, tradeName, address, address2, postalCode, town,
            province, countryCode, country, taxIdType, taxId, phone, fax, email, web, contact };

    // Inicializar el formulario.
    setProcedure("FRM_PRESUPUESTOS");
    setPrintEnabled(true);
    setSearchEnabled(true);
    setCopyEnabled(true);
    // initialize runs last so that every control, including the controls array, already exists
    // when it is bound and wired.
    if (init)
      initialize();
  }

  /**
   * initDefaults refers to columns by name, for example "ANYO,SERIE,NUMERO", so it runs after
   * bindColumns has bound those columns to the row.
   */
  protected void initialize() {
    initStatus();
    bindColumns(getRow());
    initDefaults();
  }

  /**
   * Status codes are the strings "0" to "3", stored in SITUACION. Each code decides which of the
   * two dates can be edited.
   */
  private void initStatus() {
    status.addOption("Estudio", "0");
    status.addOption("Presentado", "1");
    status.addOption("Aceptado", "2");
    status.addOption("Anulado", "3");

    // Keeps the dates consistent with the chosen status. For example, going from "2" back to "0"
    // clears and disables both dates, while going from "0" to "1" fills an empty submission date
    // with today and keeps the end date cleared.
    status.addActionListener(event -> {
      switch ((String) status.getObject()) {
        case "0":
          setDateEnabled(submissionDate, false);
          setDateEnabled(endDate, false);
          break;

        case "1":
          setDateEnabled(submissionDate, true);
          setDateEnabled(endDate, false);
          break;

        case "2":
        case "3":
          setDateEnabled(submissionDate, true);
          setDateEnabled(endDate, true);
          break;

        default:
          // Reached by any value other than the four option codes. This fails loudly instead of
          // leaving the dates in an undefined state.
          throw new AssertionError();
      }
    });

    // Starting state matches code "0": both dates are empty and disabled until a status that needs
    // them is picked.
    setDateEnabled(submissionDate, false);
    setDateEnabled(endDate, false);
  }

  /**
   * Enabling keeps an existing date and only fills today when the field is empty. Disabling always
   * sets the value to null, so any saved date is lost when the status goes back.
   */
  private void setDateEnabled(DateField date, boolean enabled) {
    if (enabled) {
      if (date.getObject() == null)
        date.setObject(new XDate());
    } else {
      date.setObject(null);
    }
    setFieldEnabled(date, enabled);
  }

  /**
   * Each call maps a column of the form's row to one control. ANYO, SERIE and NUMERO become the
   * record key in initDefaults, and TOTALMOB and TOTAL are read back by name in save.
   */
  private void bindColumns(DataRow b) {

    b.bind("ANYO", year);
    b.bind("SERIE", series);
    b.bind("NUMERO", number);
    b.bind("FECHA", date);
    b.bind("CLIENTE", customer);
    b.bind("NOMBREF", clientName);
    b.bind("NOMBREC", tradeName);
    b.bind("DOMICILIO", address);
    b.bind("DOMICILIO2", address2);
    b.bind("CPOSTAL", postalCode);
    b.bind("POBLACION", town);
    b.bind("PROVINCIA", province);
    b.bind("PAIS", country);
    b.bind("DNICIF", taxId);
    b.bind("CODPAIS", countryCode);
    b.bind("TIPONIF", taxIdType);
    b.bind("TELEFONO", phone);
    b.bind("FAX", fax);
    b.bind("EMAIL", email);
    b.bind("WEB", web);
    b.bind("CONTACTO", contact);

    b.bind("SITUACION", status);
    b.bind("FECHAPRES", submissionDate);
    b.bind("FECHAFIN", endDate);
    b.bind("PROYECTO", project);
    b.bind("REFERENCIA", reference);

    b.bind("FORMAPAGO", paymentMethod);
    b.bind("DTOCOM", commercialDiscount);
    b.bind("DTOESP", specialDiscount);
    b.bind("DTOPPAG", paymentDiscount);

    b.bind("TARIFA", rateType);
    b.bind("DESCUENTO", discountType);
    b.bind("TARIFACLI", customerRate);
    b.bind("PORTES", carriage);
    b.bind("EMBALAJES", packaging);
    b.bind("MONEDA", currency);
    b.bind("CAMBIO", exchangeRate);
    b.bind("RETBASE", withholdingBase);
    b.bind("RETPOR", withholdingPercent);
    b.bind("RETIMP", withholdingAmount);
    b.bind("TOTALMOB", laborTotal);
    b.bind("TOTAL", total);
    b.bind("REPRESENTANTE", salesRep);
    b.bind("COMISION", commission);
    b.bind("OBSERV", notes);
    b.bind("OBSINT", internalNotes);
  }

  private void initDefaults() {

    // Year, series and number together identify a budget. getKey, which the split action passes
    // on, is built from these three columns.
    setKeyColumns("ANYO,SERIE,NUMERO");
    setSearchFields("ANYO,NUMERO,FECHA");

    // Series e IVA.

    initSeries();

    // Proyectos.

    addLookup(project, projectName, "PROYECTOS", "Proyecto");

    // Clientes y representantes.

    initCustomers();

    // Valores por defecto.

    addDependency(customer, date);
    // The year default is worked out by the session from today's date, and linkYearToDate in
    // initListeners keeps year and date tied afterwards.
    setDefault(year, app.session.getDaysSinceOpeningTo(new XDate()));
    setDefault(series, app.settings.getSalesParams().getBudgetSeries());
    setDefault(date, XDate.CURRENT);

    // Every numeric field gets zero, not null, as its default. Calculations such as the one in
    // save therefore start from a number.
    setDefault(laborTotal, Amounts.ZERO);
    setFieldEnabled(total, false);
    setDefault(total, Amounts.ZERO);
    setDefault(commission, Amounts.ZERO);
    setDefault(commercialDiscount, Amounts.ZERO);
    setDefault(specialDiscount, Amounts.ZERO);
    setDefault(paymentDiscount, Amounts.ZERO);

    setFieldEnabled(rateType, false);
    setFieldEnabled(discountType, false);
    setFieldEnabled(customerRate, false);
    setDefault(carriage, Amounts.ZERO);
    setDefault(packaging, Amounts.ZERO);
    setDefault(withholdingBase, Amounts.ZERO);
    setDefault(withholdingPercent, Amounts.ZERO);
    setDefault(withholdingAmount, Amounts.ZERO);

    // Without pricing, the payment method and the three discounts stay read-only. They can still
    // receive values through the customer lookups.
    if (!app.pricingEnabled()) {
      setFieldEnabled(paymentMethod, false);
      setFieldEnabled(commercialDiscount, false);
      setFieldEnabled(specialDiscount, false);
      setFieldEnabled(paymentDiscount, false);
    }

    // Listeners.

    initListeners();
  }

  /**
   * Two chained lookups. PRESUPSERIES puts the series' IVASERIE code into a local holder, and that
   * holder is the key of the IVASREP lookup, so the VAT rates follow the series.
   */
  private void initSeries() {

    // PRESUPSERIES.

    lib.util.ValueHolder seriesVat = new lib.util.ValueHolder();

    DataRow r = new DataRow();
    r.bind("CODIGO", series);
    r.bind("NOMBRE", seriesName);
    r.bind("IVASERIE", seriesVat);
    r.bind("FORMATO", seriesFormat);

    addLookup("CODIGO", r, "PRESUPSERIES", "SERIE", "Serie");

    // IVASREP.

    r = new DataRow();
    r.bind("CODIGO", seriesVat);
    // The loop runs five times for a five-element array. With i = 1 it binds IVAPOR1 to a new
    // holder stored in vatRates[0], and with i = 5 it binds IVAPOR5 to vatRates[4]. Assigning and
    // binding happen in one step, so every element is created here.
    for (int i = 1; i <= vatRates.length; i++) {
      String column = "IVAPOR" + i;
      r.bind(column, vatRates[i - 1] = new lib.util.ValueHolder());
    }
    // Keyed on seriesVat, which only the PRESUPSERIES lookup above fills.
    addLookup("CODIGO", r, "IVASREP");
  }

  /**
   * Customer code lookups fill the risk figures, rate, blocked flag and defaults. Contacts supply
   * the displayed names. A second CLIENTES lookup on the billed customer fills parallel copies,
   * and representatives plus REPCOMISIONES supply the commission.
   */
  private void initCustomers() {

    // CLIENTES.

    // Los diferentes controles de formas de pago apuntan al mismo código.

    lib.util.FieldValue formPagoRepCli1 = new lib.util.FieldValue(paymentMethod);
    // Two separate wrappers over the same paymentMethod control let the customer row and the
    // billed-customer row each write the payment method, and each wrapper gets its own FORMASPAGO
    // lookup later.
    lib.util.FieldValue formPagoRepCli2 = new lib.util.FieldValue(paymentMethod);
    lib.util.FieldValue nombreFormpago = new lib.util.FieldValue(paymentMethodName);

    // The constant "C" in TIPO restricts the CLIENTES and CONTACTOS rows to customers; the same
    // lookups use "R" further down for representatives.
    lib.util.ConstantValue tipoCli = new lib.util.ConstantValue("C");

    DataRow r = new DataRow();
    r.bind("CODIGO", customer);
    r.bind("TIPO", tipoCli);
    r.bind("IVA", vat);
    r.bind("RLIMITE", clientCreditLimit);
    r.bind("RSEGURO", clientInsurance);
    r.bind("PAGOSPDT", clientPendingPayments);
    r.bind("PDTSERV", clientPendingService);
    r.bind("PDTFACT", clientPendingInvoices);
    r.bind("TARIFA", rate);
    r.bind("DESCUENTO", discount);
    r.bind("BLOQUEADO", blocked);

    r.bind("CFACTURAR", billable);

    // Currency, representative, payment method and discounts from the customer row are written
    // into the budget's own editable controls through DefaultedValue wrappers, not into holders.
    // The user can therefore change them after the lookup.
    r.bind("MONEDA", new lib.util.DefaultedValue(currency));
    r.bind("REPRESENTANTE", new lib.util.DefaultedValue(salesRep, null));
    r.bind("FORMAPAGO", new lib.util.DefaultedValue(formPagoRepCli1));
    r.bind("DTOCOM", new lib.util.DefaultedValue(commercialDiscount));
    r.bind("DTOESP", new lib.util.DefaultedValue(specialDiscount));
    r.bind("DTOPPAG", new lib.util.DefaultedValue(paymentDiscount));
    r.bind("FORPRESUP", presupFormat);

    addLookup("CODIGO", r, "CLIENTES", "Cliente");

    // CONTACTOS.

    r = new DataRow();
    r.bind("TIPO", tipoCli);
    r.bind("CODIGO", customer);
    r.bind("NOMBREF", contactName);

    // The contact row is keyed by type and code together, so contactName shows the name of the
    // customer contact with this code.
    addLookup("TIPO,CODIGO", r, "CONTACTOS");
    addReverseColumnJoin("CODIGO", r, "CLIENTES", "CLIENTE");

    // CLIENTES (riesgo).

    r = new DataRow();
    // Keyed on billable, not on customer, so these figures come from the customer that is billed.
    // Its payment method and discounts reach the same controls as the customer row's values.
    r.bind("CODIGO", billable);
    r.bind("PAGOSPDT", clientPendingPaymentsCopy);
    r.bind("PDTSERV", clientPendingServiceCopy);
    r.bind("PDTFACT", clientPendingInvoicesCopy);
    r.bind("RLIMITE", clientCreditLimitCopy);
    r.bind("RSEGURO", clientInsuranceCopy);
    r.bind("FORMAPAGO", new lib.util.DefaultedValue(formPagoRepCli2));
    r.bind("DTOCOM", new lib.util.DefaultedValue(commercialDiscount));
    r.bind("DTOESP", new lib.util.DefaultedValue(specialDiscount));
    r.bind("DTOPPAG", new lib.util.DefaultedValue(paymentDiscount));

    addLookup("CODIGO", r, "CLIENTES");

    // REPRESENTANTES.

    lib.util.ConstantValue tipoRep = new lib.util.ConstantValue("R");

    r = new DataRow();
    r.bind("CODIGO", salesRep);
    r.bind("TIPO", tipoRep);
    // The representative's own COMISION is the first source of commission, with zero as the value
    // given to the wrapper.
    r.bind("COMISION", new lib.util.DefaultedValue(commission, Amounts.ZERO));

    addLookup("CODIGO", r, "REPRESENTANTES", "Representante");

    // CONTACTOS.

    r = new DataRow();
    r.bind("TIPO", tipoRep);
    r.bind("CODIGO", salesRep);
    r.bind("NOMBREF", salesRepName);

    addLookup("TIPO,CODIGO", r, "CONTACTOS");
    // Same contact pattern as for customers, with type "R", so salesRepName shows the
    // representative's contact name.
    addReverseJoin("CODIGO", r, "REPRESENTANTES");

    // REPCOMISIONES.

    r = new DataRow();
    // Keyed on the customer and representative pair, so a per-customer commission line overrides
    // the representative's default when one exists.
    r.bind("CLIENTE", customer);
    r.bind("REPRESENTANTE", salesRep);
    r.bind("COMISION", new lib.util.DefaultedValue(commission));
    // A customer without a line of its own keeps the representative's rate.

    addLink("CLIENTE,REPRESENTANTE", r, "REPCOMISIONES");

    // FORMASPAGO.

    addLookup(formPagoRepCli1, nombreFormpago, "FORMASPAGO");
    // Both payment-method wrappers write the same paymentMethodName, so the name follows whichever
    // row supplied the code last.
    addLookup(formPagoRepCli2, nombreFormpago, "FORMASPAGO");

    // A new budget starts with payment method code 1 until a customer lookup supplies another one.
    setDefault(paymentMethod, 1);
    addLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
  }

  private void initListeners() {

    // Listener sobre el año y la fecha del presupuesto.

    app.session.linkYearToDate(this, year, date);

    // Listener para asignar las fechas de presentación y cierre.

    onChange(status, () -> {
      // Only fills empty dates. Unlike the action listener in initStatus, it never clears or
      // disables them.
      String st = (String) status.getObject();
      if (("1".equals(st) || "2".equals(st) || "3".equals(st)) && submissionDate.getObject() == null) // 1,2,3
        submissionDate.setObject(new XDate());
      if (("2".equals(st) || "3".equals(st)) && endDate.getObject() == null) // 2,3
        endDate.setObject(new XDate());
    });

    // Listener para calcular el riesgo disponible del cliente y habilitar sus datos sólo si no
    // hay código de cliente.

    onChange(customer, () -> {
      // The risk sources are rebound on every customer change, pairing the customer's own limit,
      // insurance and pending amounts with the billed customer's copies.
      availableRisk.bindFractionSources(clientCreditLimit, clientInsurance, clientPendingPayments,
              clientPendingService, clientPendingInvoices, clientCreditLimitCopy,
              clientInsuranceCopy, clientPendingPaymentsCopy, clientPendingServiceCopy,
              clientPendingInvoicesCopy);
      // A null code means a walk-in customer whose name and address are typed by hand into the
      // sixteen controls in the controls array.
      boolean sinCliente = customer.getObject() == null;
      // Acts only when the enabled state has to flip, using clientName as the indicator. Choosing
      // another customer while one is already set therefore neither clears nor toggles anything.
      if (clientName.isEnabled() != sinCliente) {
        setCustomerFieldsEnabled(sinCliente);
        // When a customer code is chosen, the hand-typed values are nulled so they are not saved
        // together with the code.
        if (!sinCliente)
          for (lib.util.ValueSource c : controls)
            c.setObject(null);
      }
    });

    // Desplegables de países y tipos de NIF.

    Dictionaries.bindTaxId(this, taxIdType, taxId, countryCode, country);

    // Recalcular la retención.

    retentionValues.addColumn("BASERET");
    // Registers the two cache columns so that recalcRetention and afterLoad can set and read them.
    retentionValues.addColumn("PORRET");

    // Both inputs share one handler. Either change recomputes from the current pair, and an
    // unchanged pair returns early through the cache.
    onChange(withholdingBase, this::recalcRetention);
    onChange(withholdingPercent, this::recalcRetention);
  }

  /**
   * Example: base 1234.50 and percent 15.00 give 18517.5000, which divided by 100 to two decimals
   * with HALF_UP becomes 185.18. If either input is null, the amount is set to zero.
   */
  private void recalcRetention() {

    BigDecimal base = withholdingBase.getDecimal();
    BigDecimal percent = withholdingPercent.getDecimal();
    BigDecimal retention = Amounts.ZERO;

    // Returns without touching withholdingAmount when both inputs equal the cached pair. After
    // afterLoad, this keeps the loaded RETIMP value from being overwritten by a notification that
    // carries the same values.
    if (lib.util.ObjectUtil.equal(base, retentionValues.getValue("BASERET"))
            && lib.util.ObjectUtil.equal(percent, retentionValues.getValue("PORRET")))
      return;

    if (base != null && percent != null)
      retention = base.multiply(percent).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);

    // The cache is updated only after a real recomputation, so the next call compares against the
    // pair that produced the current amount.
    retentionValues.set("BASERET", base);
    retentionValues.set("PORRET", percent);
    withholdingAmount.setObject(retention);
  }

  // ===========================================================================

  // Creación de componentes de pantalla.

  final void buildPanel() {

    // Panel de cabecera.

    FormPanel south = new FormPanel();
    // The header panel holds key, customer, date, available risk and total, and it is later placed
    // above the tabs.
    south.setBorder(new PanelBorder());

    south.addRow("A\u00f1o:", year);
    south.addRow("S:", series);
    south.addRow("N\u00ba:", number);
    south.newRow();
    south.addRow("Cliente:", customer, contactName);
    south.addRow("Fecha:", date);
    south.addRow("Riesgo disp:", availableRisk);
    south.addRow("Total:", total);

    UiUtil.setNextFocus(date, clientName, status);

    // Panel izquierdo.

    FormPanel clientPanel = new FormPanel();
    clientPanel.setBorder(new PanelBorder("Cliente"));
    clientPanel.addRow("Nombre F:", clientName);
    clientPanel.addRow("Nombre C:", tradeName);
    clientPanel.addRow("NIF:", new PairField(taxIdType, taxId, false), new PairField(taxId, taxIdType, false));
    clientPanel.addRow("Domicilio:", address);
    clientPanel.addRow("'' :", address2);
    clientPanel.addRow("C. postal:", postalCode);
    clientPanel.addRow("Poblaci\u00f3n:", town);
    clientPanel.addRow("Provincia:", province);
    clientPanel.addRow("Pa\u00eds:", countryCode, country);
    UiUtil.setNextFocus(countryCode, phone);
    clientPanel.addRow("Tel\u00e9fono:", phone, "  Fax:");
    clientPanel.append(fax);
    clientPanel.addRow("e-mail:", email);
    clientPanel.addRow("web:", web);
    clientPanel.addRow("Contacto:", contact);

    // Panel derecho.

    FormPanel paymentPanel = new FormPanel();
    paymentPanel.setBorder(new PanelBorder());
    paymentPanel.addRow("Situaci\u00f3n:", status);
    paymentPanel.addRow("Presentado:", submissionDate);
    paymentPanel.addRow("Finalizado:", endDate);
    paymentPanel.addRow(" Mano obra:", laborTotal);
    paymentPanel.addGap(4);
    paymentPanel.addRow("Proyecto:", project, projectName);
    paymentPanel.addRow("Referencia:", reference);
    paymentPanel.addGap(4);
    paymentPanel.addRow("Forma pago:", paymentMethod, paymentMethodName);
    paymentPanel.addRow("% Dto. com:", commercialDiscount);
    paymentPanel.addRow(" Esp:", specialDiscount);
    paymentPanel.addRow(" P.P:", paymentDiscount);
    paymentPanel.addRow("Tipo tarifa:", rateType);
    paymentPanel.addRow(" T. dto:", discountType);
    paymentPanel.addRow(" T. especial:", customerRate);
    paymentPanel.addGap(4);
    paymentPanel.addRow("Portes:", carriage);
    paymentPanel.append(" Embalajes:");
    paymentPanel.append(packaging);
    // The representative row appears only when representatives are enabled, and the commission row
    // only when commissions are enabled as well.
    if (app.repsEnabled()) {
      paymentPanel.addGap(4);
      paymentPanel.addRow("Representante:", salesRep, salesRepName);
      if (app.commissionsEnabled())
        paymentPanel.addRow("Comisi\u00f3n:", commission, "%");
    }
    paymentPanel.addGap(4);
    paymentPanel.addRow("Base retenci\u00f3n:", withholdingBase);
    paymentPanel.addRow("%:", withholdingPercent);
    paymentPanel.addRow("Imp:", withholdingAmount);

    paymentPanel.addGap(4);
    paymentPanel.addRow("Moneda:", currency, currencyName);
    paymentPanel.addRow("Cambio:", exchangeRate, exchangeRateInfo);
    paymentPanel.append(Icons.EXCHANGE);
    // Ties the currency, the exchange rate and the withholding amount together in the application.
    app.bindCurrency(exchangeRate, currency, withholdingAmount);

    // Unir los paneles de la pestaña "Datos".

    JPanel float2 = new JPanel(new BorderLayout());
    float2.add(clientPanel, BorderLayout.WEST);
    float2.add(paymentPanel, BorderLayout.CENTER);

    // Componer la pestaña "Movimientos".

    TabbedPane movementsPanel = new TabbedPane();
    // Each tab shows a list panel owned by the app object, so the panels are shared with the rest
    // of the application rather than built here.
    movementsPanel.add("Pedidos compra", app.summaryPanel.getListPanel());
    movementsPanel.add("Albaranes compra", app.footerPanel.getListPanel());
    movementsPanel.add("Pedidos venta", app.salesOrders.getListPanel());
    movementsPanel.add("Albaranes venta", app.salesDeliveries.getListPanel());
    movementsPanel.add("Trabajos", app.jobs.getListPanel());

    // Panel general con acceso a las pestañas.

    TabbedPane center = new TabbedPane();
    // Seven tabs. Apart from "Datos" and the two note areas, their contents come from panels the
    // app object creates.
    center.addTab("Datos", float2);
    center.addTab("L\u00edneas", app.headerPanel.createMainPanel());
    center.addTab("Movimientos", movementsPanel);
    center.addTab("Seguimiento", app.linesPanel.createMainPanel());
    center.addTab("Observaciones", notes);
    center.addTab("Obs. internas", internalNotes);
    center.addTab("Documentos", app.printPanel.createPanel());

    // Ensamblar la zona central del formulario.

    JPanel tabsContainer = new JPanel(new BorderLayout());
    tabsContainer.add(south, BorderLayout.NORTH);
    tabsContainer.add(center, BorderLayout.CENTER);

    getContentPanel().add(tabsContainer);
  }

  // ===========================================================================

  @Override
  public void save() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException, SQLException {

    // El total se ajusta con la diferencia entre el total de mano de obra guardado y el actual.

    BigDecimal total1 = readDecimal(getOriginalRow(), "TOTAL");
    // New TOTAL = stored TOTAL - stored TOTALMOB + current TOTALMOB. For example, 1000 stored with
    // 200 of labor, now edited to 350, gives 1150. Any column that reads null counts as zero
    // through readDecimal.
    BigDecimal total2 = readDecimal(getOriginalRow(), "TOTALMOB");
    BigDecimal total3 = readDecimal(getRow(), "TOTALMOB");

    // Set before super.save so that the adjusted total is the value that gets written.
    total.setObject(total1.subtract(total2).add(total3));

    super.save();
  }

  /**
   * Returns Amounts.ZERO for a null column, which lets save subtract and add without null checks.
   */
  private BigDecimal readDecimal(DataRow b, String c) {
    BigDecimal d = b.getDecimal(c);
    return d == null ? Amounts.ZERO : d;
  }

  @Override
  public void validate() throws EOFException, FileNotFoundException, InterruptedIOException,
          SocketException, ValidationException {
    // A blocked customer rejects the record before any of the base class's checks run.
    checkNotBlocked();
    super.validate();
  }

  /**
   * Throws the checked SQLException without declaring it, through sneakyThrow. A null flag counts
   * as not blocked.
   */
  protected void checkNotBlocked() {
    Boolean bloqueado = (Boolean) blocked.getObject();
    if (bloqueado != null && bloqueado)
      throw sneakyThrow(new SQLException("El cliente est\u00e1 bloqueado"));
  }

  @Override
  public void newRecord() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {
    // Clearing the cache first means the new record's first base or percent change always
    // recomputes the amount, even if it equals the previous record's values.
    retentionValues.clear();
    super.newRecord();
    // The controls are re-enabled unconditionally because a new record has no customer code yet.
    setCustomerFieldsEnabled(true);
  }

  @Override
  public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // Primes the cache with the loaded base and percent, so the stored withholding amount survives
    // until one of them actually changes.
    super.afterLoad();
    retentionValues.set("BASERET", withholdingBase.getDecimal());
    retentionValues.set("PORRET", withholdingPercent.getDecimal());
  }

  /**
   * Each entry of controls is cast to JComponent, so every element of that array must be a Swing
   * component.
   */
  private void setCustomerFieldsEnabled(boolean enabled) {
    for (lib.util.ValueSource c : controls)
      setFieldEnabled((JComponent) c, enabled);
  }

  // ===========================================================================

  @Override
  public void showMenu() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {

    // Menú de acciones.

    if (isModified() || isNewRecord())
      return;

    // Built once and kept. Which items exist depends on the hidden-items settings read the first
    // time the menu opens.
    if (menu == null) {
      menu = new PopupMenu(getContext(), "Presupuestos - Men\u00fa");
      fillMenu(menu);
    }

    // Document generation needs a customer code. Creating a customer needs the opposite case: no
    // code but a typed name.
    boolean cliente = customer.getObject() != null;
    menu.setItemEnabled("Alta de cliente", !cliente && clientName.getObject() != null);
    menu.setItemEnabled("Generar pedido de compra", cliente);
    menu.setItemEnabled("Generar albar\u00e1n de compra", cliente);
    menu.setItemEnabled("Generar pedido de venta", cliente);
    menu.setItemEnabled("Generar albar\u00e1n de venta", cliente);
    menu.setItemEnabled("Generar trabajo", cliente);
    // Splitting is only offered while the budget has status "0".
    menu.setItemEnabled("Fraccionar el presupuesto", "0".equals(status.getObject()));

    // Ejecutar la acción seleccionada.

    runMenuAction((String) menu.choose());
  }

  /**
   * Items for other forms are added only when those forms are visible in the context. The item
   * labels must match the cases in runMenuAction exactly.
   */
  protected void fillMenu(PopupMenu menu) {

    HiddenItems hiddenItems = getContext().getHiddenItems();

    if (hiddenItems.isFormVisible("CLIENTES"))
      menu.addItem("Alta de cliente");

    if (hiddenItems.isFormVisible("COMPEDIDOS"))
      menu.addItem("Generar pedido de compra");

    if (hiddenItems.isFormVisible("COMALBARANES"))
      menu.addItem("Generar albar\u00e1n de compra");

    if (hiddenItems.isFormVisible("VENPEDIDOS"))
      menu.addItem("Generar pedido de venta");

    if (hiddenItems.isFormVisible("VENALBARANES"))
      menu.addItem("Generar albar\u00e1n de venta");

    if (hiddenItems.isFormVisible("TRABAJOS"))
      menu.addItem("Generar trabajo");

    menu.addItem("Fraccionar el presupuesto");
    menu.addItem("Duplicar el presupuesto");

    if (app.pricingEnabled())
      menu.addItem("Actualizar precios de art\u00edculos");

    // The profit report appears only when both purchase and sales valuation options are visible.
    if (hiddenItems.isOptionVisible("VALORAR_INF_COMPRAS") && hiddenItems.isOptionVisible("VALORAR_INF_VENTAS"))
      menu.addItem("Informe de beneficios del presupuesto");

    menu.addItem("Exportar a Excel");

    if (app.pricingEnabled())
      menu.addItem("Asignar tarifa al presupuesto");

    menu.addItem("Enviar el presupuesto por e-mail");
  }

  private void runMenuAction(String action) throws ValidationException, EOFException,
          FileNotFoundException, InterruptedIOException, SocketException {

    // A null choice, meaning the menu was dismissed, does nothing.
    if (action == null)
      return;

    // Dispatch is by label text, so renaming an item in fillMenu needs the same change here, or
    // the choice silently does nothing.
    switch (action) {

      case "Alta de cliente":
        newCustomer();
        break;

      case "Generar pedido de compra":
        openPurchaseOrder();
        break;

      case "Generar albar\u00e1n de compra":
        openPurchaseDelivery();
        break;

      case "Generar pedido de venta":
        openSalesOrder();
        break;

      case "Generar albar\u00e1n de venta":
        openSalesDelivery();
        break;

      case "Generar trabajo":
        openJob();
        break;

      case "Fraccionar el presupuesto":
        // Opens the split form with this budget's key built from ANYO, SERIE and NUMERO.
        getContext().openForm("PresupFraccionar", getKey());
        break;

      case "Duplicar el presupuesto":
        duplicate();
        break;

      case "Actualizar precios de art\u00edculos":
        updatePrices();
        break;

      case "Informe de beneficios del presupuesto":
        showProfitReport();
        break;

      case "Exportar a Excel":
        exportExcel();
        break;

      case "Asignar tarifa al presupuesto":
        assignRate();
        break;

      case "Enviar el presupuesto por e-mail":
        // The mail form receives the same parameters the app builds for printing.
        getContext().openForm("MailPresupuestos", app.buildPrintParams());
        break;
    }
  }

  // ===========================================================================

  // Métodos de acceso a los formularios de la aplicación.

  private void openPurchaseOrder() {
    // The form is created lazily and kept on app. The blocked check runs after creation, so a
    // blocked customer still leaves the form object built, but it is never opened.
    if (app.purchaseOrderForm == null)
      app.purchaseOrderForm = new PurchaseOrderForm(app);
    checkNotBlocked();
    app.purchaseOrderForm.open();
  }

  private void openPurchaseDelivery() {
    if (app.purchaseDeliveryForm == null)
      app.purchaseDeliveryForm = new PurchaseDeliveryForm(app);
    checkNotBlocked();
    app.purchaseDeliveryForm.open();
  }

  private void openSalesOrder() {
    if (app.salesOrderForm == null)
      app.salesOrderForm = new SalesOrderForm(app);
    checkNotBlocked();
    app.salesOrderForm.open();
  }

  private void openSalesDelivery() {
    if (app.salesDeliveryForm == null)
      app.salesDeliveryForm = new SalesDeliveryForm(app);
    checkNotBlocked();
    app.salesDeliveryForm.open();
  }

  private void openJob() {
    if (app.jobForm == null)
      app.jobForm = new JobForm(app);
    checkNotBlocked();
    app.jobForm.open();
  }

  private void duplicate() {
    if (app.duplicateForm == null)
      app.duplicateForm = new DuplicateBudgetForm(app);
    checkNotBlocked();
    app.duplicateForm.open();
  }

  // ===========================================================================

  // Actualización de precios de artículos.

  private void updatePrices() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {

    // Runs the PRECIOS menu statement with parameters bound by the app inside a task. Any failure,
    // checked or not, is rethrown unchecked.
    runTask(() -> {
      try (PreparedStatement sql = app.prepareMenuStatement("PRECIOS")) {
        app.bindMenuParams(sql);
        sql.executeUpdate();
        refresh();
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    });

    // Refreshes once more after runTask returns, in addition to the refresh inside the task.
    refresh();
  }

  // ===========================================================================

  // Método de apertura del informe de beneficios.

  private void showProfitReport() {
    // Uses the customer code when one is set. Without a code, the report's NOMBRE falls back to
    // the hand-typed clientName.
    Integer customer1 = (Integer) customer.getObject();

    DataRow r = new DataRow("ANYO", "SERIE", "NUMERO", "FECHA", "CLIENTE", "NOMBRE");

    r.set("ANYO", year.getObject());
    r.set("SERIE", series.getObject());
    r.set("NUMERO", number.getObject());
    r.set("FECHA", date.getObject());
    r.set("CLIENTE", customer1);
    r.set("NOMBRE", customer1 == null ? clientName.getObject() : contactName.getObject());

    getContext().printReport("BeneficiosPresupuesto", r);
  }

  // Método de exportación a Excel.

  private void exportExcel() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {
    // Suggests presupuesto.xlsx. Cancelling the dialog exports nothing.
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Exportar a Excel");
    fileChooser.setFileName("presupuesto.xlsx");
    fileChooser.setExtension("xlsx");
    if (fileChooser.showSaveDialog(getContext())) {
      runTask(() -> {
        try (lib.io.XlsxFileOutput excelWriter = new lib.io.XlsxFileOutput(fileChooser.getFile())) {
          // Reads the lines of the budget identified by the three key values bound below, joined
          // to their articles and ordered by line.
          try (PreparedStatement sql = getConnection()
                  .prepareStatement("SELECT LINEA,ARTICULO,NOMBRE,A.NOMBRE,CAJAS,UNIDADES,"
                          + "PRECIO,DESCUENTO,OBSERV,OBSINT FROM PRESUPLIN,ARTICULOS A "
                          + "WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?")) {
            // Nine header cells, matching the nine cells written for each row below.
            excelWriter.addCell("L\u00ednea");
            excelWriter.addCell("Art\u00edculo");
            excelWriter.addCell("Descripci\u00f3n");
            excelWriter.addCell("Cajas");
            excelWriter.addCell("Unidades");
            excelWriter.addCell("Precio");
            excelWriter.addCell("% Dto.");
            excelWriter.addCell("Importe");
            excelWriter.addCell("Obs. internas");
            excelWriter.endRow();

            // The parameters follow the order of the INDEX clause: year, series, number.
            int i = 1;
            sql.setObject(i++, year.getObject());
            sql.setObject(i++, series.getObject());
            sql.setObject(i++, number.getObject());

            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
              BigDecimal unidades = rs.getBigDecimal("UNIDADES");
              BigDecimal precio = rs.getBigDecimal("PRECIO");
              BigDecimal descuento = rs.getBigDecimal("DESCUENTO");
              // The amount column is not read from the database; AmountMath.applyDiscount works it
              // out for each line from units, price and discount.
              BigDecimal importe = AmountMath.applyDiscount(unidades, precio, descuento);
              String articulo = rs.getString("ARTICULO");
              // A line without an article uses its own NOMBRE; otherwise the article's name is
              // used. OBSERV, if present, is appended after a space.
              String columna = articulo == null ? "NOMBRE" : "A.NOMBRE";
              String observ = rs.getString("OBSERV");
              StringBuilder nombre = new StringBuilder();
              nombre.append(rs.getString(columna));
              if (observ != null)
                nombre.append(" " + observ);
              excelWriter.addCell(rs.getObject("LINEA"));
              excelWriter.addCell(articulo);
              excelWriter.addCell(nombre.toString());
              excelWriter.addCell(rs.getObject("CAJAS"));
              excelWriter.addCell(unidades);
              excelWriter.addCell(precio);
              excelWriter.addCell(descuento);
              excelWriter.addCell(importe);
              excelWriter.addCell(rs.getObject("OBSINT"));
              excelWriter.endRow();
            }
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      });
    }
  }

  // ===========================================================================

  // Método de alta de cliente.

  private void newCustomer() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {

    // Lists customers that already have this tax id. On a duplicate, the form opens only if the
    // user answers yes.
    String s = findDuplicateTaxId();
    if (s != null
            && !Dialogs.confirm(app, app.getTitle(),
                    "Los siguientes clientes tienen el mismo NIF: " + s + "\n\n\u00bfDesea dar de alta el cliente?",
                    "S\u00ed", "No", Dialogs.QUESTION))
      return;

    if (app.newCustomerForm == null) {
      app.newCustomerForm = new NewCustomerForm(app);
    }
    app.newCustomerForm.open();
  }

  private String findDuplicateTaxId() throws ValidationException, EOFException,
          FileNotFoundException, InterruptedIOException, SocketException {

    // Without a tax id there is nothing to compare, so no database call is made.
    if (taxId.getObject() == null)
      return null;

    // The Ref carries the lookup result out of the task lambda, which cannot assign a local
    // variable.
    lib.util.Ref result = new lib.util.Ref();

    runTask(() -> {
      String nif = (String) taxId.getObject();
      // Searches customers only, through type "C".
      result.set(TaxIdLookup.findByTaxId(getConnection(), "C", nif));
    });

    return (String) result.get();
  }

  // ===========================================================================

  // Método de asignación de tarifa al presupuesto.

  private void assignRate() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {
    // Built lazily from the app's context, header panel and settings. reset runs on every call so
    // that earlier input does not carry over.
    if (app.assignRateForm == null)
      app.assignRateForm = new SignatureForm(app.context, app.headerPanel, app.settings, "Presupuestos - Asignar tarifa");
    app.assignRateForm.reset();
    app.assignRateForm.open();
  }

  // ===========================================================================

  final Integer getNumberValue() {
    // Returns the currency control's value as an Integer.
    return currency.getInteger();
  }

  // Relanza cualquier excepción sin necesidad de declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because of type erasure the cast is unchecked, so any Throwable, checked ones included, is
    // thrown as it is without a throws clause. The RuntimeException return type only lets callers
    // write throw sneakyThrow(e); the method never returns.
    throw (T) thrown;
  }

}
