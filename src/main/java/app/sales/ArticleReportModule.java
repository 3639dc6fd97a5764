package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XArray;

/**
 * Beneficios por artículo (INF_ARTBENEFICIOS): ArticleProfitOptions asks its options,
 * ArticleTotalsReport prints it and ArticleProfitRows exports it, both over the rows of
 * INF_BENEFICIOS_ARTICULOS.
 */
public class ArticleReportModule extends ReportJob {

  final ManagementParams settings;
  /** The article types, delivery note series, departments and invoice series the sales are limited to. */
  final TypeFilter articleSelection;
  final TypeFilter deliverySeriesSelection;
  final TypeFilter departmentSelection;
  final TypeFilter invoiceSeriesSelection;

  public ArticleReportModule(AppContext2 context, ManagementParams settings) {
    super(context, "Beneficios por artículo");
    this.settings = settings;
    articleSelection = new TypeFilter(context);
    articleSelection.setTable("TIPOSART");
    deliverySeriesSelection = new TypeFilter(context, "Series de albaranes\n", 2, 15, "Incluir", "Excluir");
    deliverySeriesSelection.setTable("VENSERIES");
    departmentSelection = new TypeFilter(context, "Departamentos\n", 2, 15, "Incluir", "Excluir");
    departmentSelection.setTable("DEPARTAMENTOS");
    invoiceSeriesSelection = new TypeFilter(context, "Series de facturas\n", 2, 15, "Incluir", "Excluir");
    invoiceSeriesSelection.setTable("IVASREP");
    new ArticleProfitOptions(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle size, Connection conn, DataRow params) {
    return new ArticleTotalsReport(this, size, conn, params);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel output, Connection conn, DataRow params) throws IOException {
    return new ArticleProfitRows(this, output, conn, params);
  }

  /** The rows of INF_BENEFICIOS_ARTICULOS for the options and the four filters; the query stands on its first row. */
  SQLQuery openQuery(Connection connection, DataRow params) {
    XArray options = new XArray();
    for (String name : new String[] { "FECHAINI", "FECHAFIN", "ARTINI", "ARTFIN", "FAMILIA", "ALMACEN", "REPRESENTANTE",
        "SITUACION", "FACFECHAINI", "FACFECHAFIN", "ALBARANES", "TICKETS", "TRABAJOS", "DETALLART", "DETALLFAM", "BENEFVENT" })
      options.add(params.getValue(name));
    options.add(articleSelection.getMode());
    options.add(articleSelection.getCodes());
    for (TypeFilter filter : new TypeFilter[] { deliverySeriesSelection, departmentSelection, invoiceSeriesSelection }) {
      options.add(filter.getMode());
      options.add(filter.getSelection());
    }
    SQLQuery rows = new SQLQuery(connection, "CALL INF_BENEFICIOS_ARTICULOS (?)");
    rows.set(1, options);
    rows.run();
    return rows;
  }
}
