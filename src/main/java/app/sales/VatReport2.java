/*
 * Drives the VAT book report. It holds the report type, a series code derived from it, the period
 * and a tax-type filter, and it opens its parameter dialog when constructed. It supplies the
 * printable page, the default header page and the row writer, and the data comes from a
 * stored-procedure call in createQuery2. A static helper defaults the dates to the current
 * calendar year and validates them.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import lib.util.XDate;

public class VatReport2 extends ReportJob {

  AccountingParams  company;

  String    reportType;

  String    reportCode;

  String    period;

  TypeFilter  taxSettings;

  public VatReport2(AppContext2 context, AccountingParams company,
      String reportType, String period) {

    super(context, "Listado de IVA " + period);

    setPortrait(false);

    this.company = company;
    this.reportType = reportType;
    // Código de la serie: se inserta una "S" tras el prefijo de tres letras
    this.reportCode = reportType.substring(0, 3) + "S" +
        reportType.substring(3);

    this.period = period;
    taxSettings = new TypeFilter(context);

    // The dialog reads company, reportType, reportCode, period and taxSettings, so it must be
    // created last.
    new VatReportDialog(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle margins, Connection con,
      DataRow p) {

    return new VatBookPage(this, margins, con, p);
  }

  @Override
  public ReportSection2 createDefaultPage(Rectangle rectangle, Connection con,
      DataRow p) {

    return new DefaultPage(rectangle, getOwnerName(), p.getString("TITULO"),
        p.getDate("FECHAINF"), p.getInt("PAGINI"), p.getInt("MARGENIZQ"));
  }

  @Override
  public RowReader createStreamWriter(lib.io.OutputChannel out, Connection con, DataRow params)
      throws IOException {

    return new VatReportRows(this, out, con, params);

  }

  SQLQuery createQuery2(Connection con, DataRow params) {

    // There are nine placeholders, set in the order below; the call and the setters must change
    // together.
    SQLQuery query = new SQLQuery(con, "CALL INF_IVA (?,?,?,?,?,?,?,?,?)");
    int k = 1;
    query.set(k++, reportType);
    query.set(k++, params.getValue("FECHAINI"));
    query.set(k++, params.getValue("FECHAFIN"));
    query.set(k++, params.getValue("ORDEN"));
    query.set(k++, params.getValue("SERIE"));
    query.set(k++, params.getValue("CONTIP"));
    query.set(k++, params.getValue("CONCOD"));
    query.set(k++, taxSettings.getCodes());
    query.set(k++, taxSettings.getMode());
    query.run();

    return query;
  }

  public static void initDateRange(JobFrame frame, DateField ini,
      DateField fin) {

    GregorianCalendar gc = new GregorianCalendar();
    int yyyy = gc.get(GregorianCalendar.YEAR);
    // Months are zero-based here, so (0, 1) is January 1 and (11, 31) is December 31 of the
    // current year.
    gc.set(yyyy, 0, 1);

    frame.setDefault(ini, new XDate(gc));

    gc.set(yyyy, 11, 31);
    frame.setDefault(fin, new XDate(gc));

    // Rejects a start date after the end date, and a range that spans two years, for example
    // December to January of the next year.
    frame.addValidator(fin, () -> {
      try {
        XDate d1 = ini.getDate();
        XDate d2 = fin.getDate();
        if (d1.compareTo(d2) > 0) {
          throw new SQLException(
              "La fecha de inicio no debe ser posterior a la de fin.");
        }
        GregorianCalendar gc1 = new GregorianCalendar();
        gc1.setTime(d1);
        int anno0 = gc1.get(GregorianCalendar.YEAR);
        gc1.setTime(d2);
        if (anno0 != gc1.get(GregorianCalendar.YEAR)) {
          throw new SQLException("Las dos fechas deben pertenecer al mismo año.");
        }
      } catch (Throwable e) {
        // Lets the checked SQLException leave the lambda unwrapped.
        throw sneakyThrow(e);
      }
    });

  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is erased at run time, so the original throwable propagates as it is; the
    // return type lets callers write throw.
    throw (T) t;
  }

  String getRegistryInfo(DataRow parameters) {
    // Any other order value throws AssertionError, and a null value throws NullPointerException
    // from the string switch.
    switch (parameters.getString("ORDEN")) {
      case "FECHAREG": return "(registro)";
      case "FECHAOPE": return "(operación)";
    }
    throw new AssertionError();
  }

  /** The company name that heads every page, after the dates. */
  String buildHeader(DataRow params) {
    return company.getName();
  }

}
