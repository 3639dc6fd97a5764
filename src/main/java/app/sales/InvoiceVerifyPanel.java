package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.ValueSource;

/**
 * Read-only list of verification chain entries, keyed by ENVIO and CADENA. Each entry resolves
 * through lookups to an invoice, a cancellation or a ticket.
 */
class InvoiceVerifyPanel extends FormBase
{
  private TextArea grid;
  private ValueHolder yearFilter;
  private ValueHolder seriesFilter;
  private ValueHolder numberFilter;
  private ValueHolder dateFilter;
  private ValueHolder cancelYear;
  private ValueHolder cancelSeries;
  private ValueHolder cancelNumber;
  private ValueHolder cancelDate;
  private ValueHolder ticketCode;
  private ValueHolder ticketYear;
  private ValueHolder ticketWarehouse;
  private ValueHolder ticketRegister;
  private ValueHolder ticketNumber;
  final InvoiceScreen owner;

  InvoiceVerifyPanel(InvoiceScreen owner)
  {
    super(owner, "VRFTCAD", "Facturas");
    grid = new TextArea(2, 2);
    yearFilter = new ValueHolder();
    seriesFilter = new ValueHolder();
    numberFilter = new ValueHolder();
    dateFilter = new ValueHolder();
    cancelYear = new ValueHolder();
    cancelSeries = new ValueHolder();
    cancelNumber = new ValueHolder();
    cancelDate = new ValueHolder();
    ticketCode = new ValueHolder();
    ticketYear = new ValueHolder();
    ticketWarehouse = new ValueHolder();
    ticketRegister = new ValueHolder();
    ticketNumber = new ValueHolder();
    this.owner = owner;
    setInsertEnabled(false);
    setUpdateEnabled(false);
    setDeleteEnabled(false);
    setViewOnly(true);
    defineQueries();
    defineColumns();
  }

  private void defineQueries()
  {
    DataRow params = getParameters();
    params.add("ENVIO");
    params.add("CADENA");
    params.add("ESTADO");
    params.put("DESCRIP", grid);
    setKeyColumns("ENVIO,CADENA");
    setSource(owner.source);

    // The row's CADENA field feeds every chain lookup, so they all follow the selected entry.
    ValueSource chain = params.getField("CADENA");
    DataRow invoiceParams = new DataRow();
    invoiceParams.put("CADENA", chain);
    invoiceParams.put("ANYO", yearFilter);
    invoiceParams.put("SERIE", seriesFilter);
    invoiceParams.put("NUMERO", numberFilter);
    addLookup("CADENA", invoiceParams, "VRFTFAC");
    // Only in strict mode is the invoice looked up in VENFACTURAS, which fills dateFilter.
    // saveInvoice uses that date to choose the form to open.
    if(AccountingParams.isStrictMode()) {
      DataRow finInvoiceParams = new DataRow();
      finInvoiceParams.put("ANYO", yearFilter);
      finInvoiceParams.put("SERIE", seriesFilter);
      finInvoiceParams.put("NUMERO", numberFilter);
      finInvoiceParams.put("FECHA", dateFilter);
      addLookup("ANYO,SERIE,NUMERO", finInvoiceParams, "VENFACTURAS");
    }
    DataRow nulParams = new DataRow();
    nulParams.put("CADENA", chain);
    nulParams.put("ANYO", cancelYear);
    nulParams.put("SERIE", cancelSeries);
    nulParams.put("NUMERO", cancelNumber);
    addLookup("CADENA", nulParams, "VRFTNUL");
    if(AccountingParams.isStrictMode()) {
      DataRow finNulParams = new DataRow();
      finNulParams.put("ANYO", cancelYear);
      finNulParams.put("SERIE", cancelSeries);
      finNulParams.put("NUMERO", cancelNumber);
      finNulParams.put("FECHA", cancelDate);
      addLookup("ANYO,SERIE,NUMERO", finNulParams, "VENFACTURAS");
    }
    // Ticket entries are resolved only in strict mode. Otherwise the ticket holders stay empty.
    if(AccountingParams.isStrictMode()) {
      DataRow tpvParams = new DataRow();
      tpvParams.put("CADENA", chain);
      tpvParams.put("CODIGO", ticketCode);
      addLookup("CADENA", tpvParams, "VRFTTPV");
      DataRow ticketParams = new DataRow();
      ticketParams.put("CODIGO", ticketCode);
      ticketParams.put("ANYO", ticketYear);
      ticketParams.put("ALMACEN", ticketWarehouse);
      ticketParams.put("CAJA", ticketRegister);
      ticketParams.put("NUMERO", ticketNumber);
      addLookup("CODIGO", ticketParams, "TICKETS");
    }
  }

  private void defineColumns()
  {
    final boolean strict = AccountingParams.isStrictMode();
    final String invYear = columnName(yearFilter);
    final String invSeries = columnName(seriesFilter);
    final String invNumber = columnName(numberFilter);
    final String canYear = columnName(cancelYear);
    final String canSeries = columnName(cancelSeries);
    final String canNumber = columnName(cancelNumber);
    // These names are null outside strict mode. The strict check in the Documento column stops
    // them from being read there.
    final String tpvYear = strict ? columnName(ticketYear) : null;
    final String tpvWarehouse = strict ? columnName(ticketWarehouse) : null;
    final String tpvRegister = strict ? columnName(ticketRegister) : null;
    final String tpvNumber = strict ? columnName(ticketNumber) : null;

    CobrosTable grid = createTable(9);
    grid.addKeyColumn("CADENA", "", "ENVIO,CADENA");
    // Invoice first, then cancellation, then ticket. "???" means no lookup matched the entry.
    grid.addComputedColumn("Documento", 25, (Function<DataRow, Object>) (row) -> {
      if(!row.isNull(invYear))
        return "Factura " + row.get(invYear) + "-" + row.get(invSeries) + "." + row.get(invNumber);
      if(!row.isNull(canYear))
        return "Anul. " + row.get(canYear) + "-" + row.get(canSeries) + "." + row.get(canNumber);
      if(strict && !row.isNull(tpvYear))
        return "Ticket " + row.get(tpvYear) + "-" + row.get(tpvWarehouse) + "." + row.get(tpvRegister) + "." + row.get(tpvNumber);
      return "???";
    });
    grid.addColumn("ESTADO", "Estado", 20);
  }

  final JComponent createContent()
  {
    SplitPane panel = new SplitPane(true, getTableComponent(), grid);
    // Extra height goes entirely to the table, not to the description area.
    panel.setResizeWeight(1);
    return panel;
  }

  @Override
  public void onRowActivated()
  {
    // Uses the same precedence as the Documento column. Nothing opens when no lookup matched.
    if(yearFilter.getObject() != null)
      saveInvoice(yearFilter, seriesFilter, numberFilter, dateFilter);
    else if(cancelYear.getObject() != null)
      saveInvoice(cancelYear, cancelSeries, cancelNumber, cancelDate);
    else if(ticketCode.getObject() != null)
      saveTicket();
  }

  private void saveInvoice(ValueSource year, ValueSource series, ValueSource number, ValueSource date)
  {
    // A date is present only when the strict-mode lookup found the invoice in VENFACTURAS.
    // Otherwise the IVAREP form is opened with the same key.
    String table = date.getObject() == null ? "IVAREP" : "VENFACTURAS";
    DataRow params = new DataRow("ANYO", "SERIE", "NUMERO");
    params.put("ANYO", year.getObject());
    params.put("SERIE", series.getObject());
    params.put("NUMERO", number.getObject());
    getMainWindow().openForm(table, params);
  }

  private void saveTicket()
  {
    DataRow params = new DataRow("CODIGO");
    params.put("CODIGO", ticketCode.getObject());
    getMainWindow().openForm("TICKETS", params);
  }
}
