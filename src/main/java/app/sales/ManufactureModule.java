package app.sales;

import java.sql.Connection;

import bd4.jdbc.SQLQuery;
import lib.util.XArray;

/**
 * The manufacturing report: the orders of a year and series, between numbers and dates, in the
 * situations chosen, with their finished articles and raw materials as INF_FABRICACION lists them.
 * The articles of each side may be limited to those of some classification types.
 */
public class ManufactureModule extends ReportJob {

    final ManagementParams params;
    final AccountingParams fiscalCalendar;
    final TypeFilter finishedArticlesPanel, rawMaterialsPanel;

    public ManufactureModule(AppContext2 context, ManagementParams params) {
	super(context, "Fabricación");
	this.params = params;
	this.fiscalCalendar = params.getGeneralParams();
	finishedArticlesPanel = new TypeFilter(context);
	finishedArticlesPanel.setTable("TIPOSART");
	rawMaterialsPanel = new TypeFilter(context);
	rawMaterialsPanel.setTable("TIPOSART");
	new ManufactureReportDialog(this);
    }

    @Override
    public JobRunner createRunner(DataRow params) throws java.io.EOFException, java.io.FileNotFoundException,
	    java.io.InterruptedIOException, java.net.SocketException, java.sql.SQLException {
	return new ManufactureReportFactory(this, params);
    }

    /** The orders and lines of the report, for the values of the dialog, standing on the first row. */
    SQLQuery openQuery(Connection connection, DataRow values) {
	XArray args = new XArray();
	for (String name : new String[] { "ANYO", "SERIE", "NUMINI", "NUMFIN", "FECHAINI", "FECHAFIN", "FECHAFINI",
		"FECHAFFIN", "ESTUDIO", "CURSO", "FINALIZ", "DETENT", "DETSAL", "ARTSERIES", "UBICACION", "RESUMIDO",
		"ENTINI", "ENTFIN", "ENTFAM", "ALMENT", "ENTVAL", "SALINI", "SALFIN", "SALFAM", "ALMSAL" })
	    args.add(values.getValue(name));
	for (TypeFilter types : new TypeFilter[] { finishedArticlesPanel, rawMaterialsPanel }) {
	    args.add(types.getMode());
	    args.add(types.getSelection());
	}
	SQLQuery query = new SQLQuery(connection, "CALL INF_FABRICACION (?)");
	query.set(1, args);
	query.run();
	return query;
    }

    /** Hook: the headings of more columns of each series line. */
    void addExtraColumns(ManufactureRowReader reader) {
    }

    /** Hook: the values of the columns of addExtraColumns, from the query's current line. */
    void addExtraValues(ManufactureRowReader reader, SQLQuery query) {
    }

    /** Hook: the lot columns of a series line in the printed report, after its date. */
    void addLotColumns(TableBuilder report) {
    }

    /** Hook: the titles row of the columns of addLotColumns. */
    void addLotTitleColumns(TableBuilder report) {
    }

    /** Hook: the titles of the columns of addLotColumns, on a section's title row. */
    void putLotTitles(TableBuilder table, SQLQuery query) {
    }

    /** Hook: the values of the columns of addLotColumns, from the query's current line. */
    void putLotValues(TableBuilder table, SQLQuery query) {
    }
}
