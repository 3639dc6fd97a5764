/*
 * Records one invoice in the issued (IVAREP) or received (IVASOP) VAT register and keeps the rows
 * that depend on it in step: detail lines, a journal entry with its lines, payment schedules and
 * links to rectified invoices. insert, update and delete each first reset the per-record state and
 * reload the parameters, the series flags and the client or supplier. They then validate the
 * record before writing, so invoiceType, operationType and the other series fields are loaded
 * before most helpers read them. The table chosen by prepareRecord decides, through isIssuedVat,
 * which tables, accounts and rules apply. Statements and helper objects are created on first use,
 * reused across calls and released in close().
 */
package app.sales;

import bd4.jdbc.RowData;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lib.util.Errors;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Works on one register row at a time: update compares getRow() against getBufferRow() to find
 * changed columns, and delete works from getBufferRow() alone.
 */
public class VatRecord extends AbstractLineEditor {

  /**
   * Each statement is prepared on first use and kept until close(). Those whose SQL depends on
   * isIssuedVat() keep the table that was chosen at that first use.
   */
  private PreparedStatement rectifyStmt;
  private PreparedStatement seriesStmt;
  private PreparedStatement nextNumberStmt;
  private PreparedStatement prevNumberStmt;
  private PreparedStatement deleteDetailStmt;
  private PreparedStatement insertDetailStmt;
  private PreparedStatement duaStmt;
  private PreparedStatement forwarderStmt;
  private PreparedStatement contactStmt;
  private PreparedStatement supplierStmt;
  private PreparedStatement creditorStmt;
  private PreparedStatement updateJournalStmt;
  private PreparedStatement duaDetailStmt;
  private PreparedStatement sameInvoiceStmt;
  private PreparedStatement sentCheckStmt;
  private PreparedStatement salesInvoiceStmt;

  private PreparedStatement ticketStmt;
  private PreparedStatement accountNameStmt;
  /**
   * Cached result of hasTable("VENFACTURAS"), worked out once by checkNotSalesInvoice.
   */
  private Boolean hasSalesInvoice;

  private SQLQuery clientQuery;

  /**
   * Helper editors, each created lazily and attached to this editor so they share its connection
   * context, then closed in close().
   */
  private FiscalYearResolver fiscalYear;
  private JournalEntry journal;
  private JournalLine ledgerLines;
  private InvoiceCalculator supplierBook;
  private ContactVatBook contactBook;
  private DocumentStore relatedRecords;

  /**
   * Command list reused for every helper execute call; it is cleared before each command is built.
   */
  private XArray batch = new XArray();

  /**
   * Series flags filled by loadSeries and set back to null by resetState, so no value carries over
   * from one record to the next. isTribSifex is filled only for issued series; isDua and
   * hasDocAuto only for received ones.
   */
  private Boolean isSpecialTax;
  private Boolean isDua;
  private Boolean hasDocAuto;
  private Boolean isTribSifex;
  private Boolean isExempt;
  /**
   * Taken from the RECC column of the supplier or creditor by loadRegime; always false for issued
   * invoices.
   */
  private boolean cashBasis;
  /**
   * RETCUENTA of the supplier or creditor. getRetentionAccount prefers it to retainPurchaseAccount
   * when it is not null.
   */
  private String retentionAccount;

  private String invoiceType;
  private String operationType;
  /**
   * Filled by loadDua only for a received invoice that points at a DUA record, otherwise null.
   * Both VAT values start as the DUAIMP1..5 total, and for a deferred import series that total
   * moves to duaImportVatReverse, so at most one of the two is nonzero.
   */
  private BigDecimal tariffAmount;
  private BigDecimal duaImportVat;
  private BigDecimal duaImportVatReverse;
  /**
   * Default accounts read from PARIVA by loadParams. For sales, a non-null account on the client
   * record overrides them.
   */
  private String paymentSalesAccount;
  private String paymentPurchaseAccount;
  private String expenseSalesAccount;
  private String expensePurchaseAccount;
  private String retainSalesAccount;
  private String retainPurchaseAccount;
  private String vatSalesAccount;
  private String vatImportAccount;
  private String duaDateAccount;
  private String intraSalesAccount;
  private String intraPurchaseAccount;

  /**
   * Accounts for reverse-charge posting. postJournal always posts them in pairs: a debit on the
   * purchase account and a credit on the sales account for the same amount.
   */
  private String ispSalesNational;
  private String ispSalesImport;
  private String ispSalesIntra;
  private String ispPurchaseNational;
  private String ispPurchaseImport;
  private String ispPurchaseIntra;

  private String vatSalesSpecial;
  private String vatPurchaseSpecial;

  /**
   * Journal numbers written to DIARIO in the journal header, one for sales and one for purchases.
   */
  private Integer diarySales;
  private Integer diaryPurchases;

  /**
   * Concept codes for every journal line: the NEG variant is used when the invoice total with
   * quotas is below zero, the POS variant otherwise.
   */
  private Integer countSalesPos;
  private Integer countSalesNeg;
  private Integer countPurchasePos;
  private Integer countPurchaseNeg;
  private boolean isEquivalence;
  /**
   * When true, an out-of-order registration date on an issued invoice is thrown; when false it is
   * only stored in ERRORFECHA.
   */
  private boolean errorNumberSales;
  /**
   * For received invoices, decides whether a date-order error is stored in ERRORFECHA; when false
   * the error is dropped.
   */
  private boolean duplicateNumberSales;
  /**
   * When true, a possible duplicate must also share FECHADOC and a document number that matches by
   * suffix; when false, an equal base sum is enough.
   */
  private boolean duplicatePurchase;
  /**
   * Tax submission regime returned by VatConfig.findTaxConfig; null means no submission checks
   * apply.
   */
  private Integer vatRegime;
  /**
   * Records dated on or before this date cannot be inserted, changed or deleted.
   */
  private XDate lockDate;
  /**
   * Date column used for received-invoice journal entries; issued invoices always use FECHAOPE.
   */
  private String opDateField;

  /**
   * Five accounts per kind, read by loadVatTypes; index i belongs to rate slot i+1, the same slot
   * as columns IVABIM(i+1) and RECBIM(i+1).
   */
  private String[] ivaBaseSales;
  private String[] ivaBasePurchase;
  private String[] recBaseSales;
  private String[] recBasePurchase;
  private String[] deferredSales;
  private String[] deferredPurchase;



  //----------------------------------------------------------------------

  @Override
  public void execute(XArray xs) throws SQLException {

    // Only a four-element command of the form INSERT, table name, record map, option list takes
    // the direct save path; any other shape goes to the parent unchanged.
    if (xs.size() == 4 &&
        "INSERT".equals(xs.get(0)) &&
        ("IVAREP".equals(xs.get(1)) ||
         "IVASOP".equals(xs.get(1))) &&
        xs.get(2) instanceof XMap &&
        xs.get(3) instanceof XArray)
      saveRecord((String) xs.get(1), (XMap) xs.get(2), (XArray) xs.get(3));
    else
      super.execute(xs);
  }

  /**
   * Binds the editor to one of the two register tables, keyed by ANYO, SERIE and NUMERO.
   */
  public void prepareRecord(String tn) throws SQLException {
    assert tn.equals("IVAREP") || tn.equals("IVASOP");
    setTable(tn, "ANYO,SERIE,NUMERO", true);
  }

  /**
   * Adds ASIENTO, DOCUMENTO, ERRORFECHA and DUPLICADO to the parent's row type. Columns with these
   * names are written by updateJournalRef, validateDates and flagDuplicate.
   */
  @Override
  protected void defineRowType(SQLRowType rt) {
    super.defineRowType(rt);
    rt.add("ASIENTO", java.sql.Types.INTEGER);
    rt.add("DOCUMENTO", java.sql.Types.CHAR);
    rt.add("ERRORFECHA", java.sql.Types.CHAR);
    rt.add("DUPLICADO", java.sql.Types.CHAR);
  }

  /**
   * The XArray passed in becomes the option list that insert() unpacks: three Booleans, then
   * optional detail lines and an optional payment schedule.
   */
  public void saveRecord(String tn, XMap record, XArray lines) throws SQLException {

    prepareRecord(tn);
    getRow().set(record);
    setOptions((Object) lines);
    insert();

    // Runs after insert() so the new record's number is known and can be written as the owner of
    // each link.
    if (isIssuedVat() && record.getString("RECTIFD") != null)
      linkRectifiedInvoices(record.getString("RECTIFD"));

    // commit is reached only when every step above has succeeded; any exception skips it.
    commit();
  }

  /**
   * RECTIFD holds comma-separated references shaped year-series.number. For example "12-A.7,
   * 12-A.9" stores two rows, (12, A, 7) and (12, A, 9), each linked to this record.
   */
  private void linkRectifiedInvoices(String rectifd) throws SQLException {

    if (rectifyStmt == null)
      rectifyStmt = prepareInsert(
        "IVAREPR", new String[] {
          "ANYO", "SERIE", "NUMERO", "RANYO", "RSERIE", "RNUMERO"
        });

    // The owner key fills parameters 1 to 3 once; each reference only rebinds parameters 4 to 6
    // before executing.
    int i = 1;
    rectifyStmt.setObject(i++, getRow().getInteger("ANYO"));
    rectifyStmt.setObject(i++, getRow().getString("SERIE"));
    rectifyStmt.setObject(i++, getRow().getInteger("NUMERO"));

    StringTokenizer st = new StringTokenizer(rectifd, ",");
    while (st.hasMoreTokens()) {

      String doc = st.nextToken().trim();

      // Splitting on both '-' and '.' must give exactly three tokens, so a series that itself
      // contains either character makes the reference count as malformed. A year or number that is
      // not numeric throws NumberFormatException.
      StringTokenizer st2 = new StringTokenizer(doc, ".-");
      if (st2.countTokens() != 3)
        throw buildError("Documento mal formado: " + doc);

      Integer y = Integer.valueOf(st2.nextToken());
      String  s = st2.nextToken();
      Integer n = Integer.valueOf(st2.nextToken());

      if (st2.hasMoreTokens())
        throw new AssertionError();

      int j = i;
      rectifyStmt.setObject(j++, y);
      rectifyStmt.setObject(j++, s);
      rectifyStmt.setObject(j++, n);
      rectifyStmt.executeUpdate();
    }
  }

  @Override
  public void insert() throws SQLException {

    // The option list is positional: journal flag, payment flag, duplicate-check flag, then
    // optional detail lines and payment schedule. A missing or non-Boolean flag fails with a cast
    // or iterator exception.
    XArray op = (XArray) getOption();
    Iterator i = op.iterator();
    boolean doJournal  = (Boolean) i.next();
    boolean doTransfer = (Boolean) i.next();
    boolean doRelData  = (Boolean) i.next();
    XArray lines       = i.hasNext() ? (XArray) i.next() : null;
    XArray cobros      = i.hasNext() ? (XArray) i.next() : null;
    assert !i.hasNext();

    SQLRow r = getRow();

    // Passing true zeroes the DUA fields of a received invoice before validation recomputes them.
    resetState(r, true);
    validateRecord(doRelData);
    checkDate(r);

    // Fills TRIBPDTENV only when the row has no value of its own; see isSentToTax for the rule.
    setDefault("TRIBPDTENV", isSentToTax());

    if (invoiceType.equals("X"))
      throw buildError("Las facturas rectificadas ya no están soportadas.");

    // Calcular documento tras grabar
    boolean calcDoc = prepareDocument();

    super.insert();

    // Runs after super.insert, so the new record is among the rows the series queries can see.
    if (isIssuedVat())
      checkLastInSeries(r, "insertar");

    // The real reference needs NUMERO, which is only known once the row is stored, so the
    // placeholder set above is replaced here.
    if (calcDoc)
      buildDocumentRef();

    if (lines != null)
      insertDetails(lines);

    if (doJournal)
      postJournal(lines);

    if (doTransfer)
      postPayments(cobros);

    // ASIENTO and DOCUMENTO change after the row is stored, so they are written back with a
    // separate UPDATE.
    if (doJournal || calcDoc)
      updateJournalRef();
  }

  /**
   * Issued invoices are pending submission when a regime exists and the series is not marked
   * TRIBSIFEX; received ones only under an SII regime.
   */
  private boolean isSentToTax() {
    if (isIssuedVat())
      return vatRegime != null && !isTribSifex.booleanValue();
    else
      return VatConfig.isSiiCode(vatRegime);
  }

  /**
   * Writes the journal number and document reference of the current row back to its stored record,
   * matched by the full key.
   */
  private void updateJournalRef() throws SQLException {

    if (updateJournalStmt == null)
      updateJournalStmt = prepare(
        "UPDATE " + getTableName() +
        " SET ASIENTO=?,DOCUMENTO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");

    SQLRow r = getRow();
    int i = 1;
    updateJournalStmt.setObject(i++, r.get("ASIENTO"));
    updateJournalStmt.setObject(i++, r.get("DOCUMENTO"));
    updateJournalStmt.setObject(i++, r.get("ANYO"));
    updateJournalStmt.setObject(i++, r.get("SERIE"));
    updateJournalStmt.setObject(i++, r.get("NUMERO"));

    // No row updated means the key no longer matches a stored record, which is raised as an
    // SQLException with no message.
    if (updateJournalStmt.executeUpdate() == 0)
      throw new SQLException();
  }

  @Override
  public void update() throws SQLException {

    // Unlike insert, update accepts no payment schedule, so postPayments(null) falls back to
    // DFPAGO1 and DFPAGO2.
    XArray op = (XArray) getOption();
    Iterator i = op.iterator();
    boolean doJournal  = (Boolean) i.next();
    boolean doTransfer = (Boolean) i.next();
    boolean doRelData  = (Boolean) i.next();
    XArray lines       = i.hasNext() ? (XArray) i.next() : null;
    assert !i.hasNext();

    SQLRow r = getRow();
    SQLRow r0 = getBufferRow();

    // Passing false keeps the DUA fields the caller sent.
    resetState(r, false);
    validateRecord(doRelData);
    // Both the stored and the new date are checked, so a record cannot be moved into or out of the
    // locked period.
    checkDate(r0);
    checkDate(r);
    checkNotFinalizedModify();

    // Comprobar que la factura se puede modificar
    HashSet ds = null;
    // When only the columns exempted in changedColumns differ, the last-in-series and already-sent
    // checks are skipped.
    if (!(ds = changedColumns()).isEmpty()) {

      if (hasVatChange(ds))
        checkLastInSeries(r, "modificar");

      checkNotSent(r);
    }

    // Detail lines are always replaced as a whole: every line of the key is deleted, then the
    // given list is inserted again.
    deleteDetails();
    if (lines != null)
      insertDetails(lines);

    if (doJournal) {
      // The old entry is removed and a new one posted before super.update, so the ASIENTO that
      // postJournal sets is stored by the update.
      if (!r0.isNull("ASIENTO"))
        deleteJournal(r0.getInteger("ASIENTO"));
      postJournal(lines);
    }

    super.update();

    // Payment documents are rebuilt from the stored key and the new totals.
    if (doTransfer) {
      deleteTransfer();
      postPayments(null);
    }
  }

  /**
   * Removes from the set of changed columns the ones that may still be edited on a sent invoice or
   * one that is not last in its series.
   */
  private HashSet changedColumns() {

    SQLRow r = getRow();
    SQLRow r0 = getBufferRow();

    HashSet ds = r.getDifferentColumns(r0);

    ds.remove("FORMAPAGO");
    ds.remove("DFPAGO1");
    ds.remove("DFPAGO2");
    ds.remove("FECHAOPE");
    ds.remove("TICKETINI");
    ds.remove("TICKETFIN");
    ds.remove("SUPLIDOS");
    ds.remove("DUANUMERO");
    ds.remove("DUAFECHA");
    ds.remove("TRIBPDTENV");
    ds.remove("OBSERV");

    return ds;
  }

  /**
   * Only issued invoices count, and only changes outside the IVAIMP columns. For example {IVAIMP1}
   * gives false, {IVABIM1} gives true.
   */
  private boolean hasVatChange(HashSet ds) {

    if (!isIssuedVat())
      return false;

    for (Iterator i = ds.iterator(); i.hasNext();)
      if (!((String) i.next()).startsWith("IVAIMP"))
        return true;

    return false;
  }

  /**
   * Throws if the record already appears in the table of records sent to the tax agency for the
   * active regime.
   */
  private void checkNotSent(SQLRow r) throws SQLException {

    if (vatRegime == null)
      return;

    // Soportado SII pendiente de envío
    if (VatConfig.isSiiCode(vatRegime) && !isIssuedVat() && r.getBoolean("TRIBPDTENV"))
      return;

    if (sentCheckStmt == null) {

      String tn;

      // VeriFactu only tracks issued invoices and TicketBAI only issued ones or SII received ones;
      // in the other cases there is no table to check and the method returns without preparing a
      // statement.
      if (VatConfig.isVeriFactuCode(vatRegime)) {
        if (!isIssuedVat())
          return;
        else
          tn = "VRFTFAC";
      }
      else if (VatConfig.isTicketBaiCode(vatRegime)) {
        if (isIssuedVat())
          tn = "TBAIFAC";
        else if (VatConfig.isSiiCode(vatRegime))
          tn = "SIIIVASOP";
        else
          return;
      }
      else {
        assert VatConfig.isSiiCode(vatRegime);
        tn = isIssuedVat() ? "SIIIVAREP" : "SIIIVASOP";
      }

      sentCheckStmt = prepare(
        "SELECT ANYO FROM " + tn +
        " ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
      sentCheckStmt.setFetchSize(1);
    }

    Integer y = r.getInteger("ANYO");
    String  s = r.getString("SERIE");
    Integer n = r.getInteger("NUMERO");

    int i = 1;
    sentCheckStmt.setObject(i++, y);
    sentCheckStmt.setObject(i++, s);
    sentCheckStmt.setObject(i++, n);

    ResultSet rs = sentCheckStmt.executeQuery();
    // Any matching row means the invoice was already sent.
    if (rs.next())
      throw
        new SQLException("La factura " + y + "-" + s + "." + n +
                         " ya se ha enviado a la Agencia Tributaria.\n" +
                         "No se puede modificar ni borrar.");
  }

  @Override
  public void delete() throws SQLException {

    SQLRow r0 = getBufferRow();

    // Checked on the stored row before resetState, because the record being deleted must be the
    // last in its series.
    if (isIssuedVat())
      checkLastInSeries(r0, "borrar");

    resetState(r0, false);
    loadSeries(r0);
    checkNotSent(r0);
    checkDate(r0);
    checkNotFinalizedDelete();

    // Payment documents are removed first, using the stored key.
    deleteTransfer();

    // Related documents are looked up while the record still exists and deleted at the end, after
    // the record, details and journal are gone.
    List rs = loadRelated(r0);

    super.delete();
    deleteDetails();

    if (!r0.isNull("ASIENTO"))
      deleteJournal(r0.getInteger("ASIENTO"));

    relatedRecords.deleteAll(rs);
  }

  /**
   * Finds the documents stored against this table and key in the related-document store.
   */
  private List loadRelated(SQLRow r) throws SQLException {

    if (relatedRecords == null) {
      relatedRecords = new DocumentStore();
      relatedRecords.attach(this);
    }

    return relatedRecords.find(
      getTableName(), getKeyString(),
      new Object[] {
        r.get("ANYO"), r.get("SERIE"), r.get("NUMERO")
      });
  }

  //----------------------------------------------------------------------

  private void resetState(SQLRow r, boolean recalcDua) throws SQLException {

    // Clears everything loadSeries and loadDua fill, so a record without a DUA never sees the
    // previous record's amounts.
    isExempt = null;
    isTribSifex = null;
    hasDocAuto = null;
    isDua = null;
    isSpecialTax = null;
    operationType = null;
    invoiceType = null;
    duaImportVatReverse = null;
    duaImportVat = null;
    tariffAmount = null;

    loadParams();
    loadRegime(r);

    // Only for a new received invoice: the DUA totals and all five base, percent and quota slots
    // start from zero.
    if (recalcDua && !isIssuedVat()) {
      setValue("TRDUDAT", false);
      setValue("DUAARANCEL", Amounts.ZERO);
      setValue("DUABASEEX", Amounts.ZERO);

      for (int i = 1; i <= 5; i++) {
        setValue("DUABIM"+i, Amounts.ZERO);
        setValue("DUAPOR"+i, Amounts.ZERO);
        setValue("DUAIMP"+i, Amounts.ZERO);
      }
    }
  }

  // Cargar cuentas y números de agrupamiento de "PARIVA"
  private void loadParams() throws SQLException {

    // Runs the query only once per editor, while countPurchaseNeg is still null; a null CONNEGS
    // value therefore makes it run again on the next call.
    if (countPurchaseNeg != null)
      return;

    try (PreparedStatement st = prepare(
      "SELECT DPPAGOR,DPPAGOS,GASFINR,GASFINS," +
      "RETFISR,RETFISS,IVARECC,IVAIMPORT,TRDUDAT,INTRAREP,INTRASOP," +
      "ISPRNACION,ISPRIMPORT,ISPRINTRA,IVAREPSPL,ISPSNACION,ISPSIMPORT,ISPSINTRA," +
      "IVASOPSPL,DIARIOR,DIARIOS,CONPOSR,CONNEGR,CONPOSS,CONNEGS," +
      "REQUIV,ERRNUMR,AVINUMS,AVIDUPS,FECHABLOQ,FECHAOPE FROM PARIVA WHERE CODIGO=1")) {

      ResultSet rs = st.executeQuery();
      rs.next();

      paymentSalesAccount      = rs.getString("DPPAGOR");
      paymentPurchaseAccount   = rs.getString("DPPAGOS");
      expenseSalesAccount      = rs.getString("GASFINR");
      expensePurchaseAccount   = rs.getString("GASFINS");
      retainSalesAccount       = rs.getString("RETFISR");
      retainPurchaseAccount    = rs.getString("RETFISS");
      vatSalesAccount          = rs.getString("IVARECC");
      vatImportAccount         = rs.getString("IVAIMPORT");
      duaDateAccount           = rs.getString("TRDUDAT");
      intraSalesAccount        = rs.getString("INTRAREP");
      intraPurchaseAccount     = rs.getString("INTRASOP");
      ispSalesNational         = rs.getString("ISPRNACION");
      ispSalesImport           = rs.getString("ISPRIMPORT");
      ispSalesIntra            = rs.getString("ISPRINTRA");
      ispPurchaseNational      = rs.getString("ISPSNACION");
      ispPurchaseImport        = rs.getString("ISPSIMPORT");
      ispPurchaseIntra         = rs.getString("ISPSINTRA");
      vatSalesSpecial          = rs.getString("IVAREPSPL");
      vatPurchaseSpecial       = rs.getString("IVASOPSPL");
      diarySales               = (Integer) rs.getObject("DIARIOR");
      diaryPurchases           = (Integer) rs.getObject("DIARIOS");
      countSalesPos            = (Integer) rs.getObject("CONPOSR");
      countSalesNeg            = (Integer) rs.getObject("CONNEGR");
      countPurchasePos         = (Integer) rs.getObject("CONPOSS");
      countPurchaseNeg         = (Integer) rs.getObject("CONNEGS");
      isEquivalence            = rs.getBoolean("REQUIV");
      errorNumberSales         = rs.getBoolean("ERRNUMR");
      duplicateNumberSales     = rs.getBoolean("AVINUMS");
      duplicatePurchase        = rs.getBoolean("AVIDUPS");
      lockDate                 = (XDate) rs.getObject("FECHABLOQ");
      // A true FECHAOPE flag in PARIVA makes received-invoice entries dated by operation date
      // instead of registration date.
      opDateField              = rs.getBoolean("FECHAOPE") ? "FECHAOPE" : "FECHAREG";

      // The tax regime is resolved here, so it is refreshed only when the parameters are loaded.
      vatRegime = VatConfig.findTaxConfig(this);
    }
  }

  // Cargar datos por tipo de IVA
  private void loadVatTypes() throws SQLException {

    // The journal helper is created here even when the rate accounts were already read, because
    // postJournal uses it after this call.
    if (journal == null) {
      journal = new JournalEntry();
      journal.attach(this);
    }

    // The accounts are read only once per editor.
    if (ivaBaseSales != null)
      return;

    try (PreparedStatement st = prepare(
      "SELECT CIVAR,CIVAS,CRECR,CRECS,CIVARD,CIVASD " +
      "FROM IVATIPOS ORDER BY CODIGO INDEX CODIGO>1")) {

      ResultSet rs = st.executeQuery();

      ivaBaseSales     = new String[5];
      ivaBasePurchase  = new String[5];
      recBaseSales     = new String[5];
      recBasePurchase  = new String[5];
      deferredSales    = new String[5];
      deferredPurchase = new String[5];

      // Reads the first five rate rows with CODIGO above 1, in code order, one per rate slot.
      for (int i = 0; i < 5; i++) {
        int k = 1;

        rs.next();

        ivaBaseSales[i]     = rs.getString(k++);
        ivaBasePurchase[i]  = rs.getString(k++);
        recBaseSales[i]     = rs.getString(k++);
        recBasePurchase[i]  = rs.getString(k++);
        deferredSales[i]    = rs.getString(k++);
        deferredPurchase[i] = rs.getString(k++);
      }
    }
  }

  // Cargar datos de la serie de IVA
  private void loadSeries(SQLRow r) throws SQLException {

    // Received-invoice series live in IVASSOP, issued ones in IVASREP; the issued table adds
    // TRIBSIFEX and the received one DUA and DOCAUTO.
    String tn = isIssuedVat() ? "IVASREP" : "IVASSOP";

    if (seriesStmt == null) {

      StringBuilder sb = new StringBuilder();
      sb.append("SELECT EXCLUSIVE EXENTO,TIPOFAC,TIPOREG,TIPOPER,ISP");

      if (isIssuedVat())
        sb.append(",TRIBSIFEX");
      else
        sb.append(",DUA,DOCAUTO");

      sb.append(" FROM ").append(tn).append(" WHERE CODIGO=?");
      seriesStmt = prepare(sb.toString());
    }

    String s0 = r.getString("SERIE");
    seriesStmt.setObject(1, s0);
    ResultSet rs = seriesStmt.executeQuery();

    // An unknown series stops validation at once.
    if (!rs.next())
      throw
        new SQLException("No existe la serie '"+s0 +
                         "' de IVA "+
                         (isIssuedVat() ? "repercutido." : "soportado."));

    if (isIssuedVat())
      isTribSifex = rs.getBoolean("TRIBSIFEX");
    else {
      isDua = rs.getBoolean("DUA");
      hasDocAuto = rs.getBoolean("DOCAUTO");
    }

    isSpecialTax  = rs.getBoolean("ISP");
    isExempt     = rs.getBoolean("EXENTO");
    invoiceType    = rs.getString("TIPOFAC");
    operationType    = rs.getString("TIPOPER");
    String tipoReg = rs.getString("TIPOREG");

    // Deferred series rules. For issued invoices the error is raised only when TIPOREG is not V
    // and TIPOPER is not N at the same time. For received invoices TIPOREG must be C or B, and
    // TIPOPER must be N, or X with the DUA flag.
    if (invoiceType.equals("D")) {
      if (isIssuedVat() && (!tipoReg.equals("V") && !operationType.equals("N")))
        throw new SQLException(
          "La serie '"+s0+"' diferida debe ser de tipo venta nacional.");
      else if (!isIssuedVat() &&
               ((!tipoReg.equals("C") && !tipoReg.equals("B")) ||
                (!operationType.equals("N") && (!operationType.equals("X") || !isDua)))) {
        throw new SQLException(
          "Los serie '"+s0+"' diferida sólo puede ser " +
          "para facturas recibidas nacionales o de importación con DUA.");
      }
    }

    // Under cash-basis accounting the series must be non-deferred, not of register type I,
    // national (N) and without reverse charge.
    if (cashBasis) {
      if (invoiceType.equals("D"))
        throw new SQLException(
          "El régimen especial del criterio de caja " +
          "no admite IVA diferido (serie '"+s0+"').");
      else if (tipoReg.equals("I"))
        throw new SQLException(
          "El régimen especial del criterio de caja " +
          "no admite op. intracomunitarias (serie '"+s0+"').");
      else if (!operationType.equals("N"))
        throw new SQLException(
          "El régimen especial del criterio de caja " +
          "sólo admite op. nacionales (serie '"+s0+"').");
      else if (isSpecialTax)
        throw new SQLException(
          "El régimen especial del criterio de caja " +
          "no admite inversiones del sujeto pasivo (serie '"+s0+"').");
    }
  }

  //----------------------------------------------------------------------

  private JournalLine getLedger() {
    // The journal-line helper is created on first use and shared by every line posted.
    if (ledgerLines == null) {
      ledgerLines = new JournalLine();
      ledgerLines.attach(this);
    }
    return ledgerLines;
  }

  /**
   * Resolves the imputation text for an account through the journal-line helper.
   */
  public String getAccount(String id) throws SQLException {
    return getLedger().getImputation(id);
  }

  /** The number that the record inserted last got. */
  public Integer lastNumber() {
    return getRow().getInteger("NUMERO");
  }

  /** The name of an account of the chart (CUENTAS), or null when there is none. */
  public String accountName(String account) throws SQLException {
    if (accountNameStmt == null)
      accountNameStmt = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
    accountNameStmt.setObject(1, account);
    try (ResultSet rs = accountNameStmt.executeQuery()) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private void addLine(int number, String imput0,
                       Integer concep, String documen,
                       String contra, boolean debe,
                       BigDecimal valor, String obs) throws SQLException {

    // The imputation text is looked up from the account, then passed on with the line.
    String imput = getAccount(imput0);

    addLineWithText(
      number, imput0, concep, documen,
      contra, debe, valor, imput, obs);
  }

  private void addLineWithText(int number, String imput0,
                               Integer concep, String documen,
                               String contra, boolean debe,
                               BigDecimal valor, String cuenta,
                               String obs) throws SQLException {

    JournalLine t = getLedger();
    // The table is defined again before every line because the helper is reused for each one.
    t.defineTable();

    SQLRow r = getRow();
    SQLRow r2 = t.getRow();

    // Copies ASIENTO from the record row, which postJournal sets from the saved header before any
    // line is added.
    r2.set("ASIENTO", r);
    r2.set("LINEA", number);
    // Issued invoice lines are always dated by FECHAOPE; received ones use the column chosen by
    // loadParams.
    r2.set("FECHA", r, isIssuedVat() ? "FECHAOPE" : opDateField);
    r2.set("CUENTA", imput0);
    r2.set("CONCEP", concep);
    r2.set("DOCUM", documen);
    r2.set("CONTRAP", contra);
    r2.set("ESDEBE", debe);
    r2.set("VALOR", valor);
    r2.set("IMPUTACION", cuenta);
    r2.set("OBSERV", obs);

    t.save();
  }

  /**
   * Converts a column to the base currency with the CAMBIO rate. At rate 1 the value is returned
   * unchanged; otherwise, for example, 10.25 at rate 1.5 gives 15.375, rounded half-up to 15.38.
   */
  private BigDecimal amountInBase(String colName) {
    SQLRow r = getRow();
    BigDecimal eur = r.getBigDecimal("CAMBIO");

    if (eur.compareTo(Amounts.ONE) == 0)
      return r.getBigDecimal(colName);

    return r.getBigDecimal(colName)
      .multiply(eur).setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * At rate 1 the stored quota is used as is; otherwise the quota is recomputed from the converted
   * base. For example base 100 at rate 2 gives 200, and at 21 percent 200 × 21 / 100 = 42.00.
   */
  private BigDecimal convertedAmount(String colBase, String colPerc, String colValor) {

    SQLRow r = getRow();
    BigDecimal eur = r.getBigDecimal("CAMBIO");

    if (eur.compareTo(Amounts.ONE) == 0)
      return r.getBigDecimal(colValor);

    return amountInBase(colBase)
      .multiply(r.getBigDecimal(colPerc))
      .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
  }

  /**
   * Builds "SERIE.NUMERO", plus a space and DOCUMENTO when present, cut to 20 characters. For
   * example "A.15" and "INV-000000012345" give 21 characters, so the last one is dropped.
   */
  private String documentLabel() {
    SQLRow r = getRow();
    StringBuilder sb = new StringBuilder(9);
    sb.append(r.get("SERIE")).append('.').append(r.get("NUMERO"));

    String s = r.getString("DOCUMENTO");
    if (s != null)
      sb.append(' ').append(s);

    return sb.length() > 20 ? sb.substring(0, 20) : sb.toString();
  }

  //----------------------------------------------------------------------

  private void deleteDetails() throws SQLException {

    // Deletes every detail line of the key held in the current row.
    if (deleteDetailStmt == null) {

      String tn = isIssuedVat() ? "IVADREP" : "IVADSOP";
      deleteDetailStmt = prepare("DELETE FROM " + tn +
                                 " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    SQLRow r = getRow();
    int i = 1;
    deleteDetailStmt.setObject(i++, r.get("ANYO"));
    deleteDetailStmt.setObject(i++, r.get("SERIE"));
    deleteDetailStmt.setObject(i++, r.get("NUMERO"));

    deleteDetailStmt.executeUpdate();
  }

  public void insertDetails(XArray xs) throws SQLException {

    if (insertDetailStmt == null) {

      String tn = isIssuedVat() ? "IVADREP" : "IVADSOP";

      insertDetailStmt = prepare(
        "INSERT INTO " + tn +
        " (ANYO,SERIE,NUMERO,CODIGO,CUENTA,IMPUTACION,IMPORTE) " +
        "VALUES (?,?,?,?,?,?,?)");
    }

    SQLRow r = getRow();
    // The key fills parameters 1 to 3 once; each line only rebinds parameters 4 to 7.
    int i = 1;
    insertDetailStmt.setObject(i++, r.get("ANYO"));
    insertDetailStmt.setObject(i++, r.get("SERIE"));
    insertDetailStmt.setObject(i++, r.get("NUMERO"));

    int cont = 1;
    for (Iterator j = xs.iterator(); j.hasNext();) {
      int k = i;
      XArray row = (XArray) j.next();

      insertDetailStmt.setObject(k++, cont++);
      insertDetailStmt.setObject(k++, row.get(0));
      insertDetailStmt.setObject(k++, row.get(1));
      insertDetailStmt.setObject(k++, row.get(2));

      insertDetailStmt.executeUpdate();
    }
  }

  //----------------------------------------------------------------------

  private BigDecimal sumAmounts(BigDecimal[] b) {
    // Adds all elements starting from zero; an empty array gives zero.
    BigDecimal sum = Amounts.ZERO;
    for (BigDecimal x : b)
      sum = sum.add(x);
    return sum;
  }

  /**
   * Any other table name is a broken precondition and fails with AssertionError.
   */
  private boolean isIssuedVat() {
    switch (getTableName()) {
      case "IVAREP": return true;
      case "IVASOP": return false;
      default: throw new AssertionError();
    }
  }

  /**
   * Posts the journal entry for the record: a header, the contact line, one line per nonzero
   * breakdown entry, and lines for early payment, expenses, retention, quotas, DUA and
   * supplements. Line numbers run from 1 in that order.
   */
  private void postJournal(XArray lines) throws SQLException {

    if (lines == null)
      throw buildError("No se ha definido el desglose de bases.");

    SQLRow r = getRow();

    BigDecimal[] ivaBases  = new BigDecimal[5];
    BigDecimal[] recBases  = new BigDecimal[5];
    BigDecimal[] vatAmounts = new BigDecimal[5];
    BigDecimal[] recAmounts = new BigDecimal[5];

    // Slot i of every array comes from columns numbered i+1, converted to the base currency.
    for (int i = 1; i <= 5; i++) {
      ivaBases  [i-1] = amountInBase("IVABIM"+i);
      recBases  [i-1] = amountInBase("RECBIM"+i);
      vatAmounts [i-1] = convertedAmount("IVABIM"+i, "IVAPOR"+i, "IVAIMP"+i);
      recAmounts [i-1] = convertedAmount("RECBIM"+i, "RECPOR"+i, "RECIMP"+i);
    }

    BigDecimal baseExenta = amountInBase("BASEEX");
    BigDecimal pronto     = amountInBase("PRONPAGO");
    BigDecimal gastos     = amountInBase("GASTOSF");
    BigDecimal suplidos   = amountInBase("SUPLIDOS");
    BigDecimal retencion  = convertedAmount("BASERET", "PORRET", "IMPRET");

    BigDecimal vatSum0     = sumAmounts(ivaBases);
    BigDecimal vatSum     = sumAmounts(vatAmounts);
    BigDecimal recSum0     = sumAmounts(recBases);
    BigDecimal recSum     = sumAmounts(recAmounts);

    // Net total seen by the contact. For example bases 100, exempt 20, expenses 5, retention 15
    // and supplements 0 give 110.
    BigDecimal totBase    = vatSum0
                                .add(baseExenta)
                                .add(gastos)
                                .subtract(retencion)
                                .add(suplidos);

    boolean esRep = isIssuedVat();
    // Equivalence surcharge bases count as base only on received invoices and only when
    // equivalence surcharge is off in PARIVA.
    boolean incluirRec = !isEquivalence && !esRep;

    if (incluirRec)
      totBase = totBase.add(recSum0);

    // Total con cuotas
    BigDecimal totIva = totBase.add(vatSum).add(recSum);

    // A zero total posts nothing unless a DUA brings its own amounts; ASIENTO is cleared so no
    // stale entry number is stored.
    if (totIva.signum() == 0 && !hasDua()) {
      r.setNull("ASIENTO");
      return;
    }

    loadVatTypes();

    // Debe y haber del apunte del sujeto; en rectificativas, al revés
    boolean debe  = esRep;
    boolean haber = !esRep;

    // For TIPOFAC X the contact and breakdown sides swap.
    boolean rev = invoiceType.equals("X");

    if (rev) {
      debe  = !debe;
      haber = !haber;
    }

    String[] vatAccounts = ivaBaseSales;
    String[] vatPurchaseAccounts = ivaBasePurchase;

    // Deferred series post quotas to the deferred accounts, and each nonzero quota needs one
    // defined.
    boolean diferido = invoiceType.equals("D");
    if (diferido) {
      vatAccounts = deferredSales;
      vatPurchaseAccounts = deferredPurchase;
      checkDeferredAccounts(vatAmounts);
    }

    journal.defineTable();
    SQLRow r2 = journal.getRow();

    // The header takes the record's current ASIENTO as its code; the code the saved header ends up
    // with is copied back into the record right after save.
    r2.set("CODIGO", r.get("ASIENTO"));
    r2.set("FECHA", r, esRep ? "FECHAOPE" : opDateField);
    r2.set("DIARIO", esRep ? diarySales : diaryPurchases);
    journal.save();

    r.set("ASIENTO", r2.get("CODIGO"));

    String cuenta    = getContactAccount();
    // The concept follows the sign of the total with quotas, for example -121 uses countSalesNeg
    // on an issued invoice.
    Integer asiento  = (totIva.signum() < 0) ?
      (esRep ? countSalesNeg : countPurchaseNeg) :
      (esRep ? countSalesPos : countPurchasePos);
    // Issued invoices use their own DOCUMENTO; received ones use the SERIE.NUMERO label.
    String documento = esRep ? r.getString("DOCUMENTO") : documentLabel();
    int    linea     = 1;

    // Factura: apunte Cliente/Proveedor
    BigDecimal total = isAccountedNet() ? totBase : totIva;
    if (total.signum() != 0)
      addLine(
        linea++, cuenta, asiento, documento, getDocumentRef(lines), debe, total, null);

    // Asiento de bases

    // Contrapartida
    String contra = cuenta;

    // Bases: exenta, pronto pago y bases de IVA...
    BigDecimal xbases = baseExenta
                            .add(pronto)
                            .add(vatSum0);

    // ... más el recargo si se incluye
    if (incluirRec)
      xbases = xbases.add(recSum0).add(recSum);

    // Apuntes de cuentas del desglose
    for (Iterator i = lines.iterator(); i.hasNext();) {
      XArray line = (XArray) i.next();
      String cuentaRenglon = (String) line.get(0);
      String cuentaTxt = (String) line.get(1);
      BigDecimal importe = (BigDecimal) line.get(2);
      // Zero lines are neither posted nor subtracted.
      if (importe.signum() != 0) {
        xbases = xbases.subtract(importe);
        addLineWithText(
          linea++, cuentaRenglon, asiento, documento,
          contra, haber, importe, cuentaTxt, null);
      }
    }

    // La suma del desglose debe cuadrar con la de las bases
    if (xbases.signum() != 0) {
      throw buildError(
        "La suma de los importes de las cuentas del desglose " +
        "no coincide con la base imponible. Resto: " + xbases);
    }

    // Pronto pago
    // -- En ventas, por cliente o defecto; en compras es la de defecto
    if (pronto.signum() != 0)
      addLine(
        linea++, getPaymentAccount(), asiento, documento,
        contra, debe, pronto, null);

    // Gastos financieros
    if (gastos.signum() != 0)
      addLine(
        linea++, getExpenseAccount(), asiento, documento,
        contra, haber, gastos, null);

    // Retencion
    if (retencion.signum() != 0)
      addLine(
        linea++, getRetentionAccount(), asiento, documento,
        contra, debe, retencion, null);

    // Reverse charge branch: the series is either marked ISP or is intra-community (TIPOPER I).
    if (isAccountedNet()) {

      String cuentaVenta, cuentaCompra;
      if (isSpecialTax) {
        if ("I".equals(operationType)) {
          cuentaVenta  = ispSalesIntra;
          cuentaCompra = ispPurchaseIntra;
        }
        else if ("X".equals(operationType)) {
          cuentaVenta  = ispSalesImport;
          cuentaCompra = ispPurchaseImport;
        }
        else {
          assert "N".equals(operationType);
          cuentaVenta  = ispSalesNational;
          cuentaCompra = ispPurchaseNational;
        }
      }
      else {
        assert "I".equals(operationType);
        cuentaVenta  = intraSalesAccount;
        cuentaCompra = intraPurchaseAccount;
      }

      // Per slot: a surcharge kept inside the base is credited alone to the sales account, and the
      // quota is posted as a debit to the purchase account and an equal credit to the sales
      // account.
      for (int i = 0; i < 5; i++) {

        if (incluirRec && recAmounts[i].signum() != 0) {
          addLine(linea++, cuentaVenta, asiento, documento,
                  null, false, recAmounts[i], null);
        }

        BigDecimal ivaAmount = vatAmounts[i];
        // When the surcharge is not part of the base, it is folded into the self-assessed quota.
        if (!incluirRec)
          ivaAmount = ivaAmount.add(recAmounts[i]);

        if (ivaAmount.signum() != 0) {
          addLine(linea++, cuentaCompra, asiento, documento,
                  cuentaVenta, true, ivaAmount, null);
          addLine(linea++, cuentaVenta, asiento, documento,
                  cuentaCompra, false, ivaAmount, null);
        }
      }
    }
    else {
      // Apuntes de cuota
      for (int i = 0; i < 5; i++) {
        if (vatAmounts[i].signum() == 0)
          continue;

        String cuentaVenta;
        // Issued invoices use the rate's sales or deferred account; cash-basis purchases use the
        // single IVARECC account; other purchases the rate's purchase or deferred account.
        if (esRep)
          cuentaVenta = vatAccounts[i];
        else if (cashBasis)
          cuentaVenta = vatSalesAccount;
        else
          cuentaVenta = vatPurchaseAccounts[i];

        addLine(linea++, cuentaVenta, asiento, documento,
                contra, haber, vatAmounts[i], null);
      }
      // Si tiene recargo, ese apunte se carga en el sujeto
      if (!incluirRec) {
        for (int i = 0; i < 5; i++) {
          if (recAmounts[i].signum() == 0)
            continue;

          String cuentaVenta;
          if (esRep)
            cuentaVenta = recBaseSales[i];
          else
            cuentaVenta = recBasePurchase[i];

          addLine(
            linea++, cuentaVenta, asiento, documento,
            contra, haber, recAmounts[i], null);
        }
      }
    }

    // DUA
    if (!isIssuedVat() && duaImportVat != null) {

      String texto = duaReference(r);
      // When TRDUDAT is set the DUA amounts are carried by the PARIVA TRDUDAT account, otherwise
      // by the contact account.
      String devengo =
        r.getBoolean("TRDUDAT") ? duaDateAccount : cuenta;

      // Import VAT is moved between the carrying account and the import VAT account, which must be
      // defined.
      if (duaImportVat.signum() != 0) {

        assert duaImportVatReverse.signum() == 0;

        if (vatImportAccount == null)
          throw buildError("No se ha definido la cuenta de IVA de importación.");

        String textoIva = "IVA DUA importación "+texto;

        addLine(
          linea++, devengo, asiento, documento,
          vatImportAccount, debe, duaImportVat, textoIva);
        addLine(
          linea++, vatImportAccount, asiento, documento,
          devengo, haber, duaImportVat, textoIva);
      }

      // For a deferred import DUA the VAT is self-assessed on the reverse-charge import accounts,
      // always debit purchase and credit sales.
      if (duaImportVatReverse.signum() != 0) {

        assert duaImportVat.signum() == 0;

        String textoIva = "IVA DUA importación "+texto;

        addLine(
          linea++, ispPurchaseImport, asiento, documento,
          ispSalesImport, true, duaImportVatReverse, textoIva);
        addLine(
          linea++, ispSalesImport, asiento, documento,
          ispPurchaseImport, false, duaImportVatReverse, textoIva);
      }

      // Tariffs are charged to the carrying account and spread over the DUA's own breakdown
      // accounts.
      if (tariffAmount.signum() != 0) {

        String textoArancel = "Aranceles DUA importación "+texto;

        addLine(
          linea++, devengo, asiento, documento, null,
          debe, tariffAmount, textoArancel);

        Map re = duaDetails(r);
        for (Iterator i = re.entrySet().iterator(); i.hasNext();) {
          Map.Entry en = (Map.Entry) i.next();
          String cuentaDua = (String) en.getKey();
          BigDecimal importe = (BigDecimal) en.getValue();
          addLine(
            linea++, cuentaDua, asiento, documento,
            devengo, haber, importe, textoArancel);
        }
      }
    }

    // Suplidos
    if (suplidos.signum() != 0) {
      // Supplements are posted against the contact account, on the side opposite to the contact
      // line.
      String cuentaSup = isIssuedVat() ? vatSalesSpecial : vatPurchaseSpecial;
      addLine(
        linea++, cuentaSup, asiento, documento,
        cuenta, !debe, suplidos, null);
    }
  }

  /**
   * Formats the linked DUA key as year-series.number for line texts.
   */
  private String duaReference(SQLRow r) {
    return r.get("TRDUANYO") + "-" + r.get("TRDUSERIE") + "." + r.get("TRDUNUMERO");
  }

  // Reparte los aranceles entre las cuentas del desglose del DUA
  private Map duaDetails(SQLRow r) throws SQLException {

    // Reads the breakdown lines of the linked DUA record, adds amounts per account and skips zero
    // lines.
    if (duaDetailStmt == null)
      duaDetailStmt = prepare(
        "SELECT CUENTA,IMPORTE FROM IVADSOP " +
        "ORDER BY ANYO,SERIE,NUMERO,CODIGO INDEX ANYO=?,SERIE=?,NUMERO=?");

    int i = 1;
    duaDetailStmt.setObject(i++, r.get("TRDUANYO"));
    duaDetailStmt.setObject(i++, r.get("TRDUSERIE"));
    duaDetailStmt.setObject(i++, r.get("TRDUNUMERO"));

    ResultSet rs = duaDetailStmt.executeQuery();
    // LinkedHashMap keeps the order in which each account is first read, so the remainder always
    // lands on the last entry.
    Map res = new LinkedHashMap();
    BigDecimal sum = Amounts.ZERO;
    String cu = null;

    while (rs.next()) {
      BigDecimal imp = rs.getBigDecimal("IMPORTE");
      cu = rs.getString("CUENTA");
      if (imp.signum() != 0) {
        BigDecimal prev = (BigDecimal) res.get(cu);
        res.put(cu, prev == null ? imp : prev.add(imp));
        sum = sum.add(imp);
      }
    }

    // With no nonzero line the whole tariff goes to one entry whose key is the account of the last
    // row read, or null when no row was read.
    if (res.isEmpty()) {
      res.put(cu, tariffAmount);
      return res;
    }

    BigDecimal totBase = sum;
    BigDecimal total = tariffAmount;
    BigDecimal resto = tariffAmount;

    // Each account gets its share of the tariff rounded to cents, and the entry that brings the
    // remaining base to zero also takes the rounding remainder. For example a tariff of 10 over
    // three accounts of 100 gives 3.33, 3.33 and 3.34. Shares that round to zero are removed.
    for (Iterator i2 = res.entrySet().iterator(); i2.hasNext();) {

      Map.Entry en = (Map.Entry) i2.next();
      BigDecimal b  = (BigDecimal) en.getValue();

      totBase = totBase.subtract(b);

      BigDecimal proporcional =
        b.multiply(total).divide(sum, 2, RoundingMode.HALF_UP);

      resto = resto.subtract(proporcional);

      if (totBase.signum() == 0)
        proporcional = proporcional.add(resto);

      if (proporcional.signum() == 0) {
        i2.remove();
        continue;
      }

      en.setValue(proporcional);
    }

    return res;
  }

  /**
   * Every nonzero quota slot needs a deferred account for its rate; the error names the slot from
   * 1 to 5.
   */
  private void checkDeferredAccounts(BigDecimal[] vatAmounts) throws SQLException {

    String[] vc = isIssuedVat() ? deferredSales : deferredPurchase;
    for (int i = 0; i < 5; i++)
      if (vatAmounts[i].signum() != 0 && vc[i] == null)
        throw buildError(
          "No se ha definido la cuenta de IVA diferido en el tipo "+(i+1)+".");
  }

  /**
   * Deletes the journal entry with the given code through the journal helper, creating the helper
   * if needed.
   */
  private void deleteJournal(Integer asiento) throws SQLException {

    if (journal == null) {
      journal = new JournalEntry();
      journal.attach(this);
    }

    journal.defineTable();
    journal.setKeyValues(new Object[] { asiento });
    journal.delete();
  }

  /**
   * Reads the ledger account of the contact identified by CONTIP and CONCOD in CONTACTOS.
   */
  private String getContactAccount() throws SQLException {

    if (contactStmt == null)
      contactStmt = prepare("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");

    SQLRow r = getRow();
    contactStmt.setObject(1, r.get("CONTIP"));
    contactStmt.setObject(2, r.get("CONCOD"));

    ResultSet rs = contactStmt.executeQuery();
    rs.next();
    return rs.getString(1);
  }

  /**
   * Only a breakdown with exactly one line gives a counterpart account; any other size gives null.
   */
  private String getDocumentRef(XArray lines) {
    return lines.size() == 1 ? ((XArray) lines.getArray(0)).getString(0) : null;
  }

  // Aplica inversión del sujeto
  private boolean isAccountedNet() {
    return isReverseCharge(isIssuedVat(), isSpecialTax.booleanValue(), operationType);
  }

  /**
   * Reverse charge applies only to received invoices, either from an ISP series or an
   * intra-community operation (TIPOPER I).
   */
  private static boolean isReverseCharge(boolean esRep, boolean isp, String tipoOper) {
    return !esRep && (isp || tipoOper.equals("I"));
  }

  // En ventas, la del cliente o la de defecto; en compras, la de defecto
  private String getPaymentAccount() {

    // For sales the client's own account wins over the PARIVA default; this reads clientQuery, so
    // loadClient must have run for the current row.
    if (isIssuedVat()) {
      String p = clientQuery.getString("CUDPPAGO");
      return p == null ? paymentSalesAccount : p;
    }
    else
      return paymentPurchaseAccount;
  }

  // En ventas, la del cliente o la de defecto; en compras, la de defecto
  private String getExpenseAccount() {

    if (isIssuedVat()) {
      String p = clientQuery.getString("CUGASFIN");
      return p == null ? expenseSalesAccount : p;
    }
    else
      return expensePurchaseAccount;
  }

  /**
   * For sales the client's account, else the default; for purchases the supplier or creditor
   * account, else the default.
   */
  private String getRetentionAccount() {

    if (isIssuedVat()) {
      String p = clientQuery.getString("CURETFIS");
      return p == null ? retainSalesAccount : p;
    }
    else
      return retentionAccount == null ? retainPurchaseAccount : retentionAccount;
  }

  private void loadRegime(SQLRow r) throws SQLException {

    // Issued records read the client only when given the current row, so a delete, which passes
    // the stored row, does not load it.
    if (isIssuedVat()) {
      if (r == getRow()) loadClient(r);
      cashBasis = false;
      retentionAccount = null;
    }
    else {
      ResultSet rs = loadSupplier(r);
      cashBasis  = rs.getBoolean("RECC");
      retentionAccount = rs.getString("RETCUENTA");
    }
  }

  /**
   * Loads the client of CONCOD into clientQuery, which the account getters and the private-client
   * check read later.
   */
  private void loadClient(SQLRow r) throws SQLException {

    if (clientQuery == null) {
      clientQuery = createQuery(
        "SELECT PARTICULAR,CURETFIS,CUDPPAGO,CUGASFIN FROM CLIENTES WHERE CODIGO=?");
    }

    final Integer concod = r.getInteger("CONCOD");
    clientQuery.set(1, concod);
    clientQuery.run();

    if (!clientQuery.hasNext())
      throw new SQLException("No existe el cliente: "+concod);
  }

  /**
   * Contact type P reads PROVEEDORES and A reads ACREEDORES; any other type throws an SQLException
   * with no message. The returned result set is positioned on the found row.
   */
  private ResultSet loadSupplier(SQLRow r) throws SQLException {

    PreparedStatement st;
    Object tipo = r.get("CONTIP");

    if (tipo.equals("P")) {
      if (supplierStmt == null)
        supplierStmt = prepare("SELECT RECC,RETCUENTA FROM PROVEEDORES WHERE CODIGO=?");
      st = supplierStmt;
    }
    else if (tipo.equals("A")) {
      if (creditorStmt == null)
        creditorStmt = prepare("SELECT RECC,RETCUENTA FROM ACREEDORES WHERE CODIGO=?");
      st = creditorStmt;
    }
    else
      throw new SQLException();

    st.setObject(1, r.get("CONCOD"));
    ResultSet rs = st.executeQuery();

    if (!rs.next()) {
      StringBuilder sb = new StringBuilder();
      sb.append("No existe el ");
      if (tipo.equals("P"))
        sb.append("proveedor: ");
      else if (tipo.equals("A"))
        sb.append("acreedor: ");
      else
        throw new AssertionError();
      sb.append(r.get("CONCOD"));
      throw new SQLException(sb.toString());
    }

    return rs;
  }

  // Solo se puede tocar la última de la serie
  private void checkLastInSeries(SQLRow r, String op) throws SQLException {

    Integer y = r.getInteger("ANYO");
    String  s = r.getString("SERIE");
    Integer n = r.getInteger("NUMERO");

    checkNotSalesInvoice(y, s, n);

    ResultSet rs = queryPrevious(y, s, null);

    if ((rs.next() && n.intValue() != rs.getInt("NUMERO")) ||
        queryNext(y + 1, s, 0).next()) {
      throw
        new SQLException("La factura " + y + "-" + s + "." + n +
                         " no es la última de su serie.\n" +
                         "No se puede " + op + ".");
    }
  }

  /**
   * Deferred series skip the lock check. Received records of operation X from a DUA series are
   * checked against DUAFECHAREG instead of FECHAREG.
   */
  private void checkDate(SQLRow r) throws SQLException {

    if (invoiceType.equals("D"))
      return;

    boolean rectifica = operationType.equals("X");
    String colDate =
      !isIssuedVat() && rectifica && isDua.booleanValue() ?
      "DUAFECHAREG" : "FECHAREG";
    XDate fecha = r.getDate(colDate);

    if (fecha == null) {
      assert rectifica;
      return;
    }

    // The comparison is inclusive, so a record dated exactly on lockDate is locked too.
    if (lockDate != null &&
        lockDate.compareTo(fecha) >= 0) {
      throw new SQLException(
        "El registro de IVA está bloqueado hasta la fecha '" +
        lockDate.getDMY() + "'.");
    }
  }

  /**
   * The fiscal-year check always runs; the order check is skipped for deferred series and for
   * operation X.
   */
  private void validateDates() throws SQLException {

    checkYear();

    if (invoiceType.equals("D") || operationType.equals("X"))
      return;

    try {
      checkRegisterOrder();
    }
    catch (SQLException e) {
      // Issued invoices throw or store the error according to errorNumberSales; received ones
      // store it only when duplicateNumberSales is set and drop it otherwise.
      if (isIssuedVat()) {
        if (errorNumberSales)
          throw e;
        else
          getParentRow().set("ERRORFECHA", Errors.describe(e));
      }
      else if (duplicateNumberSales)
        getParentRow().set("ERRORFECHA", Errors.describe(e));
    }
  }

  /**
   * A document date equal to the registration date is accepted; only a later one fails.
   */
  private void checkDocDate() throws SQLException {

    SQLRow r = getRow();
    XDate regis = r.getDate("FECHAREG");
    XDate docum = r.getDate("FECHADOC");

    if (docum.compareTo(regis) > 0)
      throw
        buildError(
          "La fecha del documento no puede ser mayor que la de registro.");
  }

  private void checkOperationDate() throws SQLException {

    SQLRow r = getRow();
    XDate regis = r.getDate("FECHAREG");
    XDate opera = r.getDate("FECHAOPE");

    // An operation date after registration always fails; an equal one always passes.
    if (regis.compareTo(opera) < 0)
      throw operationDateError("Es posterior a la fecha de registro.");
    else if (regis.equals(opera))
      return;
    else if (isIssuedVat() && clientQuery.getBoolean("PARTICULAR") && !(changedColumns()).isEmpty()) {
      throw operationDateError(
        "El cliente es 'particular', por tanto, " +
        "la fecha de operación debe coincidir con la de registro.");
    }
    else if (opera.compareTo(VatConfig.computeDueDateFrom(lockDate, regis, opera)) < 0)
      throw operationDateError("Es demasiado antigua.");
  }

  /**
   * Builds the message from the record key, the operation date and the reason.
   */
  private SQLException operationDateError(String msg) {
    SQLRow r = getRow();

    StringBuilder sb = new StringBuilder();
    sb.append("En el registro ").append(r.get("ANYO")).append('-');
    sb.append(r.get("SERIE")).append('.').append(r.get("NUMERO"));
    sb.append(" la fecha de operación es incorrecta: ");
    sb.append(r.get("FECHAOPE")).append('\n').append(msg);

    return new SQLException(sb.toString());
  }

  /**
   * The ANYO column must equal the fiscal year that the resolver finds for FECHAREG.
   */
  private void checkYear() throws SQLException {

    SQLRow r = getRow();
    int exCom1 = r.getInt("ANYO");
    XDate regis = r.getDate("FECHAREG");

    if (fiscalYear == null) {
      fiscalYear = new FiscalYearResolver();
      fiscalYear.attach(this);
    }

    // Año en la fecha
    int exCom2 = fiscalYear.yearOf(regis);

    if (exCom1 != exCom2)
      throw
        buildError(
          "La fecha de registro '" + regis.getDMY() +
          "' no corresponde al ejercicio " + exCom1 + ".");
  }

  /**
   * Binds the year, series and n1 + 1 and returns the lowest matching number first; only one row
   * is fetched at a time.
   */
  private ResultSet queryNext(Integer y, String s, Integer n1) throws SQLException {

    if (nextNumberStmt == null) {
      nextNumberStmt = prepare(
        "SELECT NUMERO,FECHAREG FROM " + getTableName() +
        " ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO>?");
      nextNumberStmt.setFetchSize(1);
    }

    int i = 1;
    nextNumberStmt.setObject(i++, y);
    nextNumberStmt.setObject(i++, s);
    nextNumberStmt.setObject(i++, n1 + 1);

    return nextNumberStmt.executeQuery();
  }

  /**
   * Binds the year, series and n1 - 1, or Integer.MAX_VALUE when n1 is null, and orders from the
   * highest number down.
   */
  private ResultSet queryPrevious(Integer y, String s, Integer n1) throws SQLException {

    if (prevNumberStmt == null) {
      prevNumberStmt = prepare(
        "SELECT NUMERO,FECHAREG FROM " + getTableName() +
        " ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC INDEX ANYO=?,SERIE=?,NUMERO>?");
      prevNumberStmt.setFetchSize(1);
    }

    int i = 1;
    prevNumberStmt.setObject(i++, y);
    prevNumberStmt.setObject(i++, s);
    prevNumberStmt.setObject(i++, n1 == null ? Integer.MAX_VALUE : n1 - 1);

    return prevNumberStmt.executeQuery();
  }

  // Montar errores de correlación y variación de fechas
  private void checkRegisterOrder() throws SQLException {

    boolean erro = false;
    XDate preda = null;
    XDate nexda = null;
    SQLRow r = getRow();
    Integer y = r.getInteger("ANYO");
    String s= r.getString("SERIE");
    Integer n = r.getInteger("NUMERO");
    XDate fc = r.getDate("FECHAREG");

    ResultSet rs = queryPrevious(y, s, n);
    if (rs.next()) {
      preda = (XDate) rs.getDate("FECHAREG");

      if (preda.compareTo(fc) > 0)
        erro = true;
    }

    // Without a number there is no next record to compare with.
    if (n != null) {
      rs = queryNext(y, s, n);
      if (rs.next()) {
        nexda = (XDate) rs.getDate("FECHAREG");

        if (nexda.compareTo(fc) < 0)
          erro = true;
      }
    }

    if (erro) {
      StringBuilder sb = new StringBuilder();
      sb.append("La fecha del registro debería ser ");

      if (preda != null)
        sb.append("mayor o igual que ").append(preda.getDMY());

      if (nexda != null)
        sb.append(preda != null ? " y " : "").
          append("menor o igual que ").append(nexda.getDMY());

      sb.append('.');

      throw buildError(sb.toString());
    }
  }

  //----------------------------------------------------------------------

  private boolean prepareDocument() {

    if (!isIssuedVat())
      return hasDocAuto != null && hasDocAuto;

    SQLRow r = getRow();

    if (r.isNull("DOCUMENTO"))
      r.set("DOCUMENTO", "NULL");

    return true;
  }

  /**
   * Series A number 15 gives "A.15"; with DOCAUTO the year is put in front with a dash. Issued
   * records never have hasDocAuto set, so they always get the short form.
   */
  private void buildDocumentRef() {

    SQLRow r = getRow();
    String s = r.get("SERIE") + "." + r.get("NUMERO");
    if (hasDocAuto != null && hasDocAuto)
      s = r.get("ANYO") + "-" + s;
    r.set("DOCUMENTO", s);
  }

  //----------------------------------------------------------------------

  private void validateRecord(boolean doRelData) throws SQLException {
    loadSeries(getRow());
    checkSeriesRules();
    loadDua();
    checkDuaFields();
    validateDates();
    checkDocDate();
    checkOperationDate();
    checkRelatedRecords(doRelData);
  }

  /**
   * An exempt series rejects any nonzero rate base or quota; cash basis rejects an invoice whose
   * five VAT quotas are all zero.
   */
  private void checkSeriesRules() throws SQLException {
    SQLRow r = getRow();
    String serie = r.getString("SERIE");

    // Entero exento
    if (isExempt) {
      for (int i = 1; i <= 5; i++) {
        // Control de bases exentas
        if (r.getBigDecimal("IVABIM"+i).signum() != 0   ||
            r.getBigDecimal("IVAIMP"+i).signum() != 0   ||
            r.getBigDecimal("RECBIM"+i).signum() != 0   ||
            r.getBigDecimal("RECIMP"+i).signum() != 0) {
          throw
            buildError(
              "La serie de IVA '" + serie + "' sólo admite bases exentas.");
        }
      }
    }

    if (cashBasis) {
      boolean exentas = true;
      for (int i = 1; i <= 5; i++)
        if (r.getBigDecimal("IVAIMP"+i).signum() != 0) {
          exentas = false;
        }
      if (exentas) {
        throw
          buildError(
            "El régimen especial del criterio de caja no admite facturas exentas." +
                " Serie '" + serie + "'.");
      }
    }
  }

  /**
   * A received invoice is linked to a DUA when TRDUANYO is filled.
   */
  private boolean hasDua() {
    return !isIssuedVat() && !getRow().isNull("TRDUANYO");
  }

  // Solo soportado
  private void loadDua() throws SQLException {

    if (!hasDua())
      return;

    if (duaStmt == null) {

      StringBuilder sb = new StringBuilder();
      // The fifth selected column is the sum DUAIMP1+...+DUAIMP5; the trailing plus is cut before
      // FROM is added.
      sb.append("SELECT DUANUMERO,DUAARANCEL,S.TIPOFAC,S.TIPOPER,");

      for (int i = 1; i <= 5; i++)
        sb.append("DUAIMP"+i+"+");
      sb.setLength(sb.length() - 1);

      sb.append(" FROM IVASOP,IVASSOP S");
      sb.append(" WHERE SERIE=S.CODIGO AND");
      sb.append(" ANYO=? AND SERIE=? AND NUMERO=?");

      duaStmt = prepare(sb.toString());
    }

    SQLRow r = getRow();
    int i = 1;
    duaStmt.setObject(i++, r.get("TRDUANYO"));
    duaStmt.setObject(i++, r.get("TRDUSERIE"));
    duaStmt.setObject(i++, r.get("TRDUNUMERO"));

    ResultSet rs = duaStmt.executeQuery();

    // The linked record must exist and carry a DUA number.
    if (!rs.next())
      throw buildError("No se ha encontrado el transitario.");

    if (rs.getObject("DUANUMERO") == null)
      throw buildError("El transitario hace referencia a una factura sin DUA.");

    tariffAmount = rs.getBigDecimal("DUAARANCEL");
    boolean diferido   = "D".equals(rs.getString("S.TIPOFAC"));
    boolean importacion = "X".equals(rs.getString("S.TIPOPER"));

    duaImportVat = rs.getBigDecimal(5);
    duaImportVatReverse = Amounts.ZERO;

    // A deferred import DUA moves the whole VAT to the reverse-charge amount.
    if (diferido && importacion) {
      duaImportVatReverse = duaImportVat;
      duaImportVat = Amounts.ZERO;
    }

    // A DUA may be linked to only one received invoice: if another record, or more than one
    // record, already points at it, validation fails.
    if (forwarderStmt == null)
      forwarderStmt = prepare(
        "SELECT ANYO,SERIE,NUMERO FROM IVASOP " +
        "ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");

    i = 1;
    forwarderStmt.setObject(i++, r.get("TRDUANYO"));
    forwarderStmt.setObject(i++, r.get("TRDUSERIE"));
    forwarderStmt.setObject(i++, r.get("TRDUNUMERO"));

    rs = forwarderStmt.executeQuery();
    // No record points at the DUA yet, which is the case for a new link.
    if (!rs.next()) return;

    if (!(r.get("ANYO").equals(rs.getObject("ANYO"))) ||
        !(r.get("SERIE").equals(rs.getObject("SERIE"))) ||
        !(r.get("NUMERO").equals(rs.getObject("NUMERO"))) ||
        rs.next()) {
      throw
        buildError(
          "El dua " + r.get("TRDUANYO") + "-" + r.get("TRDUSERIE") + "." +
          r.get("TRDUNUMERO") + " ya tiene asignado el transitario " +
          rs.getObject("ANYO") + "-" + rs.getObject("SERIE") + "." +
          rs.getObject("NUMERO"));
    }
  }

  private void checkDuaFields() throws SQLException {

    if (isIssuedVat())
      return;

    SQLRow r = getRow();
    boolean ii = false;
    String[] ds = {
      "DUABASEEX", "DUABIM1", "DUABIM2", "DUABIM3", "DUABIM4", "DUABIM5"
    };

    // ii becomes true at the first nonzero DUA amount.
    for (String d : ds) {
      if (r.getBigDecimal(d).signum() != 0) {
        ii = true;
        break;
      }
    }

    // Entering any DUA value requires a series with operation X and the DUA flag. The number, both
    // dates and one non-zero amount among DUABASEEX and DUABIM1 to DUABIM5 must then all be
    // present.
    if (!r.isNull("DUANUMERO") ||
        ii ||
        !r.isNull("DUAFECHA") ||
        !r.isNull("DUAFECHAREG")) {

      if (!operationType.equals("X") || !isDua.booleanValue())
        throw buildError("La serie de IVA no permite introducir DUA.");

      else if (r.isNull("DUANUMERO") ||
               !ii ||
               r.isNull("DUAFECHA") ||
               r.isNull("DUAFECHAREG")) {

        throw buildError("Los datos del DUA están incompletos.");
      }
    }
  }

  /**
   * A record whose DIFANYO is filled cannot be changed.
   */
  private void checkNotFinalizedModify() throws SQLException {

    SQLRow r0 = getBufferRow();
    if (!r0.isNull("DIFANYO"))
      throw buildError("No se puede modificar el IVA diferido finalizado.");
  }

  /**
   * Deletion is refused only when DIFANYO is filled and the series is deferred.
   */
  private void checkNotFinalizedDelete() throws SQLException {

    SQLRow r0 = getBufferRow();
    if (!r0.isNull("DIFANYO") && invoiceType.equals("D"))
      throw buildError("No se puede borrar el IVA diferido finalizado.");
  }

  private BigDecimal sumBase(RowData r, boolean isp, String tipoOper) throws SQLException {
    return sumTaxBases(isIssuedVat(), isEquivalence, r, isp, tipoOper);
  }

  /**
   * Sums exempt base, expenses and the five rate bases; equivalence surcharge bases are added for
   * received invoices when equivalence surcharge is off; quotas are added unless reverse charge
   * applies. For example bases 100 and quota 21 give 121, or 100 under reverse charge.
   */
  public static BigDecimal sumTaxBases(
    boolean esRep, boolean requiv, RowData r, boolean isp, String tipoOper) throws SQLException {

    boolean incluirRec = !requiv && !esRep;

    // Exenta y gastos
    BigDecimal sumaBases = readAmount(r, "BASEEX");
    sumaBases = sumaBases.add(readAmount(r, "GASTOSF"));

    // Bases
    for (int i = 1; i <= 5; i++)
      sumaBases = sumaBases.add(readAmount(r, "IVABIM"+i));

    if (incluirRec)
      for (int i = 1; i <= 5; i++)
        sumaBases = sumaBases.add(readAmount(r, "RECBIM"+i));

    if (!isReverseCharge(esRep, isp, tipoOper)) {
      // Cuotas
      for (int i = 1; i <= 5; i++)
        sumaBases = sumaBases
                      .add(readAmount(r, "IVAIMP"+i))
                      .add(readAmount(r, "RECIMP"+i));
    }

    return sumaBases;
  }

  private BigDecimal computeTotal() throws SQLException {
    return sumTotal(isIssuedVat(), isEquivalence, getRow(), isSpecialTax.booleanValue(), operationType);
  }

  /**
   * The amount due: the tax-base sum minus IMPRET plus SUPLIDOS.
   */
  public static BigDecimal sumTotal(
    boolean esRep, boolean requiv, RowData r, boolean isp, String tipoOper) throws SQLException {

    BigDecimal sumaBases = sumTaxBases(esRep, requiv, r, isp, tipoOper);

    BigDecimal retencion = readAmount(r, "IMPRET");
    BigDecimal suplidos = readAmount(r, "SUPLIDOS");
    return sumaBases.subtract(retencion).add(suplidos);
  }

  /**
   * Each column must hold a BigDecimal; any other type fails with a cast exception.
   */
  private static BigDecimal readAmount(RowData r, String col) throws SQLException {
    return (BigDecimal) r.getObject(col);
  }

  // Genera los vencimientos: en ventas al cliente, en compras al proveedor o acreedor
  private void postPayments(XArray venn) throws SQLException {

    BigDecimal total = computeTotal();
    // Series of TIPOFAC X reverse the sign of the total.
    if (invoiceType.equals("X"))
      total = total.negate();

    if (isIssuedVat()) {
      if (total.signum() != 0)
        insertSupplierDocs(total, venn);
    }
    else {
      // For a DUA not carried by the TRDUDAT account, tariff and import VAT are added to the
      // amount owed to the supplier.
      if (tariffAmount != null && !getRow().getBoolean("TRDUDAT"))
        total = total.add(tariffAmount).add(duaImportVat);
      if (total.signum() != 0)
        insertCreditorDocs(total, venn);
    }
  }

  /**
   * Sends a DELETE for the stored key: issued invoices through insertTransfer to the invoice
   * calculator, received ones to the contact book.
   */
  private void deleteTransfer() throws SQLException {

    if (isIssuedVat())
      insertTransfer();
    else
      deleteCreditorDocs();
  }

  /**
   * Sends an INSERT with key, client, rate, total, document, document date and payment form, then
   * either the schedule given or DFPAGO1 and DFPAGO2. The field order is the command format the
   * calculator receives.
   */
  private void insertSupplierDocs(BigDecimal total, XArray venn) throws SQLException {

    if (supplierBook == null) {
      supplierBook = new InvoiceCalculator();
      supplierBook.attach(this);
    }

    SQLRow r = getRow();

    batch.clear();
    batch.add("INSERT");

    batch.add(r.get("ANYO"));
    batch.add(r.get("SERIE"));
    batch.add(r.get("NUMERO"));
    batch.add(r.get("CONCOD"));
    batch.add(r.get("CAMBIO"));

    batch.add(total);
    batch.add(r.get("DOCUMENTO"));
    batch.add(r.get("FECHADOC"));
    batch.add(r.get("FORMAPAGO"));

    if (venn == null) {
      batch.add(r.get("DFPAGO1"));
      batch.add(r.get("DFPAGO2"));
    }
    else {
      batch.add(venn);
    }

    supplierBook.execute(batch);
  }

  /**
   * Despite its name, it sends a DELETE command with the stored key to the invoice calculator.
   */
  private void insertTransfer() throws SQLException {

    if (supplierBook == null) {
      supplierBook = new InvoiceCalculator();
      supplierBook.attach(this);
    }

    SQLRow r = getBufferRow();

    batch.clear();
    batch.add("DELETE");

    batch.add(r.get("ANYO"));
    batch.add(r.get("SERIE"));
    batch.add(r.get("NUMERO"));

    supplierBook.execute(batch);
  }

  /**
   * Like the issued variant but also carries contact type and the cash-basis credit flag, and uses
   * documentLabel() as the document.
   */
  private void insertCreditorDocs(BigDecimal total, XArray venn) throws SQLException {

    if (contactBook == null) {
      contactBook = new ContactVatBook();
      contactBook.attach(this);
    }

    SQLRow r = getRow();

    batch.clear();
    batch.add("INSERT");

    batch.add(r.get("ANYO"));
    batch.add(r.get("SERIE"));
    batch.add(r.get("NUMERO"));
    batch.add(r.get("CONTIP"));
    batch.add(r.get("CONCOD"));
    batch.add(isCashBasisCredit());
    batch.add(r.get("CAMBIO"));

    batch.add(total);
    batch.add(documentLabel());
    batch.add(r.get("FECHADOC"));
    batch.add(r.get("FORMAPAGO"));

    if (venn == null) {
      batch.add(r.get("DFPAGO1"));
      batch.add(r.get("DFPAGO2"));
    }
    else {
      batch.add(venn);
    }

    contactBook.execute(batch);
  }

  /**
   * Cash-basis credit applies only when the supplier uses cash basis and the regime is SII.
   */
  private boolean isCashBasisCredit() {
    return cashBasis && VatConfig.isSiiCode(vatRegime);
  }

  private void deleteCreditorDocs() throws SQLException {

    if (contactBook == null) {
      contactBook = new ContactVatBook();
      contactBook.attach(this);
    }

    SQLRow r = getBufferRow();

    batch.clear();
    batch.add("DELETE");

    batch.add(r.get("ANYO"));
    batch.add(r.get("SERIE"));
    batch.add(r.get("NUMERO"));

    contactBook.execute(batch);
  }

  /**
   * Looks for a possible duplicate of a received invoice and, when one is found, stores a warning
   * in DUPLICADO instead of failing.
   */
  private void checkRelatedRecords(boolean doRelData) throws SQLException {

    if (!doRelData)
      return;

    assert !isIssuedVat();

    SQLRow r = getRow();
    XDate fecha = r.getDate("FECHAREG");

    // Comprobar factura duplicada
    BigDecimal sumaBases = sumBase(r, isSpecialTax.booleanValue(), operationType);

    // The window's upper bound is counted from the lower one, so a day that was clamped at month
    // end stays clamped. Both bounds are exclusive in the query.
    GregorianCalendar g = new GregorianCalendar();
    g.setTime(fecha);

    g.add(Calendar.MONTH, -6);
    XDate desde = new XDate(g);

    g.add(Calendar.MONTH, +12);
    XDate hasta = new XDate(g);

    // Facturas del mismo contacto entre seis meses antes y seis después
    if (sameInvoiceStmt == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ANYO,SERIE,NUMERO,FECHADOC,DOCUMENTO,");

      for (int i = 1; i <= 5; i++) {
        sb.append("IVABIM"+i+",IVAIMP"+i+",");
        sb.append("RECBIM"+i+",RECIMP"+i+",");
      }

      sb.append("BASEEX,GASTOSF,S.ISP,S.TIPOPER ");
      sb.append("FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO ");
      sb.append("ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
      sb.append("INDEX CONTIP=?,CONCOD=?,FECHAREG>?,FECHAREG<?");

      sameInvoiceStmt = prepare(sb.toString());
    }

    int i = 1;
    sameInvoiceStmt.setObject(i++, r.get("CONTIP"));
    sameInvoiceStmt.setObject(i++, r.get("CONCOD"));
    sameInvoiceStmt.setObject(i++, desde);
    sameInvoiceStmt.setObject(i++, hasta);

    ResultSet rs = sameInvoiceStmt.executeQuery();

    // Stops at the first record flagged as a duplicate.
    while (rs.next()) {
      if (matchesDuplicate(rs, sumaBases))
        break;
    }
  }

  /**
   * A candidate must have the same base sum, counted with its own series' reverse-charge flags,
   * and must not be this record itself.
   */
  private boolean matchesDuplicate(ResultSet rs, BigDecimal sumaBases) throws SQLException {

    boolean isp = rs.getBoolean("S.ISP");
    String tipoOper = rs.getString("S.TIPOPER");
    if (sumaBases.compareTo(sumBase((RowData) rs, isp, tipoOper)) != 0)
      return false;

    SQLRow r = getRow();
    if (r.getInt("ANYO") == rs.getInt("ANYO") &&
        r.getString("SERIE").equals(rs.getString("SERIE")) &&
        r.getInt("NUMERO") == rs.getInt("NUMERO")) {
      return false;
    }

    XDate fecha = r.getDate("FECHADOC");

    // Without the stricter check, an equal base sum is enough to flag.
    if (!duplicatePurchase)
      return flagDuplicate(rs);

    if (!fecha.equals(rs.getObject("FECHADOC")))
      return false;

    String doc1 = r.getString("DOCUMENTO");
    String doc2 = rs.getString("DOCUMENTO");

    // Two empty document numbers count as equal; one empty and one filled never do.
    boolean igualdad = (doc1 == null) && (doc2 == null);

    if ((doc1 != null) && (doc2 != null)) {
      doc1 = doc1.toUpperCase();
      doc2 = doc2.toUpperCase();

      // Dos opciones: el nuevo termina en el viejo, o al revés
      igualdad = doc1.endsWith(doc2) || doc2.endsWith(doc1);
    }

    return igualdad ? flagDuplicate(rs) : false;
  }

  /**
   * Stores the warning naming the candidate record, and returns true so the scan stops.
   */
  private boolean flagDuplicate(ResultSet rs) throws SQLException {
    String label =
      rs.getObject("ANYO") + "-" + rs.getString("SERIE") + "." +
      rs.getObject("NUMERO");
    getParentRow().set(
      "DUPLICADO", "El registro introducido puede ser un duplicado de " +
      "'" + label + "'.");
    return true;
  }

  /**
   * Every validation error carries the record's current document reference.
   */
  private SQLException buildError(String msg) {
    return new SQLException(msg+"\nDocumento: "+getRow().getString("DOCUMENTO"));
  }

  /**
   * When VENFACTURAS does not exist, neither sales invoices nor tickets are checked.
   */
  private void checkNotSalesInvoice(Integer a, String s, Integer n) throws SQLException {

    // No modificar si existe esta factura en la tabla de ventas
    if (hasSalesInvoice == null)
      hasSalesInvoice = hasTable("VENFACTURAS") ? Boolean.TRUE : Boolean.FALSE;

    if (!hasSalesInvoice.booleanValue())
      return;

    if (existsSalesInvoice(a, s, n)) {
      throw
        new SQLException("El registro de IVA " + a + "-" + s + "." + n +
                         " se corresponde con una factura de venta.\n" +
                         "No se puede modificar ni borrar.");
    }

    // Ver si existe un ticket
    if (existsTicket(a, s, n)) {
      throw
        new SQLException("El registro de IVA " + a + "-" + s + "." + n +
                         " se corresponde con un ticket.\n" +
                         "No se puede modificar ni borrar.");
    }
  }

  /**
   * True when a sales invoice with the same year, series and number exists.
   */
  private boolean existsSalesInvoice(Integer a, String s, Integer n) throws SQLException {

    if (salesInvoiceStmt == null)
      salesInvoiceStmt = prepare(
        "SELECT ANYO FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");

    int i = 1;
    salesInvoiceStmt.setObject(i++, a);
    salesInvoiceStmt.setObject(i++, s);
    salesInvoiceStmt.setObject(i++, n);

    return salesInvoiceStmt.executeQuery().next();
  }

  /**
   * True when a ticket references this register entry through IVASERIE and IVANUMERO.
   */
  private boolean existsTicket(Integer a, String s, Integer n) throws SQLException {

    if (ticketStmt == null)
      ticketStmt = prepare(
        "SELECT ANYO FROM TICKETS WHERE ANYO=? AND IVASERIE=? AND IVANUMERO=?");

    int i = 1;
    ticketStmt.setObject(i++, a);
    ticketStmt.setObject(i++, s);
    ticketStmt.setObject(i++, n);

    return ticketStmt.executeQuery().next();
  }

  //----------------------------------------------------------------------

  @Override
  public void close() {
    // Closes every cached statement and helper. Statement fields are reset to null so they would
    // be prepared again; helper fields keep their references.
    super.close();
    closeQuietly(rectifyStmt); rectifyStmt = null;
    closeQuietly(accountNameStmt); accountNameStmt = null;
    closeQuietly(seriesStmt); seriesStmt = null;
    closeQuietly(nextNumberStmt); nextNumberStmt = null;
    closeQuietly(prevNumberStmt); prevNumberStmt = null;
    closeQuietly(deleteDetailStmt); deleteDetailStmt = null;
    closeQuietly(insertDetailStmt); insertDetailStmt = null;
    closeQuietly(duaDetailStmt); duaDetailStmt = null;
    closeQuietly(duaStmt); duaStmt = null;
    closeQuietly(forwarderStmt); forwarderStmt = null;
    closeQuietly(contactStmt); contactStmt = null;
    closeQuietly(supplierStmt); supplierStmt = null;
    closeQuietly(creditorStmt); creditorStmt = null;
    closeQuietly(clientQuery); clientQuery = null;
    closeQuietly(updateJournalStmt); updateJournalStmt = null;
    closeQuietly(sameInvoiceStmt); sameInvoiceStmt = null;
    closeQuietly(sentCheckStmt); sentCheckStmt = null;
    closeQuietly(salesInvoiceStmt); salesInvoiceStmt = null;
    closeQuietly(ticketStmt); ticketStmt = null;
    closeQuietly(fiscalYear);
    closeQuietly(journal);
    closeQuietly(ledgerLines);
    closeQuietly(supplierBook);
    closeQuietly(contactBook);
    closeQuietly(relatedRecords);
  }
}
