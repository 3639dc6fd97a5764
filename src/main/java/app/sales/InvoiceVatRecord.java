/*
 * Registers one invoice in a VAT book from a flat list of values. execute reads a detail flag and
 * the list, and creates the VatRecord and AccountingParams helpers on first use. insertInvoice
 * then maps the values by position into a column map and adds payment data from the contact row.
 * When debug mode and the simplified flag allow it, it also adds an account breakdown built with
 * the series row, then saves through VatRecord.saveRecord. The saved number is kept in a
 * one-column row that nextRow hands out once, and close releases the prepared queries and drops
 * the session.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public class InvoiceVatRecord extends bd4.jdbc.Procedure {
  private PreparedStatement repAccountQuery;
  private PreparedStatement supportStatement;
  private PreparedStatement customerStatement;
  private PreparedStatement supplierStatement;
  private PreparedStatement creditorStatement;
  private VatRecord invoiceTable;
  private AccountingParams session;
  /**
   * Set after each save and cleared by nextRow, so each saved invoice is reported exactly once.
   */
  private boolean pending;

  /**
   * rowType is static, so it is built during class initialization, before this instance field
   * initializer runs, even though it is declared below.
   */
  private final SQLRow row = createRow(rowType);

  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("NUMERO", Types.INTEGER);
  }

  @Override
  public void execute(XArray args) throws SQLException {
    // Argument 0 is the detail flag used when parsing breakdown amounts. Argument 1 is the invoice
    // value list read by insertInvoice.
    assert args.size() == 2;
    boolean detailed = args.getBoolean(0);
    XArray values = args.getArray(1);

    initServices();
    insertInvoice(detailed, values);
  }

  private void initServices() throws SQLException {
    if (invoiceTable == null) {
      invoiceTable = new VatRecord();
      invoiceTable.attach(this);
    }
    if (session == null) {
      session = new AccountingParams(getConnection());
    }
  }

  /**
   * Reads values strictly by position, so the list must hold exactly 50 entries. These are 8
   * header values, then 30 for five blocks of IVABIM, IVAPOR, IVAIMP, RECBIM, RECPOR and RECIMP,
   * then BASEEX, PRONPAGO, GASTOSF, BASERET, PORRET and IMPRET. Last come the simplified, assets
   * and three rectification values, and OBSERV.
   */
  private void insertInvoice(boolean detailed, XArray values) throws SQLException {
    int index = 0;

    // --- Datos de cabecera ---
    String series = values.getString(index++);
    Integer number = values.getInteger(index++);
    XDate issueDate = values.getDate(index++);
    Integer year = yearOf(issueDate);
    XTime regTime = values.getTime(index++);

    String subjectType = values.getString(index++);
    Integer contactCode = values.getInteger(index++);
    XDate docDate = values.getDate(index++);
    XDate operationDate = operationDate(issueDate, docDate);

    // A number of zero or below is stored as null; for example, 0 or -5 both give NUMERO null. The
    // number finally reported is read back from lastNumber after saving.
    if (number != null && number.intValue() <= 0) {
      number = null;
    }

    XMap map = new XMap();
    map.put("ANYO", year);
    map.put("SERIE", series);
    map.put("NUMERO", number);
    map.put("CONTIP", subjectType);
    map.put("CONCOD", contactCode);
    map.put("FECHAREG", issueDate);
    map.put("HORAREG", regTime);
    map.put("FECHADOC", docDate);
    map.put("FECHAOPE", operationDate);
    map.put("CAMBIO", Amounts.ONE);
    map.put("DOCUMENTO", values.getString(index++));

    // --- Bases e IVA ---
    for (int i = 1; i <= 5; i++) {
      map.put("IVABIM" + i, values.getBigDecimal(index++));
      map.put("IVAPOR" + i, values.getBigDecimal(index++));
      map.put("IVAIMP" + i, values.getBigDecimal(index++));

      map.put("RECBIM" + i, values.getBigDecimal(index++));
      map.put("RECPOR" + i, values.getBigDecimal(index++));
      map.put("RECIMP" + i, values.getBigDecimal(index++));
    }

    map.put("BASEEX", values.getBigDecimal(index++));
    map.put("PRONPAGO", values.getBigDecimal(index++));
    map.put("GASTOSF", values.getBigDecimal(index++));
    map.put("SUPLIDOS", Amounts.ZERO);

    map.put("BASERET", values.getBigDecimal(index++));
    map.put("PORRET", values.getBigDecimal(index++));
    map.put("IMPRET", values.getBigDecimal(index++));

    // For P and A the series row carries ISP and TIPOPER. isReverseChargeRow reads them only when
    // subjectToRate is true, which needs a non-customer type, so the IVASREP row is never asked
    // for those columns.
    ResultSet partyRow = queryParty(subjectType, series);
    boolean subjectToRate = isSubjectToRate(subjectType);
    boolean reverseCharge = subjectToRate && isReverseChargeRow(partyRow);
    // This total is what a breakdown must add up to. It is BASEEX plus PRONPAGO plus each IVABIM,
    // plus each RECBIM and, unless isReverseChargeRow held, each RECIMP when subjectToRate is
    // true. For example, type P without reverse charge, with IVABIM1 100, RECBIM1 0, RECIMP1 5.20
    // and all other terms zero, gives 105.20.
    BigDecimal debug = map.getBigDecimal("BASEEX").add(map.getBigDecimal("PRONPAGO"));

    for (int i = 1; i <= 5; i++) {
      debug = debug.add(map.getBigDecimal("IVABIM" + i));
      if (subjectToRate) {
        debug = debug.add(map.getBigDecimal("RECBIM" + i));
        if (!reverseCharge)
          debug = debug.add(map.getBigDecimal("RECIMP" + i));
      }
    }

    Boolean simplified = values.getBoolean(index++);
    Boolean assets = values.getBoolean(index++);
    String rectifies = values.getString(index++);
    String rectifiesDate = values.getString(index++);
    String rectifiesSeries = values.getString(index++);

    map.put("OBSERV", values.getString(index++));

    // With 8 + 30 + 6 + 5 + 1 values consumed, index must equal 50 here.
    assert index == values.size();

    // --- Datos de la forma de pago ---
    ResultSet contactRow = queryContact(subjectType, contactCode);
    map.put("FORMAPAGO", contactRow.getObject("FORMAPAGO"));
    map.put("DFPAGO1", contactRow.getObject("DFPAGO1"));
    map.put("DFPAGO2", contactRow.getObject("DFPAGO2"));

    map.put("RECTIFD", rectifiesDate);
    map.put("RECTIFM", rectifiesSeries);

    // Only the supplier and creditor queries select RECC, so it is copied only for P and A, whose
    // book is IVASOP.
    if (vatTableFor(subjectType).equals("IVASOP"))
      map.put("RECC", contactRow.getObject("RECC"));

    // Extra arguments for saveRecord, in fixed order: simplified, assets, a constant false, and
    // the breakdown, which may be null.
    XArray args = new XArray();
    args.add(simplified);
    args.add(assets);
    args.add(Boolean.valueOf(false));
    args.add(buildBreakdown(simplified, rectifies, detailed, debug, subjectType, contactRow, partyRow));

    storeInvoice(map, args);
  }

  /**
   * Picks the book from CONTIP and saves. It then stores the number the book reports and marks it
   * pending for nextRow.
   */
  private void storeInvoice(XMap map, XArray array) throws SQLException {
    String vatTable = vatTableFor(map.getString("CONTIP"));

    invoiceTable.saveRecord(vatTable, map, array);
    row.set("NUMERO", invoiceTable.lastNumber());
    pending = true;
  }

  private Integer yearOf(XDate date) {
    return session.getDaysSinceOpeningTo(date);
  }

  private VatConfig fiscal() {
    return session.getIvaParams();
  }

  /**
   * FECHAOPE is the result of the VAT settings' computeDueDate applied to the issue date and the
   * document date.
   */
  private XDate operationDate(XDate issueDate, XDate operationDate) {
    return fiscal().computeDueDate(issueDate, operationDate);
  }

  /**
   * True only for types other than C, and only when the VAT settings' isRequiv is false.
   */
  private boolean isSubjectToRate(String contactType) {
    boolean isCustomer = "C".equals(contactType);
    boolean requiv = fiscal().isRequiv();

    return (!isCustomer && !requiv);

  }

  /**
   * Each series query reuses its prepared statement and returns the result set already on its
   * first row. A missing series throws SQLException, as does any type outside C, P and A.
   */
  private ResultSet queryParty(String type, String series) throws SQLException {
    switch (type) {
      case "C":
        return queryRepercutido(series);
      case "P":
      case "A":
        return querySoportado(series);
    }
    throw new SQLException("Tipo de sujeto pasivo '" + type + "'. Solo se admiten tipos: C, P, A");
  }

  private ResultSet queryRepercutido(String code) throws SQLException {
    String sql;

    if (repAccountQuery == null) {
      sql = "SELECT CONTRAP FROM IVASREP WHERE CODIGO=?";
      repAccountQuery = prepare(sql);
    }
    repAccountQuery.setObject(1, code);

    ResultSet rs = repAccountQuery.executeQuery();
    if (!rs.next())
      throw new SQLException("No se ha encontrado la serie de IVA repercutido: " + code);
    return rs;
  }

  private ResultSet querySoportado(String code) throws SQLException {
    String sql;

    if (supportStatement == null) {
      sql = "SELECT CONTRAP,ISP,TIPOPER FROM IVASSOP WHERE CODIGO=?";
      supportStatement = prepare(sql);
    }
    supportStatement.setObject(1, code);

    ResultSet rs = supportStatement.executeQuery();
    if (!rs.next())
      throw new SQLException("No se ha encontrado la serie de IVA soportado: " + code);
    return rs;
  }

  private boolean isReverseChargeRow(ResultSet row) throws SQLException {
    return row.getBoolean("ISP") || "I".equals(row.getString("TIPOPER"));
  }

  private String vatTableFor(String type) throws SQLException {
    switch (type) {
      case "C":
        return "IVAREP";
      case "P":
      case "A":
        return "IVASOP";
    }
    throw new SQLException("Tipo de sujeto pasivo '" + type + "'. Solo se admiten tipos: C, P, A");
  }

  /**
   * Each contact table has one lazily prepared statement. The result set comes back positioned on
   * the contact's row, and a missing contact throws SQLException naming the type and code.
   */
  private ResultSet queryContact(String contactType, Integer contactCode) throws SQLException {
    PreparedStatement statement;
    switch (contactType) {
      case "C":
        if (customerStatement == null)
          customerStatement = prepareContactQuery("CLIENTES");
        statement = customerStatement;
        break;

      case "P":
        if (supplierStatement == null)
          supplierStatement = prepareContactQuery("PROVEEDORES");
        statement = supplierStatement;
        break;

      case "A":
        if (creditorStatement == null)
          creditorStatement = prepareContactQuery("ACREEDORES");
        statement = creditorStatement;
        break;

      default:
        throw new SQLException("Tipo de sujeto pasivo '" + contactType
            + "'. Solo se admiten tipos: C, P, A");
    }

    statement.setObject(1, contactCode);

    ResultSet rs = statement.executeQuery();
    if (!rs.next())
      throw new SQLException("No existe el contacto '"
          + contactType + "' número: " + contactCode);
    return rs;
  }

  /**
   * Customer queries add CUVENTAS and CUABONOS; supplier and creditor queries add RECC and
   * CONTRAP. Any other table name raises AssertionError.
   */
  private PreparedStatement prepareContactQuery(String table) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT FORMAPAGO,DFPAGO1,DFPAGO2");
    if (table.equals("CLIENTES"))
      sql.append(",CUVENTAS,CUABONOS");
    else if (table.equals("PROVEEDORES") || table.equals("ACREEDORES"))
      sql.append(",RECC,CONTRAP");
    else
      throw new AssertionError();

    sql.append(" FROM " + table + " WHERE CODIGO=?");

    return getConnection().prepareStatement(sql.toString());
  }

  /**
   * Customers use CUABONOS for a negative total and CUVENTAS otherwise, so -50 picks CUABONOS and
   * 0 picks CUVENTAS; P and A use CONTRAP. A null contact account falls back to the series
   * CONTRAP, and if both are null it throws.
   */
  private String counterpartAccount(BigDecimal total, String subjectType, ResultSet contactRow,
      ResultSet partyRow) throws SQLException {
    String columnName;

    if ("C".equals(subjectType))
      columnName = total.signum() < 0 ? "CUABONOS" : "CUVENTAS";
    else if ("P".equals(subjectType) || "A".equals(subjectType))
      columnName = "CONTRAP";
    else
      throw new AssertionError();

    String account = contactRow.getString(columnName);
    if (account == null)
      account = partyRow.getString("CONTRAP");
    if (account == null)
      throw new SQLException("No se ha indicado la contrapartida.");
    return account;
  }

  // Formato del desglose: "cuenta[:nombre]:importe", entradas separadas por '/'
  private XArray buildBreakdown(boolean reverseCharge, String rectifies, boolean detailed, BigDecimal debug,
      String subjectType, ResultSet contactRow, ResultSet partyRow) throws SQLException {
    // Returns null unless debug mode is on and the first argument is true. At the call site, that
    // argument is the simplified flag.
    if (!AccountingParams.isDebugMode())
      return null;

    if (!reverseCharge)
      return null;

    // The rectifies text serves as the breakdown. When it is absent, the counterpart account takes
    // the whole total, and text with no ':' is likewise one account taking the whole total.
    if (rectifies == null)
      rectifies = counterpartAccount(debug, subjectType, contactRow, partyRow);

    if (rectifies.indexOf(':') == -1)
      return singleBreakdown(rectifies, debug);

    return parseBreakdown(rectifies, detailed, debug);
  }

  private XArray singleBreakdown(String account, BigDecimal debug) throws SQLException {
    account = normalizeAccount(account);

    XArray breakdown = new XArray(1);

    XArray component = new XArray(3);
    component.add(account);
    component.add(invoiceTable.accountName(account));
    component.add(debug);

    breakdown.add(component);
    return breakdown;
  }

  /**
   * Each '/'-separated entry must split on ':' into 2 or 3 tokens, and the amounts must use up the
   * total exactly. For example, "4300:Ventas:60/4310:40" against 100 leaves 0 and passes, while
   * against 90 it leaves -10 and throws. StringTokenizer drops empty tokens, so "4300::60" counts
   * as 2 tokens. "4300: :60" gives a blank name, which is replaced by the book's name for that
   * account.
   */
  private XArray parseBreakdown(String text, boolean detailed, BigDecimal debug) throws SQLException {
    StringTokenizer parts = new StringTokenizer(text, "/");

    XArray breakdown = new XArray();
    while (parts.hasMoreTokens()) {
      XArray component = new XArray(3);
      component.add(null);
      component.add(null);
      component.add(null);

      StringTokenizer fields = new StringTokenizer(nextTrimmed(parts), ":");

      int count = fields.countTokens();
      if (count != 2 && count != 3)
        throw new SQLException("Desglose mal formado.");

      // Cuenta
      String account = nextTrimmed(fields);
      account = normalizeAccount(account);
      component.set(0, account);

      // Nombre de la cuenta
      String name = count == 2 ? null : nextTrimmed(fields);

      // Importe
      BigDecimal amount = nextAmount(fields, detailed);
      assert !fields.hasMoreTokens();

      debug = debug.subtract(amount);
      if (name == null || name.isEmpty()) {
        name = invoiceTable.accountName(account);
      }

      component.set(1, name);
      component.set(2, amount);
      breakdown.add(component);
    }

    if (debug.signum() != 0)
      throw new SQLException("Desglose total incorrecto.\nResto: " + TextUtil.format(debug));
    return breakdown;
  }

  private String nextTrimmed(StringTokenizer tokenizer) {
    return tokenizer.nextToken().trim();
  }

  /**
   * How the text is parsed depends on the detailed flag passed through from execute.
   */
  private BigDecimal nextAmount(StringTokenizer tokenizer, boolean detailed) {
    return TextUtil.parseDecimal(nextTrimmed(tokenizer), detailed);
  }

  /**
   * Formats the account for the session's movement level through AccountBinder.
   */
  private String normalizeAccount(String account) throws SQLException {
    return AccountBinder.format(session.getMovementLevel(), account);
  }

  /**
   * Returns the saved-number row once after each save, then null until the next save.
   */
  @Override
  public SQLRow nextRow() {
    boolean p = pending;
    pending = false;
    return p ? row : null;
  }

  /**
   * The statements are nulled so they are prepared again, and the session is dropped so
   * initServices builds a new one. invoiceTable is closed but stays referenced.
   */
  @Override
  public void close() {
    closeQuietly(repAccountQuery);
    repAccountQuery = null;
    closeQuietly(supportStatement);
    supportStatement = null;
    closeQuietly(customerStatement);
    customerStatement = null;
    closeQuietly(supplierStatement);
    supplierStatement = null;
    closeQuietly(creditorStatement);
    creditorStatement = null;
    closeQuietly(invoiceTable);
    session = null;
  }
}
