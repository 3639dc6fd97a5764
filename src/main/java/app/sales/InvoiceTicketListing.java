package app.sales;

/**
 * Impresión de facturas de TPV (INF_TPVFACTURA): the print of a POS sale of type F, on the till's
 * invoice format, that the POS windows ask for as "TpvFactura" beside the tickets of TicketPrintForm.
 */
public class InvoiceTicketListing extends TicketPrintForm {

  public InvoiceTicketListing(AppContext2 owner, ManagementParams app) {
    super(owner, app, "Impresión de facturas de TPV");
  }

  @Override
  public ReportTemplate createDocument(DataRow filters) {
    return new InvoiceTicketReport(app);
  }
}
