/*
 * Report job that keeps the accounting settings and creates an InvoicePreviewSection for each
 * printable request, passing itself, the print area, the connection and the current record.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

public class InvoicePreviewReport2 extends ReportJob
{
  AccountingParams settings;

  public InvoicePreviewReport2(AppContext2 context, 
    AccountingParams settings)
  {
    super(context, "Informe previo de facturación automática");
    this.settings= settings;
  }

  @Override
  public ReportSection2 createPrintable(Rectangle printArea,
    Connection link, DataRow currentRecord)
  {
    return new InvoicePreviewSection(this, printArea, link, currentRecord);
  }

}
