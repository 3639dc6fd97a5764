/*
 * Ratio summary report job: it holds the accounting parameters, owns the parameter dialog and
 * returns a new RatioSummaryPage for each print, built from the print area, transaction and chosen
 * parameters.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/** Informe de resumen de ratios. */
public class RatioSummaryReport extends ReportJob {

  AccountingParams config;

  RatioSummaryDialog dialog3;

  public RatioSummaryReport(AppContext2 context, AccountingParams config) {
    super(context, "Resumen de ratios");
    // Assigned before the dialog is built, because the dialog constructor reads config for its
    // default dates.
    this.config = config;
    dialog3 = new RatioSummaryDialog(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle printArea,
      Connection transaction,
      DataRow params)  throws SQLException {
    return new RatioSummaryPage(this, printArea, transaction, params);
  }

}
