/*
 * Builds one depreciation row for each AMORTIZ record whose FECHAFIN is null, covering the span
 * from the date it was last depreciated up to an as-of date. execute unpacks a key list into load.
 * load stores the dates and optional overrides, reads the fiscal year bounds, prepares the record
 * and last-line queries and opens the record list. nextRow must come after load: it walks that
 * list, loads each record's data through an AssetLoader, skips records already covered and lets
 * computeLine fill the amount columns. Straight-line, declining-balance and sum-of-digits methods
 * are handled, the last split at the commissioning anniversary inside the fiscal year.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Cuadro de amortización.
 */
public class AmortizationSchedule extends Procedure {

  /**
   * Both are rebuilt on every load: the first yields the TIPO,CODIGO keys to walk, the second the
   * latest AMORLIN date of one key.
   */
  private PreparedStatement listStatement, lineStatement;
  /**
   * Created and attached on the first load only; close closes it but keeps the field, so later
   * loads reuse the same loader.
   */
  private Procedure rowSource;
  private ResultSet resultSet;
  /**
   * Scratch calendar shared by computeLine and every date helper; each one sets its time before
   * reading, so a result must be copied into an XDate before the next helper call overwrites it.
   */
  private GregorianCalendar calendar = new GregorianCalendar();
  private XArray keyParams = new XArray();
  /**
   * fiscalStart and fiscalEnd are reread from PARCONT row 1 on each load; cutoffDate, when given,
   * replaces the last-line date of every record.
   */
  private XDate fiscalStart, fiscalEnd, asOfDate, cutoffDate;
  /**
   * When non-null, used instead of each record's ACUMULADA.
   */
  private BigDecimal accumulated;
  private Integer typeKey, codeKey;
  /**
   * The same row object is filled and returned by every nextRow call, so callers must read it
   * before asking for the next one.
   */
  private final SQLRow outputRow = createRow(rowType);
  /**
   * Filled by the static block at class initialization, before any instance exists, so all
   * thirteen columns are present when outputRow is created.
   */
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("TIPO",       Types.INTEGER);
    rowType.add("T_NOMBRE",   Types.CHAR);
    rowType.add("CODIGO",     Types.INTEGER);
    rowType.add("NOMBRE",     Types.CHAR);
    rowType.add("FECHAINI",   Types.DATE);
    rowType.add("FECHA",      Types.DATE);
    rowType.add("BASE",       Types.DECIMAL);
    rowType.add("FACTOR",     Types.DECIMAL);
    rowType.add("CUAMACU",    Types.CHAR);
    rowType.add("CUDOTAC",    Types.CHAR);
    rowType.add("DIAS",       Types.INTEGER);
    rowType.add("IMPORTE",    Types.DECIMAL);
    rowType.add("PENDIENTE",  Types.DECIMAL);
  }

  @Override
  public void execute(XArray keys) throws SQLException {
    Iterator iterator = keys.iterator();
    // Expected order: exclusive flag, as-of date, then optionally TIPO and CODIGO together, then
    // optionally cutoff date and accumulated amount together; a lone trailing item makes next()
    // throw.
    boolean exclusive = ((Boolean)(iterator.next())).booleanValue();
    XDate asof = XDate.get(iterator.next());

    Integer t = null, c = null;
    XDate cutoff = null;
    BigDecimal accumulated = null;

    if (iterator.hasNext()) {
      t = (Integer)(iterator.next());
      c = (Integer)(iterator.next());

      if (iterator.hasNext()) {
        cutoff = XDate.get(iterator.next());
        accumulated = (BigDecimal)(iterator.next());
        assert !iterator.hasNext();
      }
    }

    this.load(exclusive, asof, t, c, cutoff, accumulated);
  }

  public void load(boolean exclusive, XDate asof, Integer t, Integer c,
      XDate cutoff, BigDecimal accumulated) throws SQLException {
    this.asOfDate = asof;
    this.typeKey = t;
    this.codeKey = c;
    this.cutoffDate = cutoff;
    this.accumulated = accumulated;

    // A key is all or nothing: exactly one of the two being null is rejected, since the list query
    // binds both parameters or neither.
    if ((this.typeKey != null) ^ (this.codeKey != null)) {
      throw new SQLException("No se puede especificar una clave incompleta " +
        "de una ficha de amortización.");
    }

    // Releases the statements of any previous load before new ones replace them.
    this.close();
    loadFiscalDates();
    prepareListQuery(exclusive);
    prepareLineQuery();
    this.resultSet = this.listStatement.executeQuery();
  }

  /**
   * Must run before nextRow, because getPreviousFiscalDate and getNextFiscalDate read the two
   * fields set here.
   */
  private void loadFiscalDates() throws SQLException {
    try (PreparedStatement ps = prepare("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1")) {
      ResultSet rs = ps.executeQuery();
      rs.next();
      this.fiscalStart = (XDate)(rs.getObject(1));
      this.fiscalEnd = (XDate)(rs.getObject(2));
    }
  }

  private void prepareListQuery(boolean exclusive) throws SQLException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    if (exclusive) sb.append("EXCLUSIVE ");
    sb.append("TIPO,CODIGO FROM AMORTIZ ");
    sb.append("WHERE FECHAFIN=NULL ORDER BY TIPO,CODIGO");

    // With a key, the list is limited by the INDEX clause, whose two parameters are bound just
    // after preparing.
    if (this.typeKey != null) {
      sb.append(" INDEX TIPO=?,CODIGO=?");
    }

    this.listStatement = prepare(sb.toString());

    if (this.typeKey != null) {
      this.listStatement.setObject(1, this.typeKey);
      this.listStatement.setObject(2, this.codeKey);
    }

    if (this.rowSource == null) {
      this.rowSource = new AssetLoader();
      this.rowSource.attach(this);
    }
  }

  private void prepareLineQuery() throws SQLException {
    this.lineStatement = prepare("SELECT FECHA FROM AMORLIN ORDER BY TIPO DESC," +
      "CODIGO DESC INDEX TIPO=?,CODIGO=?");
    this.lineStatement.setFetchSize(1); // Solo se lee la primera fila
  }

  /**
   * @param startDate Fecha de inicio del periodo transcurrido.
   * @param accumulated Amortización acumulada hasta la fecha startDate.
   * @param subtype Subtipo de amortización.
   * @param beginDate Fecha en la que comenzó a amortizarse.
   * @param endDate Fecha de fin de la amortización.
   * @param purchasePrice Base amortizable.
   * @param coefficient Coeficiente lineal en %.
   * @param decliningBalance Porcentaje constante en %.
   * @param modificationFactor Coeficiente corrector aplicado al importe en línea recta.
   */
  private void computeLine(XDate startDate, BigDecimal accumulated, int subtype,
      XDate beginDate, XDate endDate, BigDecimal purchasePrice, BigDecimal
      coefficient, BigDecimal decliningBalance, BigDecimal modificationFactor)
      throws SQLException {
    // Pending amount before this line; the final clamp never lets the line exceed it.
    BigDecimal balance = purchasePrice.subtract(accumulated);
    BigDecimal factor = null, fraction = null;
    // Year length is taken from the day after startDate: startDate 31 Dec 2023 gives 2024 and 366
    // days.
    calendar.setTime(startDate);
    calendar.add(Calendar.DATE, 1);
    int daysThisYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    int countDays = XDate.getElapsedDays(startDate, this.asOfDate);

    // Example: base 10000, coefficient 10 and 365 elapsed days in a 365-day year give
    // 10000*10*365/36500 = 1000.00, or 1500.00 with a correction factor of 1.5.
    if (subtype == 1) { // Línea recta
      factor = coefficient;

      fraction = purchasePrice.multiply(coefficient).multiply(BigDecimal.
        valueOf(countDays)).divide(BigDecimal.valueOf(100 * daysThisYear), 2,
        RoundingMode.HALF_UP);

      if (modificationFactor != null) {
        fraction = fraction.multiply(modificationFactor).setScale(2,
          RoundingMode.HALF_UP);
      }
    }
    else if (subtype == 2) { // Porcentaje constante sobre el pendiente
      factor = decliningBalance;
      // BASE then reports the pending balance the percentage applies to; 8000 at 20% over 365 of
      // 365 days gives 1600.00.
      purchasePrice = balance;

      fraction = balance.multiply(decliningBalance).multiply(BigDecimal.
        valueOf(countDays)).divide(BigDecimal.valueOf(100 * daysThisYear), 2,
        RoundingMode.HALF_UP);
    }
    else if (subtype == 3 || subtype == 4) { // Suma de dígitos
      // Number of periods is 100/coefficient rounded: 20 gives 5, sumDigits 15 and, for base
      // 10000, a factor of 666.67 per digit.
      int multiples = periodCount(coefficient);
      int sumDigits = (multiples * (multiples + 1)) / 2;
      int turn = yearsSince(beginDate);
      factor = purchasePrice.divide(BigDecimal.valueOf(sumDigits), 2, RoundingMode.
        HALF_UP);

      XDate previousDate = getPreviousFiscalDate();
      XDate firstDate = getFirstPeriodDate(beginDate);
      XDate lastDate = getNextFiscalDate();

      // In the first calendar year the line must start exactly at firstDate; in later years at the
      // day before the fiscal start, so a gap in earlier lines raises an error.
      if (turn == 0) {
        if (!startDate.equals(firstDate)) {
          throw new SQLException();
        }
      }
      else if (!startDate.equals(previousDate)) {
        throw new SQLException("No se ha amortizado hasta " +
          previousDate.getDMY());
      }

      int totalDays = XDate.getElapsedDays(previousDate, lastDate);
      int daysFirst, daysSecond;

      // Days up to firstDate use one year's digit and days after it the next; if asOfDate is not
      // past firstDate, all days fall in the first part.
      if (this.asOfDate.compareTo(firstDate) <= 0) {
        daysFirst = XDate.getElapsedDays(previousDate, this.asOfDate);
        daysSecond = 0;
      }
      else {
        daysFirst = XDate.getElapsedDays(previousDate, firstDate);
        daysSecond = XDate.getElapsedDays(firstDate, this.asOfDate);
      }

      BigDecimal fractionFirst = Amounts.ZERO, fractionSecond = Amounts.ZERO;
      int multiplierFirst = turn, multiplierSecond = turn + 1;

      // Ascending digits (4) use turn and turn+1; descending (3) mirror them, so 5 periods and
      // turn 1 give 5 then 4. A multiplier outside 1..multiples adds nothing, as the first part
      // does in turn 0.
      if (subtype == 3) { // Dígitos decrecientes
        multiplierFirst = multiples - multiplierFirst + 1;
        multiplierSecond = multiples - multiplierSecond + 1;
      }

      if (multiplierFirst >= 1 && multiplierFirst <= multiples) {
        fractionFirst = factor.multiply(BigDecimal.valueOf(daysFirst)).
          multiply(BigDecimal.valueOf(multiplierFirst));
      }

      if (multiplierSecond >= 1 && multiplierSecond <= multiples) {
        fractionSecond = factor.multiply(BigDecimal.valueOf(daysSecond)).
          multiply(BigDecimal.valueOf(multiplierSecond));
      }

      // Example: factor 666.67, 100 days at digit 5 and 265 days at digit 4 over 365 days give
      // (333335.00+706670.20)/365 = 2849.33.
      fraction = fractionFirst.add(fractionSecond).divide(BigDecimal.valueOf(
        totalDays), 2, RoundingMode.HALF_UP);
    }
    else {
      throw new SQLException();
    }

    XDate lastDate = this.asOfDate;

    // From endDate on, the whole balance is taken; past it, the line stops at endDate and DIAS
    // counts only up to there.
    if (this.asOfDate.compareTo(endDate) >= 0 || fraction.compareTo(balance) > 0) {
      fraction = balance;

      if (this.asOfDate.compareTo(endDate) > 0) {
        lastDate = endDate;
        countDays = XDate.getElapsedDays(startDate, lastDate);
      }
    }

    this.outputRow.set("FECHA", lastDate);
    this.outputRow.set("BASE", purchasePrice);
    this.outputRow.set("FACTOR", factor);
    this.outputRow.set("DIAS", countDays);
    this.outputRow.set("IMPORTE", fraction);
    this.outputRow.set("PENDIENTE", balance.subtract(fraction));
  }

  private int periodCount(BigDecimal coefficient) throws SQLException {
    // Zero and negative coefficients are rejected before dividing; 30 gives 100/30 rounded to 3
    // periods.
    if (coefficient.signum() <= 0) throw new SQLException();
    return Amounts.HUNDRED.divide(coefficient, 0, RoundingMode.HALF_UP).intValue();
  }

  private XDate getPreviousFiscalDate() {
    // Day before the fiscal start, placed in asOfDate's year and moved back a year unless strictly
    // before asOfDate: fiscal start 1 Jan and asOfDate 15 Mar 2024 give 31 Dec 2023.
    this.calendar.setTime(this.fiscalStart);
    this.calendar.add(Calendar.DATE, -1);
    int day = this.calendar.get(Calendar.DATE);
    int month = this.calendar.get(Calendar.MONTH);
    this.calendar.setTime(this.asOfDate);
    this.calendar.set(Calendar.DATE, day);
    this.calendar.set(Calendar.MONTH, month);
    XDate previousDate = new XDate(this.calendar);

    if (previousDate.compareTo(this.asOfDate) >= 0) {
      this.calendar.add(Calendar.YEAR, -1);
      previousDate = new XDate(this.calendar);
    }

    return (previousDate);
  }

  private XDate getNextFiscalDate() {
    // fiscalEnd's day and month, placed in asOfDate's year and moved forward a year if before
    // asOfDate: 31 Dec and 15 Mar 2024 give 31 Dec 2024; a date equal to asOfDate is kept.
    this.calendar.setTime(this.fiscalEnd);
    int day = this.calendar.get(Calendar.DATE);
    int month = this.calendar.get(Calendar.MONTH);
    this.calendar.setTime(this.asOfDate);
    this.calendar.set(Calendar.DATE, day);
    this.calendar.set(Calendar.MONTH, month);
    XDate nextDate = new XDate(this.calendar);

    if (nextDate.compareTo(this.asOfDate) < 0) {
      this.calendar.add(Calendar.YEAR, 1);
      nextDate = new XDate(this.calendar);
    }

    return (nextDate);
  }

  private XDate getFirstPeriodDate(XDate commissioningDate) throws SQLException {
    // Day before the commissioning anniversary within the current fiscal year: commissioning 1 Jul
    // 2023 gives 30 Jun 2023, which is before 31 Dec 2023, so 30 Jun 2024. Anything outside the
    // previous and next fiscal dates raises an error.
    XDate startDate = getPreviousFiscalDate();
    XDate nextDate = getNextFiscalDate();

    this.calendar.setTime(commissioningDate);
    this.calendar.add(Calendar.DATE, -1);
    int day = this.calendar.get(Calendar.DATE);
    int month = this.calendar.get(Calendar.MONTH);
    this.calendar.setTime(startDate);
    this.calendar.set(Calendar.DATE, day);
    this.calendar.set(Calendar.MONTH, month);
    XDate firstDate = new XDate(this.calendar);

    if (firstDate.compareTo(startDate) < 0) {
      this.calendar.add(Calendar.YEAR, 1);
      firstDate = new XDate(this.calendar);
    }

    if (firstDate.compareTo(startDate) < 0 || firstDate.compareTo(nextDate) > 0) {
      throw new SQLException();
    }

    return (firstDate);
  }

  private int yearsSince(XDate beginDate) {
    // Counts calendar years only: 31 Dec 2023 to 1 Jan 2024 already gives 1.
    this.calendar.setTime(this.asOfDate);
    int thisYear = this.calendar.get(Calendar.YEAR);
    this.calendar.setTime(beginDate);
    int beginYear = this.calendar.get(Calendar.YEAR);
    return (thisYear - beginYear);
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    // Loops so that records already depreciated up to asOfDate are skipped without ending the
    // result.
    while (this.resultSet.next()) {
      Integer type = (Integer)(this.resultSet.getObject("TIPO"));
      Integer code = (Integer)(this.resultSet.getObject("CODIGO"));
      this.keyParams.clear();
      this.keyParams.add(type);
      this.keyParams.add(code);
      // keyParams is cleared and refilled for each record, and the loader is re-executed with it
      // before its single row is read.
      this.rowSource.execute(this.keyParams);
      SQLRow rowFrom = this.rowSource.nextRow();

      // This day before FECHAINI becomes the cutoff when a record has no lines yet.
      this.calendar.setTime(rowFrom.getDate("FECHAINI"));
      this.calendar.add(Calendar.DATE, -1);
      XDate startDate = new XDate(this.calendar); // Día anterior a FECHAINI
      XDate cutoff = this.cutoffDate;

      if (cutoff == null) { // Fecha de la última línea de amortización
        this.lineStatement.setObject(1, type);
        this.lineStatement.setObject(2, code);
        ResultSet rs = this.lineStatement.executeQuery();

        if (rs.next()) { // Hay amortización
          cutoff = (XDate)(rs.getObject(1));
        }
        else { // No hay amortización
          cutoff = startDate;
        }
      }
      else {
        assert cutoff.compareTo(startDate) >= 0;
      }

      // A cutoff on or after asOfDate leaves nothing to depreciate.
      if (cutoff.compareTo(this.asOfDate) >= 0) {
        continue; // Ya amortizado hasta la fecha
      }

      BigDecimal accumulated = this.accumulated;

      if (accumulated == null) {
        accumulated = rowFrom.getBigDecimal("ACUMULADA");
      }

      // ACUMIMP is taken off the accumulated amount before computeLine derives the pending balance
      // from it.
      BigDecimal realAccumulated = accumulated.subtract(rowFrom.
        getBigDecimal("ACUMIMP"));
      XDate beginDate = rowFrom.getDate("FECHAINI");
      computeLine(cutoff, realAccumulated, rowFrom.getInt("METODO"), beginDate,
        rowFrom.getDate("FECHAPFIN"), rowFrom.getBigDecimal("BASE"), rowFrom.
        getBigDecimal("COEFX"), rowFrom.getBigDecimal("PORCENT"), rowFrom.
        getBigDecimal("FACTOR"));

      // Identity columns are set after computeLine, which fills only the date and amount columns.
      this.outputRow.set("FECHAINI", beginDate);
      this.outputRow.set("TIPO", type);
      this.outputRow.set("T_NOMBRE", rowFrom);
      this.outputRow.set("CODIGO", code);
      this.outputRow.set("NOMBRE", rowFrom);
      this.outputRow.set("CUAMACU", rowFrom);
      this.outputRow.set("CUDOTAC", rowFrom);
      return this.outputRow;
    }

    // null marks the end of the record list.
    return null;
  }

  @Override
  public void close() {
    // Statements are nulled after closing; rowSource is closed but kept for the next load.
    closeQuietly(this.listStatement);
    this.listStatement = null;
    closeQuietly(this.lineStatement);
    this.lineStatement = null;
    closeQuietly(this.rowSource);
  }

}
