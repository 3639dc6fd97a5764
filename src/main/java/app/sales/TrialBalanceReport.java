/*
 * Sets up the trial balance job. The constructor opens its dialog, and the three factory methods
 * build the page renderer, the export, and the page frame with title, report date, first page and
 * margin, all from the dialog parameters.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.io.OutputChannel;

public class TrialBalanceReport extends ReportJob {

	AccountingParams config;

	public TrialBalanceReport(AppContext2 app, AccountingParams config) { 
		super(app, "Balance de comprobación");
		this.config = config;
		new TrialBalanceDialog(this);
	}

	@Override
	public ReportSection2 createPrintable(Rectangle area, Connection cn, DataRow params) {
		return new TrialBalancePages(this, area, cn, params);
	}

	@Override
	public ReportSection2 createDefaultPage(Rectangle area, Connection cn, DataRow params) {
		return new DefaultPage(area, getOwnerName(), params.getString("TITULO"),
				params.getDate("FECHAINF"), params.getInteger("PAGINI"), params.getInteger("MARGENIZQ"));
	}

	@Override
	public RowReader createStreamWriter(OutputChannel out, Connection cn, DataRow params) throws IOException, SQLException {
		return new TrialBalanceExport(this, out, cn, params);
	}

}
