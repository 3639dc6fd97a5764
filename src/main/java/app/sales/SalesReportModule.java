package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
 * Listado de contratos: SalesFilterPanel asks its filters, ContractReport prints it and
 * ContractLineRows exports it, both over the rows of INF_CONTRATOS.
 */
public class SalesReportModule extends ReportJob {

  final ManagementParams settings;
  /** The customer types the listing is limited to (Clasificación tab). */
  final TypeFilter classificationPanel;

  public SalesReportModule(AppContext2 context, ManagementParams settings) {
    super(context, "Listado de contratos");
    this.settings = settings;
    classificationPanel = new TypeFilter(context);
    classificationPanel.setTypeCount(10);
    classificationPanel.setTable("TIPOSCLI");
    new SalesFilterPanel(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle size, Connection conn, DataRow params) {
    return new ContractReport(this, size, conn, params);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel output, Connection conn, DataRow params) throws IOException {
    return new ContractLineRows(this, output, conn, params);
  }

  /**
   * The contracts (and with DETALLAR their lines) of the filters, in the order of INF_CONTRATOS's
   * fourteen parameters; the query stands on its first row.
   */
  SQLQuery openQuery(Connection connection, DataRow params) {
    SQLQuery rows = new SQLQuery(connection, "CALL INF_CONTRATOS (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    int i = 1;
    for (String name : new String[] { "FINALIZADO", "ORDEN", "SERIE", "CLIENTE", "CFACTURAR", "REPRESENTANTE",
        "PROYECTO", "FECHAINI", "FECHAFIN", "BAJAINI", "BAJAFIN", "DETALLAR" })
      rows.set(i++, params.getValue(name));
    rows.set(i++, classificationPanel.getMode());
    rows.set(i++, classificationPanel.getSelection());
    rows.run();
    return rows;
  }
}
