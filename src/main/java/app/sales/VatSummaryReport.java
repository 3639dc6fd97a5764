/*
 * Builds a VAT listing for one store and register over a date range that must lie in a single
 * fiscal year. execute checks the dates, finds the first and last ticket numbers in the range, and
 * opens a cursor over those tickets joined with register closures and VAT records. nextRow works
 * through that cursor one ticket at a time, queuing a header row, one row per line and a per-rate
 * breakdown, and when the date changes it queues the day's totals by rate. Rows are handed out
 * from the pendingRows queue, while the cursor, current date and day sums carry over between
 * calls.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

public class VatSummaryReport extends Procedure {

  private Integer storeCode, registerCode, fromNumber;
  private FiscalYearResolver fiscalYears;
  private PreparedStatement firstTicketStmt, lastTicketStmt;
  private SQLQuery ticketQuery, lineQuery;
  private XDate currentDate;
  private BigDecimal grossTotal;
  /**
   * Index 0 holds the BASEEX amounts and 1 to 5 the five rate slots; baseByRate and vatAmounts add
   * up over a day, lineBaseByRate over one ticket.
   */
  private BigDecimal[] baseByRate, vatRates, vatAmounts;
  private BigDecimal[] lineBaseByRate;
  private final LinkedList pendingRows;
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("NUMERO", Types.INTEGER);
    rowType.add("FECHA", Types.DATE);
    rowType.add("HORA", Types.TIME);
    rowType.add("TOTAL", Types.DECIMAL);
    rowType.add("UNIDADES", Types.DECIMAL);
    rowType.add("CONCEPTO", Types.CHAR);
    rowType.add("IMPORTE", Types.DECIMAL);
    rowType.add("IVAPOR", Types.DECIMAL);
    rowType.add("IVABIM", Types.DECIMAL);
    rowType.add("IVAIMP", Types.DECIMAL);}

  public VatSummaryReport() {
    grossTotal = Amounts.ZERO;
    // The arrays start empty; execute fills them through resetTotals before any use.
    baseByRate = new BigDecimal[6];
    vatRates = new BigDecimal[6];
    vatAmounts = new BigDecimal[6];
    lineBaseByRate = new BigDecimal[6];
    pendingRows = new LinkedList();
    setRowType(rowType);}

  @Override
  public void execute(XArray pars) throws SQLException {
    Iterator iter = pars.iterator();
    storeCode = (Integer) iter.next();
    registerCode = (Integer) iter.next();
    XDate dateFrom = XDate.get(iter.next());
    XDate dateUntil = XDate.get(iter.next());
    fromNumber = (Integer) iter.next();
    assert !iter.hasNext();
    Integer year;
    // Closing and zeroing first keeps cursors and sums of an earlier run out of this one; the two
    // ticket numbers found next become the bounds of runTicketQuery.
    close();
    resetTotals();
    year = fiscalYearOf(dateFrom, dateUntil);
    Integer firstNumber = firstTicketNumber(dateFrom, dateUntil);
    Integer lastNumber = lastTicketNumber(dateFrom, dateUntil);
    runTicketQuery(year, firstNumber, lastNumber);}

  private void resetTotals() {
    for (int i = 0; i < vatRates.length; i++) {
      vatAmounts[i] = baseByRate[i] = vatRates[i] = lineBaseByRate[i] = Amounts.ZERO;}
    grossTotal = Amounts.ZERO;}

  private Integer fiscalYearOf(XDate fechaDesde, XDate fechaHasta)
   throws SQLException {
    if (fiscalYears == null) {
      fiscalYears = new FiscalYearResolver();
      fiscalYears.attach(this);}
    // Dates out of order or in different fiscal years make execute throw SQLException before any
    // ticket cursor opens.
    if (fechaDesde.compareTo(fechaHasta) > 0) throw new SQLException
     ("La fecha inicial debe ser anterior o igual a la final.");
    Integer anyo = fiscalYears.yearOf(fechaDesde);
    Integer anyoTmp = fiscalYears.yearOf(fechaHasta);
    if (!anyo.equals(anyoTmp)) throw new SQLException
     ("Las fechas deben ser del mismo ejercicio.");
    return anyo;}

  // lowest ticket number on the first day with tickets in the range
  private Integer firstTicketNumber(XDate min, XDate max) throws SQLException {
    firstTicketStmt = prepare("SELECT NUMERO,FECHA FROM TICKETS,CAJASPVH C WHERE ALMACEN=C.ALMACEN AND CAJA=C.NUMERO AND FECHA=C.FECHA AND TIPO='T' ORDER BY ALMACEN,CAJA,FECHA INDEX ALMACEN=?,CAJA=?,FECHA>?,FECHA<?");
    int i = 1;
    firstTicketStmt.setObject(i++, storeCode);
    firstTicketStmt.setObject(i++, registerCode);
    firstTicketStmt.setObject(i++, min);
    firstTicketStmt.setObject(i++, max);
    ResultSet rs = firstTicketStmt.executeQuery();
    Integer number = null;
    // The first row fixes the reference day in min; later rows on that day can only lower the
    // number, and the first row of another day ends the scan. Rows (12,d1), (10,d1), (3,d2) give
    // 10, and no rows give null.
    while (rs.next()) {
      Integer n = (Integer) rs.getObject("NUMERO");
      XDate f = (XDate) rs.getObject("FECHA");
      if (number == null) {
        min = f;
        number = n;}
      else if (!min.equals(f)) break;
      else if (number.intValue() > n.intValue()) number = n;}
    return number;}

  // highest ticket number on the last day with tickets in the range
  private Integer lastTicketNumber(XDate min, XDate max) throws SQLException {
    lastTicketStmt = prepare("SELECT NUMERO,FECHA FROM TICKETS,CAJASPVH C WHERE ALMACEN=C.ALMACEN AND CAJA=C.NUMERO AND FECHA=C.FECHA AND TIPO='T' ORDER BY ALMACEN DESC,CAJA DESC,FECHA DESC INDEX ALMACEN=?,CAJA=?,FECHA>?,FECHA<?");
    int i = 1;
    lastTicketStmt.setObject(i++, storeCode);
    lastTicketStmt.setObject(i++, registerCode);
    lastTicketStmt.setObject(i++, max);
    lastTicketStmt.setObject(i++, min);
    ResultSet rs = lastTicketStmt.executeQuery();
    Integer number = null;
    // Mirrors the first-ticket scan over the descending order: the first row fixes the day in max
    // and the highest number on that day wins.
    while (rs.next()) {
      Integer n = (Integer) rs.getObject("NUMERO");
      XDate f = (XDate) rs.getObject("FECHA");
      if (number == null) {
        max = f;
        number = n;}
      else if (!max.equals(f)) break;
      else if (number.intValue() < n.intValue()) number = n;}
    return number;}

  private void runTicketQuery(Integer ano, Integer min, Integer max) {
    StringBuilder q = new StringBuilder();
    q.append("SELECT CODIGO,NUMERO,FECHA,HORA,TOTAL,");
    q.append("IVANUMERO,CI.BASEEX,TI.BASEEX");
    for (int pos = 1; pos <= 5; pos++) {
      q.append(",C.IVAPOR" + pos);
      q.append(",CI.IVABIM" + pos + ",CI.IVAIMP" + pos);
      q.append(",TI.IVABIM" + pos + ",TI.IVAIMP" + pos);}
    q.append(" FROM TICKETS,CAJASPVH C,IVAREP CI,IVAREP TI");
    q.append(" WHERE ALMACEN=C.ALMACEN AND CAJA=C.NUMERO");
    q.append(" AND FECHA=C.FECHA");
    q.append(" AND C.IVAANYO=CI.ANYO AND C.IVASERIE=CI.SERIE");
    q.append(" AND C.IVANUMERO=CI.NUMERO");
    // *= is the outer join form, so tickets without a matching TI record still appear, with their
    // TI columns null.
    q.append(" AND ANYO*=TI.ANYO AND IVASERIE*=TI.SERIE");
    q.append(" AND IVANUMERO*=TI.NUMERO");
    q.append(" ORDER BY ANYO,ALMACEN,CAJA,TIPO,NUMERO");
    q.append(" INDEX ANYO=?,ALMACEN=?,CAJA=?,TIPO='T'");
    q.append(",NUMERO>?,NUMERO<?");
    ticketQuery = createQuery(q.toString());
    int i = 1;
    // Bind order follows the INDEX placeholders: year, store, register, then the low and high
    // ticket numbers.
    ticketQuery.set(i++, ano);
    ticketQuery.set(i++, storeCode);
    ticketQuery.set(i++, registerCode);
    ticketQuery.set(i++, min);
    ticketQuery.set(i++, max);
    ticketQuery.run();
    // currentDate holds the day being accumulated, and nextRow uses it to decide when day totals are
    // due.
    if (ticketQuery.hasNext()) currentDate = ticketQuery.getDate("FECHA");}

  private void addTicketRows() {
    Integer numero = ticketQuery.getInteger("NUMERO");
    SQLRow r = newRow();
    r.set("NUMERO", numero);
    r.set("FECHA", currentDate);
    r.set("HORA", ticketQuery.getTime("HORA"));
    pendingRows.add(r);
    BigDecimal t = ticketQuery.getBigDecimal("TOTAL");
    grossTotal = grossTotal.add(t);
    // With IVANUMERO present the TI amounts are added to the day's sums; without it the day's
    // slots are replaced by the CI figures instead of added to.
    boolean c = ticketQuery.get("IVANUMERO") != null;
    if (c) baseByRate[0] = baseByRate[0].add(ticketQuery.getBigDecimal("TI.BASEEX"));
    else baseByRate[0] = ticketQuery.getBigDecimal("CI.BASEEX");
    vatRates[0] = Amounts.ZERO;
    vatAmounts[0] = Amounts.ZERO;
    lineBaseByRate[0] = Amounts.ZERO;
    for (int i = 1; i < vatRates.length; i++) {
      if (c) {
        baseByRate[i] = baseByRate[i].add(ticketQuery.getBigDecimal("TI.IVABIM" + i));
        vatAmounts[i] = vatAmounts[i].add(ticketQuery.getBigDecimal("TI.IVAIMP" + i));}
      else {
        baseByRate[i] = ticketQuery.getBigDecimal("CI.IVABIM" + i);
        vatAmounts[i] = ticketQuery.getBigDecimal("CI.IVAIMP" + i);}
      // Rates are reread on every ticket, so the day totals use the rates of the day's last
      // ticket.
      vatRates[i] = ticketQuery.getBigDecimal("C.IVAPOR" + i);
      lineBaseByRate[i] = Amounts.ZERO;}
      // The line query is prepared once and rebound to each ticket's CODIGO.
      if (lineQuery == null) {
        String q = "SELECT NOMBRE,A.NOMBRE,UNIDADES,PRECIOFIN,TIPOIVA FROM TICKETSLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO AND NOT INVISIBLE ORDER BY TICKET,LINEA INDEX TICKET=?";
        lineQuery = createQuery(q);}
      lineQuery.set(1, ticketQuery.getInteger("CODIGO"));
      lineQuery.run();
      while (lineQuery.hasNext()) {
        r = newRow();
        BigDecimal i = lineAmount();
        r.set("NUMERO", numero);
        r.set("UNIDADES", lineQuery);
        r.set("CONCEPTO", articleName());
        r.set("IMPORTE", i);
        pendingRows.add(r);
        addLineBase(i);
        lineQuery.next();}
      addTicketSummary(numero, t);}

  private String articleName() {
    String s = lineQuery.getString("A.NOMBRE");
    return s == null? lineQuery.getString("NOMBRE"): s;}

  private BigDecimal lineAmount() {
    BigDecimal u = lineQuery.getBigDecimal("UNIDADES");
    BigDecimal p = lineQuery.getBigDecimal("PRECIOFIN");
    return u.multiply(p).setScale(2, RoundingMode.HALF_UP);}

  private void addLineBase(BigDecimal importe) {
    // TIPOIVA indexes the six slots, so it has to lie between 0 and 5.
    int i = lineQuery.getInt("TIPOIVA");
    lineBaseByRate[i] = lineBaseByRate[i].add(importe);}

  private void addTicketSummary(Integer numero, BigDecimal t) {
    SQLRow r = newRow();
    r.set("NUMERO", numero);
    r.set("TOTAL", t);
    pendingRows.add(r);
    for (int i = 0; i < vatRates.length; i++) {
      // Only rates with lines on this ticket get a row. With HUNDRED as 100, 121.00 at rate 21
      // gives base 12100 / 121 = 100.00 and VAT 21.00; slot 0 has rate 0, so its base equals the
      // amount.
      if (lineBaseByRate[i].signum() == 0) continue;
      // taxable base extracted from the VAT-inclusive amount
      BigDecimal b = Amounts.HUNDRED.multiply(lineBaseByRate[i])
       .divide(Amounts.HUNDRED.add(vatRates[i]), 2, RoundingMode.HALF_UP);
      r = newRow();
      r.set("NUMERO", numero);
      r.set("IVAPOR", vatRates[i]);
      r.set("IVABIM", b);
      r.set("IVAIMP", lineBaseByRate[i].subtract(b));
      pendingRows.add(r);}}

  private void addDayTotals() {
    SQLRow r = newRow();
    r.set("FECHA", currentDate);
    r.set("TOTAL", grossTotal);
    pendingRows.add(r);
    for (int i = 0; i < vatRates.length; i++) {
      // Rates with no base over the day are left out of the day totals.
      if (baseByRate[i].signum() == 0) continue;
      r = newRow();
      r.set("IVAPOR", vatRates[i]);
      r.set("IVABIM", baseByRate[i]);
      r.set("IVAIMP", vatAmounts[i]);
      pendingRows.add(r);}
    // Moves to the next day's date, or to null once tickets run out, so nextRow emits the last day's
    // totals only once.
    currentDate = ticketQuery.hasNext()? ticketQuery.getDate("FECHA"): null;
    // Zeroing here starts the next day's sums from nothing.
    resetTotals();}

  @Override
  public SQLRow nextRow() {
    // execute must run first, since ticketQuery is null before it and after close. Queued rows are
    // drained before the cursor is read again.
    if (!pendingRows.isEmpty()) return (SQLRow) pendingRows.removeFirst();
    // This branch closes the final day; after it the loop below finds no tickets and null ends the
    // listing.
    if (!ticketQuery.hasNext() && currentDate != null) {
      addDayTotals();
      return (SQLRow) pendingRows.removeFirst();}
    while (ticketQuery.hasNext()) {
      Integer numero = ticketQuery.getInteger("NUMERO");
      XDate f = ticketQuery.getDate("FECHA");
      if (currentDate.equals(f)) {
        addTicketRows();
        ticketQuery.next();
        // Tickets numbered below fromNumber still add to the day totals, but their queued rows are
        // dropped. With fromNumber 50, tickets 48 and 49 are counted yet not listed, while 52 is
        // listed.
        if (fromNumber != null && fromNumber.intValue() > numero.intValue())
          pendingRows.clear();
        else return (SQLRow) pendingRows.removeFirst();}
      else {
        // The cursor is not advanced here, so the next pass finds the new day's first ticket
        // matching currentDate. The day totals are dropped when that ticket's number is below
        // fromNumber.
        addDayTotals();
        if (fromNumber == null || fromNumber.intValue() <= numero.intValue())
          return (SQLRow) pendingRows.removeFirst();
        else pendingRows.clear();}}
    return null;}

  @Override
  public void close() {
    closeQuietly(firstTicketStmt);
    firstTicketStmt = null;
    closeQuietly(lastTicketStmt);
    lastTicketStmt = null;
    closeQuietly(ticketQuery);
    ticketQuery = null;
    closeQuietly(lineQuery);
    lineQuery = null;
    closeQuietly(fiscalYears);}}
