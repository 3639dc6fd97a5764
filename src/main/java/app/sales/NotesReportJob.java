package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * A report that the user writes in its own window on the accounting session (the annual-accounts
 * memory): the window (a NotesReport) holds its texts and figures, and the job prints them.
 */
public class NotesReportJob extends ReportJob {

    /** The accounting session of the company and year. */
    final AccountingParams owner;
    private final String fileName;

    public NotesReportJob(AppContext2 app, AccountingParams session, String reportName, String fileName, String reportTitle) {
	super(app, reportTitle);
	this.owner = session;
	this.fileName = fileName;
    }

    /** The name of the PDF of the report. */
    @Override
    public String getDocumentName(DataRow params) {
	return fileName;
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params) {
	return ((NotesReport) getFrame()).createPages(area);
    }
}
