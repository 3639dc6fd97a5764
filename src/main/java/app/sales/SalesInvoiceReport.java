/*
 * Defines the sales invoice listing job: it owns the client-type and invoice-series filters, opens
 * its parameter dialog, and hands printing to InvoiceListSection and row-by-row output to
 * SalesInvoiceRows, both built from the same stored procedure result.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class SalesInvoiceReport extends ReportJob {

  AccountingParams owner;
  TypeFilter typesFilter;
  TypeFilter seriesFilter;

  public SalesInvoiceReport(AppContext2 context, AccountingParams owner) {
    super(context, "Ventas - Listado de facturas");
    this.owner = owner;

    typesFilter = new TypeFilter(context);
    typesFilter.setTypeCount(6);
    typesFilter.setTable("TIPOSCLI");
    // The series filter draws its codes from IVASREP, and its mode and selection are the last two
    // query arguments.
    seriesFilter = new TypeFilter(context, "Series facturas", 2, 30, "Incluir", "Excluir");
    seriesFilter.setTable("IVASREP");
    // Created last because the dialog's constructor reads owner and both filters.
    new SalesInvoiceParams(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params) {
    return new InvoiceListSection(this, area, con, params);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel output, Connection con, DataRow params)
      throws IOException {
    return new SalesInvoiceRows(this, output, con, params);
  }

  /**
   * The set() order must match the 11 placeholders of INF_VENFACTURAS. Each filter adds its mode
   * (true: the marked types are included) and the list of its marked codes.
   */
  private SQLQuery runQuery(Connection con, DataRow params) {
    SQLQuery output = new SQLQuery(con,
        "CALL INF_VENFACTURAS (?,?,?,?,?,?,?,?,?,?,?)");
    int index = 1;
    output.set(index++, params.getValue("FECHAINI"));
    output.set(index++, params.getValue("FECHAFIN"));
    output.set(index++, params.getValue("CLIENTE"));
    output.set(index++, params.getValue("FORMAPAGO"));
    output.set(index++, params.getValue("DESGLOSAR"));
    output.set(index++, params.getValue("RECTIFM"));
    output.set(index++, params.getValue("ORDEN"));
    output.set(index++, this.typesFilter.getMode());
    output.set(index++, this.typesFilter.getSelection());
    output.set(index++, this.seriesFilter.getMode());
    output.set(index++, this.seriesFilter.getSelection());
    // The query is run before it is returned, so callers can read rows straight away.
    output.run();
    return output;
  }

  // Gives the row reader access to the listing query
  static SQLQuery queryFor(SalesInvoiceReport report, Connection con, DataRow params) {
    return report.runQuery(con, params);
  }
}
