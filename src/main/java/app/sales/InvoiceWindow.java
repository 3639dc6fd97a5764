/*
 * Maintains sales invoices in a resizable frame. The constructor builds the list view, the detail
 * and summary panels, and a lines controller over IVAREP keyed by year, series and number.
 * createInvoiceList defines the invoice browse table, joining customer, contact, VAT summary and
 * currency data, with a computed invoice total. print opens a reused print dialog seeded from the
 * current invoice.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.util.function.Function;

/** Formulario del diálogo de mantenimiento de facturas. */

public class InvoiceWindow extends BaseFrame
{
  AccountingParams connection;
  ManagementParams context;
  String archiveTable;

  /* Paneles */

  protected SalesInvoiceView invoiceList;
  InvoiceDetailPanel detailPanel;
  InvoiceSummaryPanel summaryPanel;
  LinesController vatReport;

  private InvoicePrintDialog printDialog;

  /* Constructor */

  /** Crea un formulario de mantenimiento de facturas. */

  public InvoiceWindow(AppContext2 appContext, ManagementParams frameParams)
    { this(appContext, frameParams, "VENFACTURAS_ARCHIVAR"); }

  public InvoiceWindow(AppContext2 appContext,
    ManagementParams frameParams, String archiveTable)
  {
    super(appContext);

    setResizable(true);
    setMaximizable(true);

    this.connection = frameParams.getGeneralParams();
    this.context = frameParams;
    this.archiveTable = archiveTable;

    invoiceList = new SalesInvoiceView(this);
    detailPanel = new InvoiceDetailPanel(this);
    summaryPanel = new InvoiceSummaryPanel(this);
    // IVAREP lines are linked to the invoice list by ANYO,SERIE,NUMERO on both sides.
    vatReport = new LinesController(this, invoiceList, "IVAREP",
      "ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO");

    vatReport.setActionBar(new ActionBar(appContext));

    invoiceList.setListener((DataListener) null);
    invoiceList.buildForm();
  }

  public static TableDefinition createInvoiceList(AppContext2 appContext,
    AccountingParams frameParams)
  {
    final String key = "ANYO,SERIE,NUMERO";
    TableDefinition table = new TableDefinition(appContext, "Ventas - Facturas", "VENFACTURAS", key);

    table.addColumn("ANYO", "Año", 4, key);
    table.addColumn("SERIE", "S", 2, key);
    table.addColumn("NUMERO", "Nº", 6, key);
    table.addColumn("FECHA", "Fecha", "FECHA,ANYO,SERIE,NUMERO");
    // The customer code column width comes from the params' level limit.
    table.addColumn("CLIENTE", "", frameParams.getLevelLimit(), "CLIENTE," + key);
    table.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
    table.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
    table.addColumn("X.NOMBREF", "Cliente", 30);

    // The IVAREP values are loaded as hidden columns that feed the Total factura computation.
    table.addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "IVAREP I");
    table.addHiddenColumn("I.BASEEX");
    table.addHiddenColumn("I.GASTOSF");

    for (int i = 1; i <= 5; i++)
    {
      table.addHiddenColumn("I.IVABIM" + i);
      table.addHiddenColumn("I.IVAIMP" + i);
      table.addHiddenColumn("I.RECIMP" + i);
    }

    // Adds BASEEX, GASTOSF and, for each of the five VAT slots, its base, tax and surcharge.
    // Example: BASEEX 0, GASTOSF 5 and slot 1 with 100, 21 and 5.20, other slots 0, give 131.20.
    table.addComputedColumn("Total factura", 9, 2, (Function<DataRow, Object>) row -> {
      BigDecimal total = row.getDecimal("I.BASEEX").add(row.getDecimal("I.GASTOSF"));

      for (int i = 1; i <= 5; i++)
      {
        total = total.add(row.getDecimal("I.IVABIM" + i)).add(row.getDecimal("I.IVAIMP" + i)).add(row.getDecimal("I.RECIMP" + i));
      }

      return total;
    });

    table.addJoin("C.MONEDA", "CODIGO", "MONEDAS M");
    table.addColumn("M.SIMBOLO", "", 3);

    // C.TIPO is hidden but is needed by the link to the customer table, which matches on type,
    // code and name.
    table.addHiddenColumn("C.TIPO");
    table.addLink("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", appContext.getTableDefinition("CLIENTES"), new Object[0]);

    return table;
  }

  /* Imprimir */

  @Override
  public void print() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    SalesInvoiceView table = invoiceList;

    // Nothing is printed for an empty record or one with unsaved changes.
    if (!table.isEmptyRecord() && !table.isModified())
    {
      // The dialog is created once and reused, and its values are seeded again on every call.
      if (printDialog == null)
        printDialog = new InvoicePrintDialog(this);

      printDialog.addParam("ANYO", table.year);
      printDialog.addParam("SERIE", table.series);
      printDialog.addParam("NUMERO", table.number);
      printDialog.addParam("NUMCOPIAS", table.copies);

      // The invoice's own form takes priority over the default format.
      if (table.invoiceForm.getObject() != null)
        printDialog.addParam("FORMATO", table.invoiceForm);
      else
        printDialog.addParam("FORMATO", table.format);

      printDialog.refresh();
      printDialog.open();
    }
  }
}
