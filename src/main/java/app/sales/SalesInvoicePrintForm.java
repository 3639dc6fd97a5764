package app.sales;

/**
 * The print of sales invoices (INF_VenFacPrn): InvoiceReport3 over INF_VENFACPRN, run with the values
 * of the invoice window's print dialog (InvoicePrintDialog) or, in "Mail" mode, of the mailing of the
 * pending invoices (EmailInvoicesPanel).
 */
public class SalesInvoicePrintForm extends ReportJob
{
  protected ManagementParams context;

  public SalesInvoicePrintForm (AppContext2 app, ManagementParams configuration)
  {
    super (app, "Ventas - Impresión de facturas");
    this.context = configuration;
    resetMargins();
  }

  @Override
  public ReportTemplate createDocument()
  {
    return new InvoiceReport3 (context, null);
  }
}
