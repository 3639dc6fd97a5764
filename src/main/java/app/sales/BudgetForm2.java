/*
 * Window for one quote (PRESUPUESTOS). The constructor stores the management parameters and the
 * general accounting parameters taken from them, then builds the record panel and the panels
 * around it unless told not to. Static builders describe quote lists for lookups. Instance helpers
 * read the current quote's ANYO, SERIE and NUMERO from mainPanel to print it, run procedures on it
 * and keep its exchange rate up to date. Dialogs such as NewCustomerForm call prepareMenuStatement
 * and then bindMenuParams to send an event code and the quote key to PRESUPUESTOS_MENU.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.XArray;

public  class  BudgetForm2 extends BaseFrame {

  /**
   * Kept as given; session below is read from it once, in the constructor.
   */
  protected ManagementParams     settings;
  AccountingParams      session;

  BudgetForm              mainPanel;
  BudgetLineForm       headerPanel;
  BudgetFollowUpForm        linesPanel;
  LinesController    printPanel;
  BudgetSummaryPanel      summaryPanel;
  BudgetFooterPanel       footerPanel;
  SalesOrdersForm       salesOrders;
  SalesDeliveryNotesForm     salesDeliveries;
  ProjectJobsForm     jobs;
  FormBase        salesPanel;
  FormBase      paymentPanel;
  FormBase         repsPanel;
  FormBase   commissionPanel;
  FormBase       statusPanel;
  FormBase       actionPanel;

  NewCustomerForm         newCustomerForm;
  SignatureForm           assignRateForm;
  BudgetCopyLinesDialog        copyDialog;
  FormBase         menuPanel;
  PurchaseOrderForm       purchaseOrderForm;
  PurchaseDeliveryForm    purchaseDeliveryForm;
  SalesOrderForm          salesOrderForm;
  SalesDeliveryForm       salesDeliveryForm;
  JobForm                 jobForm;
  DuplicateBudgetForm     duplicateForm;


  /**
   * Builds the full window, the same as passing isGuiValid true.
   */
  public BudgetForm2 (AppContext2 appcnt, ManagementParams settings) {
    this (appcnt, settings, true);
  }


  /**
   * With isGuiValid false no panel is created and mainPanel stays null, so print,
   * buildPrintParams, bindCurrency and the procedure and menu helpers need a window built with
   * true.
   */
  public BudgetForm2 (AppContext2 appcnt, ManagementParams settings, boolean isGuiValid) {

    super (appcnt);
    setResizable (true);
    setCentered  (true);

    this.settings = settings;
    session = settings.getGeneralParams();

    if (isGuiValid) initComponents();
  }


  /**
   * Order matters: mainPanel is created first because LinesController receives it, and buildPanel
   * runs only after all the other panels exist.
   */
  protected void initComponents() {

    // Both factories are protected hooks, so a subclass can supply its own panels here.
    this.mainPanel = createMainPanel();
    this.headerPanel   = createHeaderPanel();
    this.linesPanel   = new BudgetFollowUpForm (this);
    this.printPanel    = new LinesController (this, this.mainPanel);
    this.summaryPanel  = new BudgetSummaryPanel (this);
    this.footerPanel   = new BudgetFooterPanel (this);
    this.salesOrders   = new SalesOrdersForm (this);
    this.salesDeliveries = new SalesDeliveryNotesForm (this);
    this.jobs = new ProjectJobsForm (this);

    this.mainPanel.buildPanel();
  }


  /**
   * The customer column's width comes from session.getLevelLimit(). The displayed name comes
   * through two joins: CLIENTES as C on CLIENTE=CODIGO, then CONTACTOS as X on the customer's TIPO
   * and code.
   */
  public static TableDefinition buildBudgetList (AppContext2 appcnt, AccountingParams session) {

    String keys = "ANYO,SERIE,NUMERO";
    TableDefinition tdef = new TableDefinition (appcnt, "Presupuestos", "PRESUPUESTOS", keys);
    tdef.addColumn ("ANYO",    "Año"   , 4, keys);
    tdef.addColumn("SERIE",     "S" , 2, keys);
    tdef.addColumn ("NUMERO",  " Número ", 6, keys);

    tdef.addColumn ("CLIENTE", "", session.getLevelLimit(), "CLIENTE,ANYO,SERIE,NUMERO");
    tdef.addJoin ("CLIENTE", "CODIGO", "CLIENTES C");
    tdef.addJoin ("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
    tdef.addHiddenColumn("X.NOMBREF");
    tdef.addHiddenColumn("NOMBREF");
    // Contact name if present, otherwise the customer's own name
    tdef.addComputedColumn("Cliente", 30, (Function<DataRow, Object>) row -> {
      String name = row.getString ("X.NOMBREF");
      return name != null ? name : row.getString ("NOMBREF");
    });

    tdef.addColumn ("FECHA", "Fecha", "FECHA,ANYO,SERIE,NUMERO");
    tdef.addDecimalColumn("TOTAL", "Total", 9, 2);
    // The symbol beside TOTAL is found through the customer's MONEDA, not through a column of the
    // quote itself.
    tdef.addJoin ("C.MONEDA", "CODIGO", "MONEDAS M");
    tdef.addColumn("M.SIMBOLO", "", 3);

    // C.TIPO is kept hidden so the link can pass it, with CLIENTE and X.NOMBREF, as TIPO, CODIGO
    // and NOMBREF of the CLIENTES definition.
    tdef.addHiddenColumn("C.TIPO");
    tdef.addLink ("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF",
      appcnt.getTableDefinition ("CLIENTES"), new Object[] { "C" });

    return tdef;
  }


  /**
   * A lighter list than buildBudgetList: there are no joins or customer name, TOTAL is labelled
   * Importe, and the filter lets through only rows whose SITUACION is '0'.
   */
  public static TableDefinition buildBudgetStudyList (AppContext2 appcnt, AccountingParams session) {

    TableDefinition tdef = new TableDefinition (appcnt, "Presupuestos en estudio del cliente", "PRESUPUESTOS", "ANYO,SERIE,NUMERO", 1);
    String keys = "CLIENTE,ANYO,SERIE,NUMERO";
    tdef.addColumn ("ANYO",   "Año"   , 4, keys);
    tdef.addColumn("SERIE",    "S" , 2, keys);
    tdef.addColumn ("NUMERO", " Número ", 6, keys);
    tdef.addColumn ("FECHA", "Fecha");
    tdef.addDecimalColumn("TOTAL", "Importe", 9, 2);
    tdef.setFilter ("SITUACION='0'");
    return tdef;
  }


  /**
   * Nothing is printed for a new or modified record. Otherwise the report gets the key and format
   * from buildPrintParams.
   */
  @Override
  public void print() {
    if (! mainPanel.isNewRecord() && ! mainPanel.isModified())
      getContext().printReport ("PresupuestosFichas", buildPrintParams());
  }


  /**
   * FORMATO falls back from the quote's own format to its series' format, then to 1. For example,
   * a quote format of null with a series format of 3 gives 3, and both null give 1.
   */
  final DataRow buildPrintParams() {
    DataRow pars = new DataRow ("ANYO", "SERIE", "NUMERO", "FORMATO");
    pars.set ("ANYO",   mainPanel.year.getObject());
    pars.set ("SERIE",  mainPanel.series.getObject());
    pars.set ("NUMERO", mainPanel.number.getObject());
    Object format = mainPanel.presupFormat.getObject();
    if (format == null) format = mainPanel.seriesFormat.getObject();
    pars.set ("FORMATO", (format == null ? 1 : format));
    return pars;
  }


  /**
   * The quote key goes in as one XArray bound to the single placeholder. Any failure, SQLException
   * included, is rethrown unchanged and unchecked.
   */
  protected void executeCanonesProcedure() {

    try (PreparedStatement st = getConnection().prepareStatement ("CALL FRM_PRESUPLIN ('CANONES',?)")) {
      XArray params = new XArray();
      params.add (mainPanel.year.getObject());
      params.add (mainPanel.series.getObject());
      params.add (mainPanel.number.getObject());
      st.setObject (1, params);
      st.executeUpdate();
    }
    catch (Throwable ex) {
      throw sneakyThrow (ex);
    }
  }


  final boolean pricingEnabled() {

    return getContext().hasPermission ("CAMBIAR_CONDICIONES_VENTAS");
  }


  /**
   * First half of the PRESUPUESTOS_MENU call: it binds the event code as parameter 1 and leaves
   * parameter 2 for bindMenuParams. The caller owns the statement and must close it, as
   * NewCustomerForm does with try-with-resources.
   */
  PreparedStatement prepareMenuStatement (String eventCode) throws SQLException {

    final String stmt = "CALL PRESUPUESTOS_MENU (?,?)";
    PreparedStatement pst = getConnection().prepareStatement (stmt);
    pst.setObject (1, eventCode);
    return pst;
  }


  /**
   * Binds the quote key as parameter 2 and returns that same array, so callers can add their own
   * values after ANYO, SERIE and NUMERO before executing.
   */
  XArray bindMenuParams (PreparedStatement pst) throws SQLException {

    XArray args = new XArray();
    args.add (mainPanel.year.getObject());
    args.add (mainPanel.series.getObject());
    args.add (mainPanel.number.getObject());
    pst.setObject (2, args);
    return args;
  }


  /**
   * Called first by initComponents; other panels depend on the object it returns.
   */
  protected BudgetForm createMainPanel() {
    return new BudgetForm (this, true);
  }


  protected BudgetLineForm createHeaderPanel() {
    return new BudgetLineForm (this, true);
  }


  /**
   * The quote's currency shows its name, and its exchange rate is the one of CAMBIOS on the quote's
   * date, shown with the date it was given on; no currency, or the company's own, code 1, has rate 1.
   * The amount field is not used.
   */
  final void bindCurrency (DecimalField rate, LookupField currency, DecimalField amount) {

    // currencyName shows the MONEDAS name of the chosen code. exchangeRateInfo is disabled because
    // update fills it with the date of the rate that was found.
    mainPanel.addLookup (currency, mainPanel.currencyName, "MONEDAS", "Moneda");
    mainPanel.setFieldEnabled (mainPanel.exchangeRateInfo, false);
    lib.util.Callback update = () -> {
      Object code = currency.getObject();
      Object date = mainPanel.getRow().getValue ("FECHA");
      // With a currency but no quote date there is no day to look up, so the rate and its date are
      // left as they are.
      if (code != null && date == null) return;
      // These are the results for no currency or for code 1: rate ONE and no date.
      Object value = Amounts.ONE, since = null;
      // The equals test matches only an Integer 1. For any other code the rows are sorted newest
      // first, so the first row is the latest rate on or before the quote date; with rates on the
      // 1st and the 20th, a quote dated the 15th gets the 1st's rate.
      if (code != null && ! Integer.valueOf (1).equals (code)) {
        try (PreparedStatement ps = getConnection().prepareStatement ("SELECT CAMBIO,FECHA FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC")) {
          ps.setObject (1, code);
          ps.setObject (2, date);
          try (java.sql.ResultSet rs = ps.executeQuery()) {
            // When no row is found, both the rate and its date are cleared. The validator below
            // then refuses the quote if a currency is set.
            value = rs.next() ? rs.getBigDecimal (1) : null;
            since = value == null ? null : rs.getObject (2);
          }
        }
        catch (SQLException ex) {
          throw sneakyThrow (ex);
        }
      }
      rate.setObject (value);
      mainPanel.exchangeRateInfo.setObject (since);
    };
    // The same update runs on currency, date and customer changes, so any one of them overwrites a
    // rate typed by hand.
    mainPanel.onChange (currency, update);
    mainPanel.onChange (mainPanel.getRow().getField ("FECHA"), update);
    // The customer typed brings its currency (its lookup), whose rate it then is.
    mainPanel.onChange (mainPanel.customer, update);
    // A quote saved without a rate (its currency came with its customer) takes the one of its date; with none, it is refused.
    mainPanel.addValidator (() -> {
      if (rate.getObject() == null) update.run();
      if (rate.getObject() == null && currency.getObject() != null) throw new ValidationException ("Cambio");
    });
  }


  final boolean repsEnabled() {

    return getContext().hasModule ("REPRESENTANTES");
  }


  final boolean commissionsEnabled() {

    return getContext().hasPermission ("VER_COMISIONES_REPRESENTANTES");
  }


  // Rethrows any exception unchanged without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    // T is erased at runtime, so the cast does nothing and the original exception propagates. The
    // RuntimeException return type is never produced; it only lets callers write throw
    // sneakyThrow(ex).
    throw (T) thrown;
  }
}
