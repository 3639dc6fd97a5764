/*
 * Defines the sales-by-representative report job. It owns five classification and series filters,
 * opens the options dialog, and supplies the query, printable page, default page and row writer
 * built from the bound parameters. Both queries call the same stored procedure with a single array
 * argument.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class SalesByRepReport extends ReportJob {

	ManagementParams outputSettings;
	TypeFilter clientClassFilter;
	TypeFilter articleClassFilter;
	TypeFilter salesNoteSeriesFilter;
	TypeFilter departmentFilter;
	TypeFilter invoiceSeriesFilter;
	
	/**
	 * The dialog is created last because its layout places these filters and its execute refreshes
	 * them.
	 */
	public SalesByRepReport(AppContext2 context, ManagementParams settings) {
		super(context, "Ventas de artículos por representante");
		outputSettings = settings;
		clientClassFilter = new TypeFilter(context);
		clientClassFilter.setTable("TIPOSCLI");
		articleClassFilter = new TypeFilter(context);
		articleClassFilter.setTable("TIPOSART");
		// These three filters take a caption and Incluir/Excluir labels, while the two
		// classification filters use the shorter constructor.
		salesNoteSeriesFilter = new TypeFilter(context, "Series de albaranes\n", 2, 15, "Incluir", "Excluir");
		salesNoteSeriesFilter.setTable("VENSERIES");
		departmentFilter = new TypeFilter(context, "Departamentos\n", 2, 15, "Incluir", "Excluir");
		departmentFilter.setTable("DEPARTAMENTOS");
		invoiceSeriesFilter = new TypeFilter(context, "Series de facturas\n", 2, 15, "Incluir", "Excluir");
		invoiceSeriesFilter.setTable("IVASREP");
		new SalesByRepOptions(this);
	}

	@Override
	public SQLQuery createQuery(Connection c, DataRow params) {
		// Packs the parameter values from position 1 through the TRABAJOS key inclusive, then each
		// filter's selected and unselected lists, into one array. That array is bound as the
		// procedure's only argument.
		XArray a = new XArray();
		for (int i = 1; i <= params.indexOf("TRABAJOS"); i++) {
			a.add(params.getValue(i));
		}
		a.add(clientClassFilter.getSelected());
		a.add(clientClassFilter.getUnselected());
		a.add(articleClassFilter.getSelected());
		a.add(articleClassFilter.getUnselected());
		a.add(salesNoteSeriesFilter.getSelected());
		a.add(salesNoteSeriesFilter.getUnselected());
		a.add(departmentFilter.getSelected());
		a.add(departmentFilter.getUnselected());
		a.add(invoiceSeriesFilter.getSelected());
		a.add(invoiceSeriesFilter.getUnselected());
		SQLQuery q = new SQLQuery(c, "CALL INF_REPVENART (?)");
		q.set(1, a);
		return q;
	}

	@Override
	public ReportSection2 createPrintable(Rectangle bounds, Connection c,
										  DataRow params) {
		return new SalesByRepPage(this, bounds, c, params);
	}

	@Override
	public ReportSection2 createDefaultPage(Rectangle bounds, Connection c, DataRow params) {
		return new DefaultPage(bounds, getOwnerName(), params.getString("TITULO"));
	}

	@Override
	public RowReader createStreamWriter(lib.io.OutputChannel outStream, Connection c,
									   DataRow params) throws IOException {
		return new SalesByRepRows(this, outStream, c, params);
	}

	/**
	 * Unlike createQuery, this sends only the detail type, the two orderings and the
	 * detailed-sales flag. It runs the query before returning it for SalesByRepRows.
	 */
	SQLQuery runDetailQuery(Connection c, DataRow params) {
		XArray a = new XArray();
		a.add(params.getString("DETALLAR"));
		a.add(params.getString("ORDENREP"));
		a.add(params.getString("ORDENAF"));
		a.add(params.getString("VENTAS"));
		SQLQuery q = new SQLQuery(c, "CALL INF_REPVENART (?)");
		q.set(1, a);
		q.run();
		return q;
	}
}
