/*
 * Computes the totals of a point-of-sale cash closing for one register, identified by ALMACEN and
 * NUMERO, and records such closings, posting them to accounting. execute takes two kinds of
 * command. A two-element command runs SELECT, INSERT or DELETE on a closing map. Any other command
 * is read as four positional values that bound the totals by date and time. Every computation
 * first sets the fields lastDate and lastTime from the stored closings, then sums tickets,
 * delivery notes, collections and payments after that point into the single shared cashTotals row,
 * which nextRow hands out once. INSERT validates the closing, saves the cashbox, writes a journal
 * entry line by line and finally inserts the CAJASPVA row carrying the entry number. DELETE
 * removes that row and its entry.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Valida, POSTEA a contabilidad y SALVA una caja, y la BORRA, SÓLO SI NO HAY CAMBIOS EN LA INFORMACIÓN.
 */
public class CashRegisterClosing extends Procedure {

  /**
   * Helper created and attached on first use by checkTickets; INSERT and DELETE both call
   * updateRegister on it before any other check.
   */
  private CashCloseChecker ticketTotals;
  /**
   * Created and attached on first use by saveCashbox, then reused for later closings.
   */
  private CashboxSaver cashDepositPoster;
  /**
   * Journal entry helper shared by createEntry, finishEntry and discardEntry; it is created by
   * whichever of createEntry or discardEntry runs first.
   */
  private JournalEntry diaryEntry;
  /**
   * Reused for every journal line; addJournalLine creates it on first use and redefines its table
   * before each line.
   */
  private JournalLine entryLine;
  /**
   * Indica si debe comprobar que no haya tickets aparcados.
   */
  private boolean checkingOpenTickets;
  /**
   * Each statement is prepared on first use, reused across calls with fresh parameters, and closed
   * and set to null in close so the next use prepares it again.
   */
  private PreparedStatement cashSelectStmt, openTicketsStmt, salesTicketsStmt;
  private PreparedStatement cardCollectionsStmt, cashPaymentsStmt, cashBoxesStmt;
  private PreparedStatement accountingConfigStmt, albaranesStmt, lastCashStmt;
  private PreparedStatement cashRecordStmt, cashDeleteStmt, diaryStmt;
  private PreparedStatement bankAccountStmt, cardFeeStmt;
  /**
   * Accounting configuration loaded by readAccounts for each posted closing; wherever cashAccount
   * is null, the postings fall back to defaultCashAccount.
   */
  private String ivaSalesCode, cashAccount, cashDiffAccount;
  private String posAccount, voucherAccount;
  private String defaultCashAccount, customerAccount;
  /**
   * Concept codes written into the CONCEP column of journal lines, as read by readAccounts.
   */
  private Integer cashConceptCode, voucherConceptCode;
  private Integer cardConceptCode, miscConceptCode;
  private Integer closingConceptCode;
  /**
   * Journal entry of the closing. refreshCashTotals loads it from the latest stored closing,
   * createEntry sets it to the new entry, and postToAccounting and discardEntry clear it;
   * insertCashRecord stores whatever value remains.
   */
  private Integer entryNumber;
  /**
   * Next LINEA value; resetState restarts it at 1 and addJournalLine advances it only for lines it
   * actually writes.
   */
  private int lineCounter;
  /**
   * Date stamped on every journal line; postToAccounting sets it from the closing's FECHA before
   * any line is written.
   */
  private XDate entryDate;
  /**
   * CardAccount objects keyed by card code; TreeMap so postCardSettlements walks them in ascending
   * code order. resetState empties it before each command.
   */
  private Map cardSettlements = new TreeMap();
  /**
   * Lower bound for the movement queries: the date and time of the previous closing. Set by
   * refreshCashTotals or readCashChange and cleared by resetState.
   */
  private XDate lastDate;
  private XTime lastTime;
  /**
   * True while cashTotals holds a result that nextRow has not yet returned.
   */
  private boolean hasResult;
  /**
   * One row reused for every computation; resetState puts every column back to zero or null before
   * the sums start.
   */
  private final SQLRow cashTotals = createRow(cashRowType);

  /**
   * Column layout of cashTotals, filled once by the static block below.
   */
  private static final SQLRowType cashRowType = new SQLRowType();

  static {
    //Totales de los apuntes de la caja.
    cashRowType.add("COBROSEFECTIVO", 3);
    cashRowType.add("COBROSBONO", 3);
    cashRowType.add("COBROSTARJETA", 3);
    cashRowType.add("PAGOSEFECTIVO", 3);
    //Números y totales de los documentos de la caja.
    cashRowType.add("TICKETNUM", 4);
    // TICKETINI and TICKETFIN hold the lowest and highest ticket number seen; they stay null until
    // the first ticket is counted, and keepMinimum and keepMaximum rely on that.
    cashRowType.add("TICKETINI", 4);
    cashRowType.add("TICKETFIN", 4);
    cashRowType.add("TICKETTOT", 3);
    cashRowType.add("FACTURANUM", 4);
    cashRowType.add("FACTURAINI", 4);
    cashRowType.add("FACTURAFIN", 4);
    cashRowType.add("FACTURATOT", 3);
    cashRowType.add("NOTANUM", 4);
    cashRowType.add("NOTATOT", 3);
    cashRowType.add("ALBNUM", 4);
    cashRowType.add("ALBTOT", 3);
    //Datos de la caja.
    cashRowType.add("CAMBIOINI", 3);
    cashRowType.add("CAMBIOFIN", 3);
    cashRowType.add("RETIRADO", 3);
  }

  /**
   * Ejecuta un comando de validar, postear, salvar o borrar una caja.
   * @param command objeto con la información.
   */
  @Override
  public void execute(XArray command) throws SQLException {
    // A two-element command is (operation, closing map); any other size is read as warehouse,
    // register, date and time.
    if (command.size() == 2) {
      String operation = ((String) command.get(0));
      XMap map = (XMap) command.get(1);
      // Only SELECT sets hasResult again, so after INSERT or DELETE nextRow returns null.
      hasResult = false;
      // resetState also turns checkingOpenTickets on, so a SELECT fails as soon as the ticket scan
      // meets a parked ticket.
      resetState();
      switch (operation) {
        case "SELECT": selectCash(map); break;
        case "INSERT": insertCash(map); break;
        case "DELETE": deleteCash(map); break;
        default: throw new AssertionError();
      }
    }
    else {
      // Positional parsing; the assert checks that the command has exactly four values. The local
      // lastDate and lastTime shadow the fields and act only as upper bounds.
      int i = 0;
      Integer almacen = (Integer) command.get(i++);
      Integer numero = (Integer) command.get(i++);
      XDate lastDate = XDate.get(command.get(i++));
      XTime lastTime = XTime.get(command.get(i++));
      assert i == command.size();
      calculateTotals(almacen, numero, lastDate, lastTime);
    }
  }

  /**
   * Calcula los totales de un arqueo de caja.
   * @param almacen número del almacén de la caja.
   * @param numero número de la caja.
   * @param lastDate fecha del arqueo; si es != null, no se cuentan los apuntes posteriores.
   * @param lastTime hora del arqueo; si es != null, no se cuentan los apuntes posteriores.
   */
  public void calculateTotals(Integer almacen, Integer numero, XDate lastDate,
                XTime lastTime) throws SQLException {
    // Order matters: resetState must run first, and then the parked-ticket check is switched off,
    // because resetState turns it back on. hasResult is set so that nextRow returns these totals.
    // readCashChange must come before the add methods, because it sets the fields lastDate and
    // lastTime that their queries use as the lower bound.
    resetState();
    checkingOpenTickets = false;
    hasResult = true;
    readCashChange(almacen, numero, lastDate, lastTime);
    addTicketTotals(almacen, numero, lastDate, lastTime);
    addDeliveryNoteTotals(almacen, numero, lastDate, lastTime);
    addCollectionTotals(almacen, numero, lastDate, lastTime);
    addPaymentTotals(almacen, numero, lastDate, lastTime);
  }

  private void resetState() {
    checkingOpenTickets = true;
    lastDate = null;
    lastTime = null;
    entryNumber = null;
    lineCounter = 1;
    cardSettlements.clear();
    cashTotals.set("CAMBIOINI", Amounts.ZERO);
    cashTotals.set("CAMBIOFIN", Amounts.ZERO);
    cashTotals.set("RETIRADO", Amounts.ZERO);
    cashTotals.set("COBROSEFECTIVO", Amounts.ZERO);
    cashTotals.set("COBROSBONO", Amounts.ZERO);
    cashTotals.set("COBROSTARJETA", Amounts.ZERO);
    cashTotals.set("PAGOSEFECTIVO", Amounts.ZERO);
    cashTotals.set("TICKETNUM", 0);
    cashTotals.setNull("TICKETINI");
    cashTotals.setNull("TICKETFIN");
    cashTotals.set("TICKETTOT", Amounts.ZERO);
    cashTotals.set("FACTURANUM", 0);
    cashTotals.setNull("FACTURAINI");
    cashTotals.setNull("FACTURAFIN");
    cashTotals.set("FACTURATOT", Amounts.ZERO);
    cashTotals.set("NOTANUM", 0);
    cashTotals.set("NOTATOT", Amounts.ZERO);
    cashTotals.set("ALBNUM", 0);
    cashTotals.set("ALBTOT", Amounts.ZERO);
  }

  /**
   * Reads at most two closings, newest first, which is why the fetch size is 2. The first row must
   * be exactly the requested closing: its CAMBIO becomes CAMBIOFIN and its RETIRADO is copied. The
   * next row is the previous closing, which supplies CAMBIOINI and the lower bound. Example:
   * closings at 10:00 and 18:00 on one day, request 18:00 gives CAMBIOFIN from 18:00, with
   * CAMBIOINI and the bound from 10:00. If the first row does not match, the totals keep their
   * reset values and the bound stays null.
   */
  private void readCashChange(Integer almacen, Integer numero, XDate lastDate, XTime lastTime)
    throws SQLException {
    if (cashSelectStmt == null) {
      cashSelectStmt = prepare("SELECT FECHA,HORA,CAMBIO,RETIRADO " +
                                       "FROM CAJASPVA ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC,HORA DESC " +
                                       "INDEX ALMACEN=?,NUMERO=?,FECHA>?,HORA>?");
      cashSelectStmt.setFetchSize(2);
    }
    int i = 1;
    cashSelectStmt.setObject(i++, almacen);
    cashSelectStmt.setObject(i++, numero);
    cashSelectStmt.setObject(i++, lastDate);
    cashSelectStmt.setObject(i++, lastTime);
    ResultSet rs = cashSelectStmt.executeQuery();
    if (rs.next() && sameValue(lastDate, rs.getObject("FECHA")) && sameValue(lastTime, rs.getObject("HORA"))) {
      cashTotals.set("CAMBIOFIN", rs, "CAMBIO");
      cashTotals.set("RETIRADO", rs);
      if (rs.next()) {
        cashTotals.set("CAMBIOINI", rs, "CAMBIO"); //CAMBIO es CAMBIOFIN de la anterior caja.
        this.lastDate = (XDate) rs.getObject("FECHA");
        this.lastTime = (XTime) rs.getObject("HORA");
      }
    }
  }

  /**
   * True only when the row's FECHA is strictly after lastDate; a null lastDate means no upper
   * bound. Callers stop scanning on true, because the queries order rows by FECHA ascending, so no
   * later row can fall within the bound.
   */
  private boolean isAfterDate(ResultSet rs, XDate lastDate) throws SQLException {
    if (lastDate == null) {
      return false;
    }
    return ((XDate) rs.getObject("FECHA")).compareTo(lastDate) > 0;
  }

  /**
   * True when the row is on the bound day but at a later time. Callers use continue rather than
   * return, because the queries do not order by HORA, so a later row on the same day may still be
   * earlier. Date and time must both be null or both be set.
   */
  private boolean isAfterDateTime(ResultSet rs, XDate lastDate, XTime lastTime) throws SQLException {
    if (lastDate == null || lastTime == null) {
      assert lastDate == null && lastTime == null;
      return false;
    }
    assert lastDate != null && lastTime != null;
    XDate date = (XDate) rs.getObject("FECHA");
    XTime time = (XTime) rs.getObject("HORA");
    return date.compareTo(lastDate) == 0 && time.compareTo(lastTime) > 0;
  }

  /**
   * SELECT: totals of the still-open register, from the latest stored closing up to now; hasResult
   * is set only after the sums succeed.
   */
  private void selectCash(XMap key) throws SQLException {
    Integer almacen = key.getInteger("ALMACEN");
    Integer numero = key.getInteger("NUMERO");
    calculateCurrentTotals(almacen, numero);
    hasResult = true;
  }

  /**
   * refreshCashTotals must run first to set the lower bound and CAMBIOINI; the null arguments
   * leave the sums with no upper bound.
   */
  private void calculateCurrentTotals(Integer almacen, Integer numero) throws SQLException {
    refreshCashTotals(almacen, numero);
    addTicketTotals(almacen, numero, null, null);
    addDeliveryNoteTotals(almacen, numero, null, null);
    addCollectionTotals(almacen, numero, null, null);
    addPaymentTotals(almacen, numero, null, null);
  }

  /**
   * Order: checkTickets runs first. hasLaterClosing also loads the latest closing as the lower
   * bound. checkUnchanged recomputes the totals and compares them with the submitted map. The
   * CAJASPVA row is inserted last so that it carries the entryNumber left by postToAccounting. The
   * rule is that only a closing at or after the latest stored one, with no later cashbox, can be
   * inserted.
   */
  private void insertCash(XMap apunte) throws SQLException {
    checkTickets(apunte);
    if (hasLaterClosing(apunte)) {
      throw new SQLException("Hay un arqueo posterior.");
    }
    else if (hasLaterCashbox(apunte)) {
      throw new SQLException("Hay una caja posterior.");
    }
    else { //Es el último arqueo.
      checkUnchanged(apunte);
      checkParkedTickets(apunte);
      saveCashbox(apunte);
      postToAccounting(apunte);
      insertCashRecord(apunte);
    }
  }

  /**
   * The refresh inside hasLaterClosing loads the ASIENTO of the latest stored closing into
   * entryNumber, and discardEntry then deletes that journal entry after the row itself is removed.
   */
  private void deleteCash(XMap apunte) throws SQLException {
    checkTickets(apunte);
    if (hasLaterClosing(apunte)) {
      throw new SQLException("No es el último arqueo.");
    }
    else if (hasLaterCashbox(apunte)) {
      throw new SQLException("Hay una caja posterior.");
    }
    if (cashDeleteStmt == null) {
      cashDeleteStmt = prepare("DELETE FROM CAJASPVA " +
                        "WHERE ALMACEN=? AND NUMERO=? AND FECHA=? AND HORA=?");
    }
    int i = 1;
    cashDeleteStmt.setObject(i++, apunte.get("ALMACEN"));
    cashDeleteStmt.setObject(i++, apunte.get("NUMERO"));
    cashDeleteStmt.setObject(i++, apunte.get("FECHA"));
    cashDeleteStmt.setObject(i++, apunte.get("HORA"));
    cashDeleteStmt.executeUpdate();
    discardEntry();
  }

  /**
   * Fails if the register has any ticket of TIPO 'A'; only existence matters, so the fetch size is
   * 1.
   */
  private void checkParkedTickets(XMap apunte) throws SQLException {
    Integer almacen = apunte.getInteger("ALMACEN");
    Integer numero = apunte.getInteger("NUMERO");
    if (openTicketsStmt == null) {
      openTicketsStmt = prepare("SELECT FECHA FROM TICKETS WHERE TIPO='A' " +
                          "ORDER BY ALMACEN,CAJA,FECHA INDEX ALMACEN=?,CAJA=?");
      openTicketsStmt.setFetchSize(1);
    }
    int i = 1;
    openTicketsStmt.setObject(i++, almacen);
    openTicketsStmt.setObject(i++, numero);
    ResultSet rs = openTicketsStmt.executeQuery();
    if (rs.next()) {
      throw parkedTicketsError();
    }
  }

  /**
   * Binds the fields lastDate and lastTime, not the caller's upper bound: rows after the bound
   * date, or on the bound date after the bound time. The first three parameters feed the WHERE
   * clause and the last three feed the INDEX clause. Rows come joined with the customer contact
   * and the card table, so that the C.CUENTA, B.CUENTA and B.AGRUPAR columns are available.
   */
  private ResultSet queryTicketSales(Integer almacen, Integer numero) throws SQLException {
    if (salesTicketsStmt == null) {
      salesTicketsStmt = prepare(
        "SELECT ALMACEN," +
        "CAJA," +
        "FECHA," +
        "HORA," +
        "NUMERO," +
        "TIPO," +
        "TOTAL," +
        "ENTREGADO," +
        "BONO," +
        "BANTARJETA," +
        "C.CUENTA," +
        "BANTARJETA," +
        "B.CUENTA," +
        "B.AGRUPAR " +
        "FROM TICKETS,CONTACTOS C,BANTARJETAS B " +
        "WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO AND BANTARJETA=B.CODIGO AND " +
        "(FECHA>? OR FECHA=? AND HORA>?) ORDER BY ALMACEN,CAJA,FECHA " +
        "INDEX ALMACEN=?,CAJA=?,FECHA>?");
    }
    int i = 1;
    salesTicketsStmt.setObject(i++, lastDate);
    salesTicketsStmt.setObject(i++, lastDate);
    salesTicketsStmt.setObject(i++, lastTime);
    salesTicketsStmt.setObject(i++, almacen);
    salesTicketsStmt.setObject(i++, numero);
    salesTicketsStmt.setObject(i++, lastDate);
    return salesTicketsStmt.executeQuery();
  }

  /**
   * Parked tickets are handled before the date checks, so with checking on, any parked ticket
   * fails the whole computation. Notes ('N') only add to NOTANUM and NOTATOT and never count as
   * collections. Tickets ('T') and invoices ('F') update their count, total and number range, and
   * then split into cash, card and voucher.
   */
  private void addTicketTotals(Integer almacen, Integer numero, XDate lastDate, XTime lastTime)
      throws SQLException {
    ResultSet rs = queryTicketSales(almacen, numero);
    while (rs.next()) {
      String tipo = rs.getString("TIPO");
      if ("A".equals(tipo)) {
        if (checkingOpenTickets) {
          throw parkedTicketsError();
        }
        continue;
      }
      else if (isAfterDate(rs, lastDate)) {
        return;
      }
      else if (isAfterDateTime(rs, lastDate, lastTime)) {
        continue;
      }
      Integer documento = (Integer) rs.getObject("NUMERO");
      BigDecimal total = rs.getBigDecimal("TOTAL");
      BigDecimal efectivo = getDecimalOrZero(rs, "ENTREGADO");
      BigDecimal bono = getDecimalOrZero(rs, "BONO");
      if ("N".equals(tipo)) {
        cashTotals.add("NOTANUM", 1);
        cashTotals.add("NOTATOT", total);
      }
      else {
        if ("T".equals(tipo)) {
          cashTotals.add("TICKETNUM", 1);
          cashTotals.add("TICKETTOT", total);
          keepMinimum("TICKETINI", documento);
          keepMaximum("TICKETFIN", documento);
        }
        else {
          assert "F".equals(tipo);
          cashTotals.add("FACTURANUM", 1);
          cashTotals.add("FACTURATOT", total);
          keepMinimum("FACTURAINI", documento);
          keepMaximum("FACTURAFIN", documento);
        }
        // Payment split, worked example: total 50, voucher 5. Without a card, cash is 45. With a
        // card and ENTREGADO 0, card is 45. With a card and ENTREGADO 20, cash is 20 and card is
        // 50 − 25 = 25. The voucher always adds 5 to COBROSBONO.
        if (rs.getObject("BANTARJETA") == null) {
          cashTotals.add("COBROSEFECTIVO", total.subtract(bono));
        }
        else if (efectivo.signum() == 0) {
          cashTotals.add("COBROSTARJETA", total.subtract(bono));
        }
        else {
          cashTotals.add("COBROSEFECTIVO", efectivo);
          cashTotals.add("COBROSTARJETA", total.subtract(efectivo.add(bono)));
        }
        cashTotals.add("COBROSBONO", bono);
      }
    }
  }

  /**
   * A null ENTREGADO or BONO counts as zero, so the subtractions above never see null.
   */
  private BigDecimal getDecimalOrZero(ResultSet rs, String columna) throws SQLException {
    BigDecimal decimal = rs.getBigDecimal(columna);
    return decimal == null ? Amounts.ZERO : decimal;
  }

  /**
   * The WHERE and INDEX clauses use the field bounds (this.lastDate), while the loop checks the
   * parameter upper bounds. Each delivery note adds 1 to ALBNUM and its A.TOTALBARAN to ALBTOT; it
   * adds nothing to the collection totals.
   */
  private void addDeliveryNoteTotals(Integer almacen, Integer numero, XDate lastDate, XTime lastTime)
      throws SQLException {
    if (albaranesStmt == null) {
      albaranesStmt = prepare("SELECT FECHA,HORA,A.TOTALBARAN " +
                        "FROM CAJASALB,VENALBARANES A " +
                        "WHERE ALBANYO=A.ANYO AND ALBSERIE=A.SERIE AND ALBNUMERO=A.NUMERO AND " +
                        "(FECHA>? OR FECHA=? AND HORA>?) ORDER BY ALMACEN,NUMERO,FECHA " +
                        "INDEX ALMACEN=?,NUMERO=?,FECHA>?");
    }
    int i = 1;
    albaranesStmt.setObject(i++, this.lastDate);
    albaranesStmt.setObject(i++, this.lastDate);
    albaranesStmt.setObject(i++, this.lastTime);
    albaranesStmt.setObject(i++, almacen);
    albaranesStmt.setObject(i++, numero);
    albaranesStmt.setObject(i++, this.lastDate);
    ResultSet rs = albaranesStmt.executeQuery();
    while (rs.next()) {
      if (isAfterDate(rs, lastDate)) {
        return;
      }
      else if (isAfterDateTime(rs, lastDate, lastTime)) {
        continue;
      }
      cashTotals.add("ALBNUM", 1);
      cashTotals.add("ALBTOT", rs.getBigDecimal("A.TOTALBARAN"));
    }
  }

  /**
   * Collections registered at the register: those without BANTARJETA count as cash, the rest as
   * card.
   */
  private void addCollectionTotals(Integer almacen, Integer numero, XDate lastDate, XTime lastTime)
      throws SQLException {
    if (cardCollectionsStmt == null) {
      cardCollectionsStmt = prepare("SELECT FECHA,HORA,BANTARJETA,C.IMPORTE " +
                              "FROM CAJASCOB,COBROS C " +
                              "WHERE COBRO=C.CODIGO AND " +
                              "(FECHA>? OR FECHA=? AND HORA>?) ORDER BY ALMACEN,NUMERO,FECHA " +
                              "INDEX ALMACEN=?,NUMERO=?,FECHA>?");
    }
    int i = 1;
    cardCollectionsStmt.setObject(i++, this.lastDate);
    cardCollectionsStmt.setObject(i++, this.lastDate);
    cardCollectionsStmt.setObject(i++, this.lastTime);
    cardCollectionsStmt.setObject(i++, almacen);
    cardCollectionsStmt.setObject(i++, numero);
    cardCollectionsStmt.setObject(i++, this.lastDate);
    ResultSet rs = cardCollectionsStmt.executeQuery();
    while (rs.next()) {
      if (isAfterDate(rs, lastDate)) {
        return;
      }
      else if (isAfterDateTime(rs, lastDate, lastTime)) {
        continue;
      }
      // No upper bound is applied when lastDate is null, so every row after the lower bound is
      // counted.
      BigDecimal importe = rs.getBigDecimal("C.IMPORTE");
      if (rs.getObject("BANTARJETA") == null) {
        cashTotals.add("COBROSEFECTIVO", importe);
      }
      else {
        cashTotals.add("COBROSTARJETA", importe);
      }
    }
  }

  /**
   * The *= operator is an outer join, so movements without a contact still return, with a null
   * C.CUENTA; postCashMovements falls back to posAccount in that case. Parameters are bound the
   * same way as in queryTicketSales.
   */
  private ResultSet queryPayments(Integer almacen, Integer numero) throws SQLException {
    if (cashPaymentsStmt == null) {
      cashPaymentsStmt = prepare("SELECT FECHA,HORA,TIPO,IMPORTE,OBSERV,C.CUENTA FROM CAJASCPV,CONTACTOS C " +
                           "WHERE CONTIP*=C.TIPO AND CONCOD*=C.CODIGO AND " +
                           "(FECHA>? OR FECHA=? AND HORA>?) ORDER BY ALMACEN,NUMERO,FECHA " +
                           "INDEX ALMACEN=?,NUMERO=?,FECHA>?");
    }
    int i = 1;
    cashPaymentsStmt.setObject(i++, lastDate);
    cashPaymentsStmt.setObject(i++, lastDate);
    cashPaymentsStmt.setObject(i++, lastTime);
    cashPaymentsStmt.setObject(i++, almacen);
    cashPaymentsStmt.setObject(i++, numero);
    cashPaymentsStmt.setObject(i++, lastDate);
    return cashPaymentsStmt.executeQuery();
  }

  /**
   * Type 'C' adds to cash collections and 'P' adds to cash payments; any other type raises
   * AssertionError.
   */
  private void addPaymentTotals(Integer almacen, Integer numero, XDate lastDate, XTime lastTime)
      throws SQLException {
    ResultSet rs = queryPayments(almacen, numero);
    while (rs.next()) {
      if (isAfterDate(rs, lastDate)) {
        return;
      }
      else if (isAfterDateTime(rs, lastDate, lastTime)) {
        continue;
      }
      String tipo = rs.getString("TIPO");
      BigDecimal importe = rs.getBigDecimal("IMPORTE");
      if ("C".equals(tipo)) {
        cashTotals.add("COBROSEFECTIVO", importe);
      }
      else if ("P".equals(tipo)) {
        cashTotals.add("PAGOSEFECTIVO", importe);
      }
      else {
        throw new AssertionError();
      }
    }
  }

  /**
   * Runs the attached helper for the register named in the closing map before any other check.
   */
  private void checkTickets(XMap apunte) throws SQLException {
    if (ticketTotals == null) {
      (ticketTotals = new CashCloseChecker()).attach(this);
    }
    ticketTotals.updateRegister(apunte.getInteger("ALMACEN"), apunte.getInteger("NUMERO"));
  }

  /**
   * Loads the latest stored closing for the register and sets the lower bound, its entryNumber,
   * and CAMBIOINI. The last closing's CAMBIO, which is the closing change written by
   * insertCashRecord, becomes the opening change of the next one. With no stored closing, all
   * these stay as resetState left them.
   */
  private void refreshCashTotals(Integer almacen, Integer numero)
      throws SQLException {
    if (lastCashStmt == null) {
      lastCashStmt = prepare("SELECT FECHA,HORA,CAMBIO,ASIENTO FROM CAJASPVA " +
                       "ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC,HORA DESC " +
                       "INDEX ALMACEN=?,NUMERO=?");
      lastCashStmt.setFetchSize(1);
    }
    lastCashStmt.setObject(1, almacen);
    lastCashStmt.setObject(2, numero);
    ResultSet rs = lastCashStmt.executeQuery();
    if (rs.next()) {
      lastDate = (XDate) rs.getObject("FECHA");
      lastTime = (XTime) rs.getObject("HORA");
      entryNumber = (Integer) rs.getObject("ASIENTO");
      cashTotals.set("CAMBIOINI", rs, "CAMBIO");
    }
  }

  /**
   * True when the latest stored closing is strictly later than the map's FECHA and HORA. Example:
   * stored at 18:00 and requested at 12:00 on the same day gives true; an equal date and time
   * gives false. The lastTime comparison assumes that a non-null lastDate comes with a non-null
   * lastTime.
   */
  private boolean hasLaterClosing(XMap apunte) throws SQLException {
    refreshCashTotals(apunte.getInteger("ALMACEN"), apunte.getInteger("NUMERO"));
    if (lastDate != null) {
      int diffDate = lastDate.compareTo(apunte.getDate("FECHA"));
      int diffTime = lastTime.compareTo(apunte.getTime("HORA"));
      return diffDate > 0 || diffDate == 0 && diffTime > 0;
    }
    return false;
  }

  /**
   * True if CAJASPVH has any row for the register that the INDEX clause places after the closing
   * date and whose FECHA differs from that date. Only existence is read, hence the fetch size of
   * 1.
   */
  private boolean hasLaterCashbox(XMap apunte) throws SQLException {
    if (cashBoxesStmt == null) {
      cashBoxesStmt = prepare("SELECT ALMACEN FROM CAJASPVH WHERE FECHA<>?" +
                        "ORDER BY ALMACEN,NUMERO,FECHA " +
                        "INDEX ALMACEN=?,NUMERO=?,FECHA>?");
      cashBoxesStmt.setFetchSize(1);
    }
    int i = 1;
    cashBoxesStmt.setObject(i++, apunte.get("FECHA"));
    cashBoxesStmt.setObject(i++, apunte.get("ALMACEN"));
    cashBoxesStmt.setObject(i++, apunte.get("NUMERO"));
    cashBoxesStmt.setObject(i++, apunte.get("FECHA"));
    return cashBoxesStmt.executeQuery().next();
  }

  /**
   * Recomputes the current totals and requires CAMBIOINI and the four collection and payment sums
   * in the map to match them; otherwise it throws SQLException. CAMBIOFIN, RETIRADO and
   * DIFERENCIAS are not compared. Instead DIFERENCIAS must equal CAMBIOFIN + RETIRADO − (CAMBIOINI
   * + COBROSEFECTIVO − PAGOSEFECTIVO), or an AssertionError is raised. Example: opening 100, cash
   * 300, payments 50, final 120, withdrawn 225 gives 345 − 350 = −5.
   */
  private void checkUnchanged(XMap apunte) throws SQLException {
    Integer almacen = apunte.getInteger("ALMACEN");
    Integer numero = apunte.getInteger("NUMERO");
    calculateCurrentTotals(almacen, numero); //Actualiza los totales calculados de cashTotals.
    BigDecimal cambioIni = apunte.getBigDecimal("CAMBIOINI");
    BigDecimal cambioFin = apunte.getBigDecimal("CAMBIOFIN");
    BigDecimal retirado = apunte.getBigDecimal("RETIRADO");
    BigDecimal cobrosEfectivo = apunte.getBigDecimal("COBROSEFECTIVO");
    BigDecimal cobrosBono = apunte.getBigDecimal("COBROSBONO");
    BigDecimal cobrosTarjeta = apunte.getBigDecimal("COBROSTARJETA");
    BigDecimal pagosEfectivo = apunte.getBigDecimal("PAGOSEFECTIVO");
    BigDecimal diferencias = apunte.getBigDecimal("DIFERENCIAS");
    if (sameValue(cambioIni, cashTotals.getBigDecimal("CAMBIOINI")) &&
        sameValue(cobrosEfectivo, cashTotals.getBigDecimal("COBROSEFECTIVO")) &&
        sameValue(cobrosBono, cashTotals.getBigDecimal("COBROSBONO")) &&
        sameValue(cobrosTarjeta, cashTotals.getBigDecimal("COBROSTARJETA")) &&
        sameValue(pagosEfectivo, cashTotals.getBigDecimal("PAGOSEFECTIVO"))) {
      if (diferencias.compareTo(cambioFin.add(retirado).subtract(
          cambioIni.add(cobrosEfectivo).subtract(pagosEfectivo))) != 0) {
        throw new AssertionError();
      }
    }
    else {
      throw new SQLException("Hay cambios en la caja: " + almacen + "." + numero);
    }
  }

  private SQLException parkedTicketsError() {
    return new SQLException("No se puede hacer el arqueo de caja porque hay tickets aparcados.");
  }

  /**
   * Delegates to the attached helper with the register and the closing date.
   */
  private void saveCashbox(XMap apunte) throws SQLException {
    if (cashDepositPoster == null) {
      (cashDepositPoster = new CashboxSaver()).attach(this);
    }
    cashDepositPoster.saveCashbox(apunte.getInteger("ALMACEN"), apunte.getInteger("NUMERO"), apunte.getDate("FECHA"));
  }

  /**
   * When the map's ASIENTO flag is false, entryNumber is cleared so the stored closing carries no
   * entry. readAccounts must come first because every posting uses its accounts, and createEntry
   * must follow so that lines get the entry number. Card settlements go last because postTickets
   * fills cardSettlements. finishEntry drops the entry if no line was written.
   */
  private void postToAccounting(XMap apunte) throws SQLException {
    if (!apunte.getBoolean("ASIENTO")) {
      //No hay contabilidad.
      entryNumber = null;
      return;
    }
    entryDate = apunte.getDate("FECHA"); //Debe ser antes de otros métodos.
    readAccounts(apunte);
    createEntry(apunte);
    postTickets(apunte);
    postCashMovements(apunte);
    postWithdrawal(apunte);
    postDifferences(apunte);
    postCardSettlements();
    finishEntry();
  }

  /**
   * Reads one row: the register's accounts joined with parameter rows of code 1 and the register's
   * customer contact. The result of rs.next() is not checked, so a missing row surfaces in the
   * getString calls.
   */
  private void readAccounts(XMap apunte) throws SQLException {
    if (accountingConfigStmt == null) {
      accountingConfigStmt = prepare("SELECT IVASFAC," +
                               "CUENTACAJA,CUDFCAJA," +
                               "CUENTACPV,CUENTABONO,PARCYP.CUENTACAJA," +
                               "PARTPV.CONEFECTIVO,PARTPV.CONBONO,PARTPV.CONTARJETA," +
                               "PARTPV.CONVARIOS,PARTPV.CONCIERRE,C.CUENTA " +
                               "FROM CAJASPV,PARCYP,PARTPV,CONTACTOS C " +
                               "WHERE ALMACEN=? AND NUMERO=? AND " +
                               "1=PARCYP.CODIGO AND 1=PARTPV.CODIGO AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
    }
    accountingConfigStmt.setObject(1, apunte.getInteger("ALMACEN"));
    accountingConfigStmt.setObject(2, apunte.getInteger("NUMERO"));
    ResultSet rs = accountingConfigStmt.executeQuery();
    rs.next();
    ivaSalesCode = rs.getString("IVASFAC");
    cashAccount = rs.getString("CUENTACAJA");
    cashDiffAccount = rs.getString("CUDFCAJA");
    posAccount = rs.getString("CUENTACPV");
    voucherAccount = rs.getString("CUENTABONO");
    defaultCashAccount = rs.getString("PARCYP.CUENTACAJA");
    customerAccount = rs.getString("C.CUENTA");
    cashConceptCode = (Integer) rs.getObject("PARTPV.CONEFECTIVO");
    voucherConceptCode = (Integer) rs.getObject("PARTPV.CONBONO");
    cardConceptCode = (Integer) rs.getObject("PARTPV.CONTARJETA");
    miscConceptCode = (Integer) rs.getObject("PARTPV.CONVARIOS");
    closingConceptCode = (Integer) rs.getObject("PARTPV.CONCIERRE");
  }

  /**
   * The journal comes from PARIVA code 1; the entry header is saved first and its CODIGO, read
   * after save, becomes entryNumber for every line.
   */
  private void createEntry(XMap apunte) throws SQLException {
    if (diaryStmt == null) {
      diaryStmt = prepare("SELECT DIARIOR FROM PARIVA WHERE CODIGO=1");
    }
    ResultSet rs = diaryStmt.executeQuery();
    rs.next();
    Integer diario = (Integer) rs.getObject("DIARIOR");
    if (diaryEntry == null) {
      (diaryEntry = new JournalEntry()).attach(this);
    }
    diaryEntry.defineTable();
    SQLRow registro = diaryEntry.getRow();
    registro.set("FECHA", apunte.getDate("FECHA"));
    registro.set("DIARIO", diario);
    diaryEntry.save();
    entryNumber = registro.getInteger("CODIGO");
  }

  /**
   * A second pass over the same ticket query used for the totals, starting from the lower bound
   * set during checkUnchanged. Notes are skipped, a parked ticket fails, invoices are posted one
   * by one, and tickets are summed into three totals. Card tickets are also posted individually or
   * per grouped account.
   */
  private void postTickets(XMap apunte) throws SQLException {
    Integer almacen = apunte.getInteger("ALMACEN");
    Integer numero = apunte.getInteger("NUMERO");
    BigDecimal cobrosEfectivo = Amounts.ZERO;
    BigDecimal cobrosBono = Amounts.ZERO;
    BigDecimal cobrosTarjetas = Amounts.ZERO;
    Map agruparTotales = new TreeMap();
    ResultSet rs = queryTicketSales(almacen, numero);
    while (rs.next()) {
      String tipo = rs.getString("TIPO");
      if ("N".equals(tipo)) {
        continue;
      }
      else if ("A".equals(tipo)) {
        throw parkedTicketsError();
      }
      else if ("F".equals(tipo)) {
        postInvoice(rs);
      }
      else {
        assert "T".equals(tipo);
        BigDecimal total = rs.getBigDecimal("TOTAL");
        BigDecimal bono = getDecimalOrZero(rs, "BONO");
        cobrosBono = cobrosBono.add(bono);
        if (rs.getObject("BANTARJETA") == null) {
          cobrosEfectivo = cobrosEfectivo.add(total.subtract(bono));
        }
        else {
          BigDecimal efectivo = getDecimalOrZero(rs, "ENTREGADO");
          cobrosEfectivo = cobrosEfectivo.add(efectivo);
          BigDecimal tarjeta = total.subtract(efectivo.add(bono));
          cobrosTarjetas = cobrosTarjetas.add(tarjeta);
          postCardTicket(almacen, numero, rs, tarjeta, agruparTotales);
        }
      }
    }
    postGroupedCards(almacen, numero, agruparTotales);
    postTicketTotals(almacen, numero, cobrosEfectivo, cobrosBono, cobrosTarjetas);
  }

  /**
   * Posts a balanced pair of lines: a debit to cash (or the card's account when BANTARJETA is set)
   * and a credit to the customer account, with the document built from the sales IVA code and the
   * invoice number. Card invoices also feed the card settlement.
   */
  private void postInvoice(ResultSet rs) throws SQLException {
    Integer bantarjeta = (Integer) rs.getObject("BANTARJETA");
    String cuenta = bantarjeta == null ?
                    (cashAccount != null ? cashAccount : defaultCashAccount) :
                     rs.getString("B.CUENTA");
    Integer concepto = bantarjeta == null ? cashConceptCode : cardConceptCode;
    String docum = ivaSalesCode + "." + rs.getObject("NUMERO");
    String contrap = rs.getString("C.CUENTA");
    BigDecimal importe = rs.getBigDecimal("TOTAL");
    addJournalLine(cuenta, concepto, docum, contrap, true, importe, null);
    addJournalLine(contrap, concepto, docum, cuenta, false, importe, null);
    if (bantarjeta != null) {
      addCardTotal(bantarjeta, importe);
    }
  }

  /**
   * For a card account with AGRUPAR set, the amount is summed per account and the entry is dropped
   * when the sum returns to zero; otherwise it writes one debit line per ticket. Either way, the
   * amount joins the card settlement.
   */
  private void postCardTicket(Integer almacen, Integer numero, ResultSet rs,
                   BigDecimal tarjeta, Map agruparTotales)
      throws SQLException {
    String cuenta = rs.getString("B.CUENTA");
    if (rs.getBoolean("B.AGRUPAR")) {
      BigDecimal anterior = (BigDecimal) agruparTotales.get(cuenta);
      BigDecimal total = anterior == null ? tarjeta : anterior.add(tarjeta);
      if (total.signum() == 0) {
        agruparTotales.remove(cuenta);
      }
      else {
        agruparTotales.put(cuenta, total);
      }
    }
    else {
      Object numeroTicket = rs.getObject("NUMERO");
      String docum = "Ticket " + almacen + "." + numero + "." + numeroTicket;
      addJournalLine(cuenta, cardConceptCode, docum, customerAccount, true, tarjeta, null);
    }
    addCardTotal((Integer) rs.getObject("BANTARJETA"), tarjeta);
  }

  /**
   * One debit line per grouped card account, all carrying the register-level document.
   */
  private void postGroupedCards(Integer almacen, Integer numero, Map agruparTotales)
      throws SQLException {
    String docum = "Ticket " + almacen + "." + numero;
    for (Map.Entry entry : (Set<Map.Entry>) agruparTotales.entrySet()) {
      String cuenta = (String) entry.getKey();
      BigDecimal tarjeta = (BigDecimal) entry.getValue();
      addJournalLine(cuenta, cardConceptCode, docum, customerAccount, true, tarjeta, null);
    }
  }

  /**
   * Posts cash and voucher collections as debit/credit pairs. The voucher account falls back to
   * the cash account. The card total is a single credit to the customer that balances the card
   * debits written by postCardTicket and postGroupedCards. Zero totals produce no lines.
   */
  private void postTicketTotals(Integer almacen, Integer numero, BigDecimal cobrosEfectivo,
                   BigDecimal cobrosBono, BigDecimal cobrosTarjetas)
      throws SQLException {
    String docum = "Ticket " + almacen + "." + numero;
    String cuentaEfectivo = cashAccount != null ?
                            cashAccount :
                            defaultCashAccount;
    String cuentaBonos = voucherAccount != null ?
                         voucherAccount :
                         cuentaEfectivo;
    addJournalLine(cuentaEfectivo, cashConceptCode, docum, customerAccount, true, cobrosEfectivo, null);
    addJournalLine(customerAccount, cashConceptCode, docum, cuentaEfectivo, false, cobrosEfectivo, null);
    addJournalLine(cuentaBonos, voucherConceptCode, docum, customerAccount, true, cobrosBono, null);
    addJournalLine(customerAccount, voucherConceptCode, docum, cuentaBonos, false, cobrosBono, null);
    addJournalLine(customerAccount, cardConceptCode, docum, null, false, cobrosTarjetas, null);
  }

  /**
   * Each collection credits its counterpart and each payment debits it, and the net is then
   * debited once to the cash account. Example: collections 100 and a payment of 30 give a net
   * debit of 70; a negative net is posted as a negative debit. A movement without a contact
   * account uses posAccount, and fails if that is missing too.
   */
  private void postCashMovements(XMap apunte) throws SQLException {
    Integer almacen = apunte.getInteger("ALMACEN");
    Integer numero = apunte.getInteger("NUMERO");
    ResultSet rs = queryPayments(almacen, numero);
    String docum = "Caja " + almacen + "." + numero;
    String cuenta = cashAccount != null ? cashAccount : defaultCashAccount;
    BigDecimal cobrosEfectivo = Amounts.ZERO;
    while (rs.next()) {
      String tipo = rs.getString("TIPO"); //Cobro/Pago.
      BigDecimal importe = rs.getBigDecimal("IMPORTE");
      boolean esDebe;
      if ("C".equals(tipo)) {
        cobrosEfectivo = cobrosEfectivo.add(importe);
        esDebe = false;
      }
      else {
        assert "P".equals(tipo);
        cobrosEfectivo = cobrosEfectivo.subtract(importe);
        esDebe = true;
      }
      String contrap = rs.getString("C.CUENTA");
      if (contrap == null) {
        contrap = posAccount;
        if (posAccount == null) {
          throw new SQLException("No se ha indicado la cuenta de cobros y pagos varios.\n" + docum);
        }
      }
      addJournalLine(contrap, miscConceptCode, docum, cuenta, esDebe, importe, rs.getString("OBSERV"));
    }
    addJournalLine(cuenta, miscConceptCode, docum, null, true, cobrosEfectivo, null);
  }

  /**
   * With a bank, the withdrawn amount moves from the cash account to the bank's account. Without a
   * bank, it moves from the register's own cash account to the default one, but only when the two
   * differ. Otherwise nothing is posted.
   */
  private void postWithdrawal(XMap apunte) throws SQLException {
    Integer almacen = apunte.getInteger("ALMACEN");
    Integer numero = apunte.getInteger("NUMERO");
    Integer banco = apunte.getInteger("BANCO");
    BigDecimal retirado = apunte.getBigDecimal("RETIRADO");
    String docum = "Retirado caja " + almacen + "." + numero;
    if (banco != null) {
      String cuentaBanco = getBankAccount(banco);
      String cuentaBase = cashAccount != null ?
                          cashAccount :
                          defaultCashAccount;
      addJournalLine(cuentaBanco, closingConceptCode, docum, cuentaBase, true, retirado, null);
      addJournalLine(cuentaBase, closingConceptCode, docum, cuentaBanco, false, retirado, null);
    }
    else if (cashAccount != null && !cashAccount.equals(defaultCashAccount)) {
      addJournalLine(defaultCashAccount, closingConceptCode, docum, cashAccount, true, retirado, null);
      addJournalLine(cashAccount, closingConceptCode, docum, defaultCashAccount, false, retirado, null);
    }
  }

  /**
   * Looks up the bank contact (TIPO 'B'); the result of rs.next() is not checked.
   */
  private String getBankAccount(Integer codigo) throws SQLException {
    if (bankAccountStmt == null) {
      bankAccountStmt = prepare("SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?");
    }
    bankAccountStmt.setObject(1, codigo);
    ResultSet rs = bankAccountStmt.executeQuery();
    rs.next();
    return rs.getString("CUENTA");
  }

  /**
   * The difference account is required even when DIFERENCIAS is zero, because the check comes
   * before addJournalLine skips zero values. A negative difference is posted as a negative amount
   * on the same sides.
   */
  private void postDifferences(XMap apunte) throws SQLException {
    Integer almacen = apunte.getInteger("ALMACEN");
    Integer numero = apunte.getInteger("NUMERO");
    BigDecimal diferencias = apunte.getBigDecimal("DIFERENCIAS");
    String docum = "Diferen. caja " + almacen + "." + numero;
    String cuentaBase = cashAccount != null ?
                        cashAccount :
                        defaultCashAccount;
    if (cashDiffAccount == null) {
      throw new SQLException("No se ha indicado la cuenta de diferencias de caja.");
    }
    addJournalLine(cuentaBase, closingConceptCode, docum, cashDiffAccount, true, diferencias, null);
    addJournalLine(cashDiffAccount, closingConceptCode, docum, cuentaBase, false, diferencias, null);
  }

  /**
   * One CardAccount per card code is created on first sale, with the prepared fee statement, and
   * kept in cardSettlements; each sale is added to it.
   */
  private void addCardTotal(Integer codigoTarjeta, BigDecimal importe) throws SQLException {
    if (cardFeeStmt == null) {
      cardFeeStmt = prepare("SELECT CUENTA,CTABANCO,CTACOMIS,COMISPOR,COMISFIX " +
                      "FROM BANTARJETAS WHERE CODIGO=?");
    }
    CardAccount card = (CardAccount) cardSettlements.get(codigoTarjeta);
    if (card == null) {
      card = new CardAccount(cardFeeStmt, codigoTarjeta);
      cardSettlements.put(codigoTarjeta, card);
    }
    card.addSale(importe);
  }

  /**
   * Cards with zero commission, or with no bank or commission account, are skipped and get no
   * settlement lines.
   */
  private void postCardSettlements() throws SQLException {
    for (CardAccount card : (Collection<CardAccount>) cardSettlements.values()) {
      if (card.totalCommission.signum() == 0) {
        continue;
      }
      else if (card.bankAccount == null || card.commissionAccount == null) {
        //Faltan las cuentas de bancos o comisiones.
        continue;
      }
      postCardSettlement(card);
    }
  }

  /**
   * The bank receives the total minus the commission, the commission account gets the commission,
   * and the card account is credited the total, so the three lines balance. Example: total 1000
   * and commission 15 give 985 + 15 = 1000.
   */
  private void postCardSettlement(CardAccount card) throws SQLException {
    Integer concepto = 9;
    String docum = "Tarjeta " + card.cardNumber;
    BigDecimal pagado = card.totalAmount.subtract(card.totalCommission);
    addJournalLine(card.bankAccount, concepto, docum, null, true, pagado, null);
    addJournalLine(card.commissionAccount, concepto, docum, null, true, card.totalCommission, null);
    addJournalLine(card.account, concepto, docum, null, false, card.totalAmount, null);
  }

  /**
   * Zero amounts write nothing and do not consume a line number, so LINEA stays consecutive; valor
   * must not be null because signum is called on it. Each line is stamped with the current
   * entryNumber and entryDate.
   */
  private void addJournalLine(String cuenta, Integer concepto, String docum, String contrap,
                            boolean esDebe, BigDecimal valor, String observ)
      throws SQLException {
    if (valor.signum() != 0) {
      if (entryLine == null) {
        (entryLine = new JournalLine()).attach(this);
      }
      entryLine.defineTable();
      SQLRow registro = entryLine.getRow();
      registro.set("ASIENTO", entryNumber);
      registro.set("LINEA", lineCounter++);
      registro.set("FECHA", entryDate);
      registro.set("CUENTA", cuenta);
      registro.set("CONCEP", concepto);
      registro.set("DOCUM", docum);
      registro.set("CONTRAP", contrap);
      registro.set("ESDEBE", esDebe);
      registro.set("VALOR", valor);
      registro.set("OBSERV", observ);
      entryLine.updateImputation();
    }
  }

  /**
   * Runs after all postings; if no lines were written, the entry is deleted and entryNumber
   * becomes null, so the closing row is stored without an entry.
   */
  private void finishEntry() throws SQLException {
    if (!diaryEntry.hasLines()) {
      //Si el asiento se queda sin apuntes, lo borra.
      discardEntry();
    }
  }

  /**
   * Does nothing when entryNumber is null. Otherwise it finds the entry by its number, deletes it
   * and clears entryNumber.
   */
  private void discardEntry() throws SQLException {
    if (entryNumber != null) {
      if (diaryEntry == null) {
        (diaryEntry = new JournalEntry()).attach(this);
      }
      diaryEntry.defineTable();
      diaryEntry.find(new Object[]{entryNumber});
      diaryEntry.delete();
      entryNumber = null;
    }
  }

  /**
   * The CAMBIO column stores the map's CAMBIOFIN, which later reads take as the next closing's
   * opening change. ASIENTO takes entryNumber as left by the posting.
   */
  private void insertCashRecord(XMap apunte) throws SQLException {
    if (cashRecordStmt == null) {
      cashRecordStmt = prepareInsert("CAJASPVA",
                              "ALMACEN",
                              "NUMERO",
                              "FECHA",
                              "HORA",
                              "VENDEDOR",
                              "CAMBIO",
                              "RETIRADO",
                              "BANCO",
                              "ASIENTO");
    }
    int i = 1;
    cashRecordStmt.setObject(i++, apunte.get("ALMACEN"));
    cashRecordStmt.setObject(i++, apunte.get("NUMERO"));
    cashRecordStmt.setObject(i++, apunte.get("FECHA"));
    cashRecordStmt.setObject(i++, apunte.get("HORA"));
    cashRecordStmt.setObject(i++, apunte.get("VENDEDOR"));
    cashRecordStmt.setObject(i++, apunte.get("CAMBIOFIN"));
    cashRecordStmt.setObject(i++, apunte.get("RETIRADO"));
    cashRecordStmt.setObject(i++, apunte.get("BANCO"));
    cashRecordStmt.setObject(i++, entryNumber);
    cashRecordStmt.executeUpdate();
  }

  /**
   * A null current value always gives way, so the first ticket seen sets the start of the range.
   */
  private void keepMinimum(String nombre, Integer nuevo) {
    if (cashTotals.isNull(nombre) || cashTotals.getInt(nombre) > nuevo) {
      cashTotals.set(nombre, nuevo);
    }
  }

  /**
   * Mirror of keepMinimum for the end of the range.
   */
  private void keepMaximum(String nombre, Integer nuevo) {
    if (cashTotals.isNull(nombre) || cashTotals.getInt(nombre) < nuevo) {
      cashTotals.set(nombre, nuevo);
    }
  }

  /**
   * Returns cashTotals once per computation and null afterwards, and always null after INSERT or
   * DELETE.
   */
  @Override
  public SQLRow nextRow() {
    boolean result = hasResult;
    hasResult = false;
    return result ? cashTotals : null;
  }

  /**
   * Closes every prepared statement and nulls it so that a later command prepares it again, then
   * closes the attached helpers.
   */
  @Override
  public void close() {
    super.close();
    closeQuietly(cashSelectStmt); cashSelectStmt = null;
    closeQuietly(openTicketsStmt); openTicketsStmt = null;
    closeQuietly(salesTicketsStmt); salesTicketsStmt = null;
    closeQuietly(cardCollectionsStmt); cardCollectionsStmt = null;
    closeQuietly(cashPaymentsStmt); cashPaymentsStmt = null;
    closeQuietly(albaranesStmt); albaranesStmt = null;
    closeQuietly(cashBoxesStmt); cashBoxesStmt = null;
    closeQuietly(accountingConfigStmt); accountingConfigStmt = null;
    closeQuietly(lastCashStmt); lastCashStmt = null;
    closeQuietly(cashRecordStmt); cashRecordStmt = null;
    closeQuietly(cashDeleteStmt); cashDeleteStmt = null;
    closeQuietly(diaryStmt); diaryStmt = null;
    closeQuietly(bankAccountStmt); bankAccountStmt = null;
    closeQuietly(cardFeeStmt); cardFeeStmt = null;
    closeQuietly(ticketTotals);
    closeQuietly(cashDepositPoster);
    closeQuietly(diaryEntry);
    closeQuietly(entryLine);
  }

}
