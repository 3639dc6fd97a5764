/*
 * Asks for copies, format and destination to print one invoice, keeping the invoice key, copies
 * and format in the dialog's session state. The owner window seeds these values with addParam
 * before opening, and calculate runs the VenFacPrn report with that state as its parameters.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueHolder;
import lib.util.ValueSource;

/** Ventana de diálogo para imprimir una factura. */

class InvoicePrintDialog extends DataDialog
{
  private TextField copies = new LookupField(2, false);
  private TextField format = new LookupField(2);
  private TextField formatName = new TextField(40);
  private ValueHolder printer = new ValueHolder();
  private ComboBox printerChoice = ReportJob.createDefaultDestinations();

  final InvoiceWindow owner;

  InvoicePrintDialog(InvoiceWindow parent)
  {
    super(parent.getContext(), "Ventas - Facturas - Imprimir");
    owner = parent;

    // The destination starts as Impresora when the dialog is built.
    printerChoice.setObject((Object) "Impresora");

    DataRow fields = getSessionState();
    fields.addColumn("ANYO");
    fields.addColumn("SERIE");
    fields.addColumn("NUMERO");
    fields.bind("NUMCOPIAS", copies);
    fields.bind("FORMATO", format);

    // The format lookup on FORVENFAC also fills the format name and the printer holder. calculate
    // passes the printer holder's value as the job mode.
    DataRow button = new DataRow();
    button.bind("CODIGO", format);
    button.bind("NOMBRE", formatName);
    button.bind("IMPRESORA", printer);

    showQuestion("CODIGO", button, "FORVENFAC", "Formato");

    setRequired(copies, "Nº Copias");
    setRequired(format, "Formato");

    FormPanel fp = new FormPanel();
    fp.setBorder(new PanelBorder());
    fp.addRow("Nº copias:", copies);
    fp.addRow("Formato:", format, formatName);
    fp.addRow("Destino:", printerChoice);
    getContentPane().add(fp);
  }

  /**
   * Stores the source's value under name as it is at the time of the call.
   */
  void addParam(String name, ValueSource field)
  {
    setValue(name, field.getObject());
  }

  /* Calcular */

  @Override
  public void calculate()
    throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
  {
    ReportJob job = getAppContext().getReport("VenFacPrn");
    job.setDestination(printerChoice.getObject());
    job.setMode((String) printer.getObject());
    job.execute(getSessionState());
  }
}
