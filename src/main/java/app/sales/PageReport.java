package app.sales;

import java.awt.Rectangle;
import java.util.LinkedList;

import bd4.jdbc.SQLQuery;
import lib.util.XMap;

/**
 * The pages of a job print (INF_TRABAJOSPRN): for each job a first page with the box of its data
 * (number, dates, client and reference) and its description, and as many more pages as the
 * description needs. It gives the report its sheet (PageBuilder) and tells it, page by page,
 * which pages start a job.
 */
class PageReport extends ReportSection2
{
  private final JobPrintReport report;
  private final SQLQuery query;
  private final DateFormatter dates= new DateFormatter();
  /** The lines of the description of the current job still to print; null between jobs. */
  private LinkedList<String> lines;

  PageReport(JobPrintReport report, Rectangle area, XMap params)
  {
    super(area);
    this.report= report;
    query= report.buildQuery(params);
    report.setQuery(query);
    report.pageBuilder= new PageBuilder(area, "Trabajo", report.source.getGeneralParams().getName());
    // A job is mailed with the sales settings' mail (PARVENTAS).
    report.context= report.source.getSalesParams().getMailer();
  }

  @Override
  public ReportPage getPage(int pageNumber)
  {
    boolean first= lines == null;
    if (first) {
      if (!query.hasNext())
        return null;
      String text= query.getString("DESCRIP");
      lines= text == null ? new LinkedList<>() : body(true).splitLines("TEXTO", text);
    }
    ReportPage page= newPage();
    if (first)
      page.add(dataBox());
    TableBuilder table= body(first);
    while (!lines.isEmpty() && table.remainingLines() > 0) {
      table.setValue("TEXTO", lines.removeFirst());
      table.newLine();
    }
    page.add(table);
    report.rows.add(first);
    if (lines.isEmpty()) {
      lines= null;
      query.next();
    }
    return page;
  }

  private TextBlock dataBox()
  {
    Rectangle area= getArea();
    TextBlock box= new TextBlock(new Rectangle(area.x + 6, area.y + PageBuilder.TITLE_HEIGHT + 4, area.width - 12,
      PageBuilder.DATA_HEIGHT - 8), "Número: " + query.get("ANYO") + "-" + query.get("DEPARTAMENTO") + "-"
      + query.get("NUMERO") + "\nFecha: " + dates.format(query.get("FECHA")) + "    Fin: "
      + dates.format(query.get("FECHAFIN")) + "\nCliente: " + text(query.get("CLIENTE")) + "\nReferencia: "
      + text(query.get("REFERENCIA")), FontStyle.NORMAL);
    box.setMultiline(true);
    return box;
  }

  private static String text(Object value)
  {
    return value == null ? "" : value.toString();
  }

  /** The table of the description: below the data box on a first page, above the signature. */
  private TableBuilder body(boolean first)
  {
    Rectangle area= getArea();
    int top= PageBuilder.TITLE_HEIGHT + (first ? PageBuilder.DATA_HEIGHT : 0);
    int bottom= first ? PageBuilder.SIGNATURE_HEIGHT : 0;
    TableBuilder table= new TableBuilder(new Rectangle(area.x + 6, area.y + top + 4, area.width - 12,
      area.height - top - bottom - 8), FontStyle.NORMAL);
    table.addColumn("TEXTO");
    return table;
  }
}
