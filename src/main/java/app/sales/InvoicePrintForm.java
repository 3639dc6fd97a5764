/*
 * Print job for purchase invoices. It prints at once when the data already holds a positive format
 * and copy count; otherwise it passes the invoice header to the options dialog so the user can
 * choose them. Documents come from InvoiceReportDefinition and their names from
 * PurchaseInvoiceWindow.invoiceFileName.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

public class InvoicePrintForm
  extends ReportJob
{
  protected ManagementParams context;
  private InvoicePrintOptionsDialog optionsDialog;


  /** Crea un objeto para imprimir facturas de compra. */

  public InvoicePrintForm (AppContext2 context, ManagementParams configuration)
  {
    super (context, "Compras - Impresión de facturas");

    this.context = configuration;
    resetMargins();

    optionsDialog = new InvoicePrintOptionsDialog (this);
  }



  @Override
  public void execute (DataRow data)
    throws EOFException, FileNotFoundException, InterruptedIOException,
           SocketException, SQLException
  {
    // Both values must be above zero: FORMATO 1 with NUMCOPIAS 0 opens the dialog instead of
    // printing.
    if ((data.getInt ("FORMATO") > 0) &&
        (data.getInt ("NUMCOPIAS") > 0))
    {
      super.execute (data);
    }
    else
    {
      optionsDialog.refreshHeader (data);
    }
  }



  @Override
  public ReportTemplate createDocument()
  {
    return new InvoiceReportDefinition (context);
  }



  @Override
  public String getDocumentName (DataRow data)
  {
    return PurchaseInvoiceWindow.invoiceFileName (data);
  }
}
