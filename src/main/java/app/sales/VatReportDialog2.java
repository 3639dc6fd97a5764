package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Registro de facturas expedidas o recibidas: the job of the RegistryOptionsPanel, printed by
 * VatLedgerPage and exported by ExportSheetWriter, on the rows of INF_IVA for the chosen registry.
 */
public class VatReportDialog2 extends ReportJob {

  final AccountingParams company;

  public VatReportDialog2(AppContext2 context, AccountingParams company) {
    super(context, "Registro de facturas");
    setPortrait(false);
    this.company = company;
    new RegistryOptionsPanel(this);
  }

  /** IVAREP for the issued invoices, IVASOP for the received ones. */
  static String readType(VatReportDialog2 owner, DataRow params) {
    return "Facturas recibidas".equals(params.getString("REGISTRO")) ? "IVASOP" : "IVAREP";
  }

  /**
   * The INF_IVA rows of the registry, over the whole series and every subject. summary tells
   * whether the caller reads the per-rate summary rows that follow the invoices (the printed book).
   */
  static SQLQuery buildQuery(VatReportDialog2 owner, Connection con, DataRow params, boolean summary) {
    SQLQuery query = new SQLQuery(con, "CALL INF_IVA (?,?,?,?,?,?,?,?,?)");
    int k = 1;
    query.set(k++, readType(owner, params));
    query.set(k++, params.getValue("FECHAINI"));
    query.set(k++, params.getValue("FECHAFIN"));
    query.set(k++, params.getValue("ORDEN"));
    query.set(k++, null);
    query.set(k++, null);
    query.set(k++, null);
    query.set(k++, null);
    query.set(k++, null);
    query.run();
    return query;
  }

  /** The company name that heads every page. */
  String getCompany(DataRow params) {
    return company.getName();
  }

  /** The label under the dates: which date orders the book. */
  String getRegistryInfo(DataRow params) {
    return "FECHAOPE".equals(params.getString("ORDEN")) ? "(operación)" : "(registro)";
  }

  @Override
  public ReportSection2 createPrintable(Rectangle margins, Connection con, DataRow p) {
    return new VatLedgerPage(this, margins, con, p);
  }

  @Override
  public ReportSection2 createDefaultPage(Rectangle rectangle, Connection con, DataRow p) {
    return new DefaultPage(rectangle, getOwnerName(), p.getString("TITULO"), p.getDate("FECHAINF"), p.getInt("PAGINI"),
        p.getInt("MARGENIZQ"));
  }

  @Override
  public RowReader createStreamWriter(lib.io.OutputChannel out, Connection con, DataRow params) throws IOException {
    return new ExportSheetWriter(this, out, con, params);
  }
}
