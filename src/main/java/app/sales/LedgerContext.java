package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * The journal by entry number ("Libro diario"): the pages of JournalReport, with the entry range,
 * dates, journal type and options of its dialog (LedgerDialog), under the standard page frame.
 */
public class LedgerContext extends ReportJob
{
  final AccountingParams session;

  public LedgerContext(AppContext2 parent, AccountingParams session)
  {
    super(parent, "Libro diario");
    this.session= session;
    new LedgerDialog(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle pageFrame, Connection connection, DataRow params)
  {
    return new JournalReport(this, pageFrame, connection, params);
  }

  @Override
  public ReportSection2 createDefaultPage(Rectangle pageFrame, Connection connection, DataRow params)
  {
    return new DefaultPage(pageFrame, getOwnerName(), params.getString("TITULO"), params.getDate("FECHAINF"),
      params.getInt("PAGINI"), params.getInt("MARGENIZQ"));
  }
}
