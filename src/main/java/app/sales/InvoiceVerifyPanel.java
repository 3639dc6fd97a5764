/*
 * Read-only query form listing records keyed by ENVIO and CADENA, with their status in the table
 * and the DESCRIP text in an area below it. Lookups keyed on each row's CADENA fill value holders
 * with the related invoice or cancellation, and in strict mode with a ticket, plus the invoice
 * dates from VENFACTURAS. A computed Documento column turns whichever holder group is filled into
 * a label. linkToParent uses the same precedence to open the matching document's form.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.ValueSource;

class InvoiceVerifyPanel extends FormBase
{
  /**
   * Text area bound to DESCRIP; inside defineColumns a local variable named grid refers to the
   * table, not this field.
   */
  private TextArea grid;
  /**
   * Filled by the lookups; the date holders are bound only in strict mode, by the VENFACTURAS
   * lookups.
   */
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
    // Inserting, editing and deleting are all switched off, leaving the form for browsing.
    setInsertEnabled(false);
    setEditable(false);
    setDeleteEnabled(false);
    setQueryMode(true);
    defineQueries();
    defineColumns();
  }

  private void defineQueries()
  {
    DataRow params = getRow();
    params.addColumn("ENVIO");
    params.addColumn("CADENA");
    params.addColumn("ESTADO");
    params.bind("DESCRIP", grid);
    setKeyColumns("ENVIO,CADENA");
    setSource(owner.source);

    // Every CADENA-keyed lookup reads this field, so they all follow the current row's CADENA.
    ValueSource chain = params.getField("CADENA");
    DataRow invoiceParams = new DataRow();
    invoiceParams.bind("CADENA", chain);
    invoiceParams.bind("ANYO", yearFilter);
    invoiceParams.bind("SERIE", seriesFilter);
    invoiceParams.bind("NUMERO", numberFilter);
    addLookup("CADENA", invoiceParams, "VRFTFAC");
    // The second lookup finds the invoice in VENFACTURAS from year, series and number and fills
    // dateFilter; saveInvoice uses that date to choose the form it opens.
    if(AccountingParams.isStrictMode()) {
      DataRow finInvoiceParams = new DataRow();
      finInvoiceParams.bind("ANYO", yearFilter);
      finInvoiceParams.bind("SERIE", seriesFilter);
      finInvoiceParams.bind("NUMERO", numberFilter);
      finInvoiceParams.bind("FECHA", dateFilter);
      addLookup("ANYO,SERIE,NUMERO", finInvoiceParams, "VENFACTURAS");
    }
    DataRow nulParams = new DataRow();
    nulParams.bind("CADENA", chain);
    nulParams.bind("ANYO", cancelYear);
    nulParams.bind("SERIE", cancelSeries);
    nulParams.bind("NUMERO", cancelNumber);
    addLookup("CADENA", nulParams, "VRFTNUL");
    if(AccountingParams.isStrictMode()) {
      DataRow finNulParams = new DataRow();
      finNulParams.bind("ANYO", cancelYear);
      finNulParams.bind("SERIE", cancelSeries);
      finNulParams.bind("NUMERO", cancelNumber);
      finNulParams.bind("FECHA", cancelDate);
      addLookup("ANYO,SERIE,NUMERO", finNulParams, "VENFACTURAS");
    }
    if(AccountingParams.isStrictMode()) {
      DataRow tpvParams = new DataRow();
      tpvParams.bind("CADENA", chain);
      tpvParams.bind("CODIGO", ticketCode);
      addLookup("CADENA", tpvParams, "VRFTTPV");
      DataRow ticketParams = new DataRow();
      ticketParams.bind("CODIGO", ticketCode);
      ticketParams.bind("ANYO", ticketYear);
      ticketParams.bind("ALMACEN", ticketWarehouse);
      ticketParams.bind("CAJA", ticketRegister);
      ticketParams.bind("NUMERO", ticketNumber);
      addLookup("CODIGO", ticketParams, "TICKETS");
    }
  }

  private void defineColumns()
  {
    final boolean strict = AccountingParams.isStrictMode();
    final String invYear = columnOf(yearFilter);
    final String invSeries = columnOf(seriesFilter);
    final String invNumber = columnOf(numberFilter);
    final String canYear = columnOf(cancelYear);
    final String canSeries = columnOf(cancelSeries);
    final String canNumber = columnOf(cancelNumber);
    // Ticket holders are bound only in strict mode, so their columns stay null and are skipped by
    // the loop below.
    final String tpvYear = strict ? columnOf(ticketYear) : null;
    final String tpvWarehouse = strict ? columnOf(ticketWarehouse) : null;
    final String tpvRegister = strict ? columnOf(ticketRegister) : null;
    final String tpvNumber = strict ? columnOf(ticketNumber) : null;

    CobrosTable grid = createTable(9);
    // The Documento column reads the lookups' columns: the list selects them, hidden.
    for (String column : new String[] { invYear, invSeries, invNumber, canYear, canSeries, canNumber, tpvYear, tpvWarehouse, tpvRegister, tpvNumber })
      if (column != null)
        grid.addHiddenColumn(column);
    grid.addColumn("CADENA", "", "ENVIO,CADENA");
    // Shows the first filled group: invoice, then cancellation, then ticket; an invoice with year
    // Y, series S and number N reads "Factura Y-S.N".
    grid.addComputedColumn("Documento", 25, (Function<DataRow, Object>) (row) -> {
      if(!row.isNull(invYear))
        return "Factura " + row.getValue(invYear) + "-" + row.getValue(invSeries) + "." + row.getValue(invNumber);
      if(!row.isNull(canYear))
        return "Anul. " + row.getValue(canYear) + "-" + row.getValue(canSeries) + "." + row.getValue(canNumber);
      // The strict check comes first, so the null ticket column is never passed to isNull outside
      // strict mode.
      if(strict && !row.isNull(tpvYear))
        return "Ticket " + row.getValue(tpvYear) + "-" + row.getValue(tpvWarehouse) + "." + row.getValue(tpvRegister) + "." + row.getValue(tpvNumber);
      // Rows with no matching document show "???".
      return "???";
    });
    grid.addColumn("ESTADO", "Estado", 20);
  }

  final JComponent createContent()
  {
    SplitPane panel = new SplitPane(true, getTable(), grid);
    // A weight of 1 gives all extra height to the table, keeping the text area at its size.
    panel.setResizeWeight(1);
    return panel;
  }

  @Override
  public void linkToParent()
  {
    // Follows the same precedence as the Documento column: invoice, then cancellation, then
    // ticket; with none filled nothing opens.
    if(yearFilter.getObject() != null)
      saveInvoice(yearFilter, seriesFilter, numberFilter, dateFilter);
    else if(cancelYear.getObject() != null)
      saveInvoice(cancelYear, cancelSeries, cancelNumber, cancelDate);
    else if(ticketCode.getObject() != null)
      saveTicket();
  }

  private void saveInvoice(ValueSource year, ValueSource series, ValueSource number, ValueSource date)
  {
    // With a date from VENFACTURAS the document opens in that form; without one the IVAREP form is
    // used.
    String table = date.getObject() == null ? "IVAREP" : "VENFACTURAS";
    DataRow params = new DataRow("ANYO", "SERIE", "NUMERO");
    params.set("ANYO", year.getObject());
    params.set("SERIE", series.getObject());
    params.set("NUMERO", number.getObject());
    getContext().openForm(table, params);
  }

  private void saveTicket()
  {
    DataRow params = new DataRow("CODIGO");
    params.set("CODIGO", ticketCode.getObject());
    getContext().openForm("TICKETS", params);
  }
}
