/*
 * Runs the warehouse movement listing. It configures an article-type filter over TIPOSART, builds
 * its parameter panel, and hands printed output to MovementListSection and streamed output to
 * MovementListWriter. The writer calls runQuery, which calls the stored procedure named by
 * procedureName with the parameter values, the type filter's codes and its mode. The buildPanel
 * flag and the empty protected hooks let a subclass adjust the panel and add columns to the
 * streamed output.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
Listado de movimientos.
*/
public class MovementListReport extends ReportJob {

	protected final ManagementParams options;
	TypeFilter typeFilter;
	MovementListPanel panel;

	public MovementListReport(AppContext2 scx, ManagementParams ops) {
		this(scx, ops, true);
	}

	/**
	 * Passing false lets a subclass finish setting up its own state before it calls initPanel
	 * itself. typeFilter must be set before then, because the panel's layout puts it in a tab.
	 */
	protected MovementListReport(AppContext2 scx, ManagementParams ops, boolean buildPanel) {
		super(scx, "Listado de movimientos de almacén");
		options = ops;
		typeFilter = new TypeFilter(scx);
		typeFilter.setTypeCount(8);
		typeFilter.setTable("TIPOSART");
		if (buildPanel)
			initPanel();
	}

	protected void initPanel() {
		panel = newPanel();
		panel.init();
	}

	protected MovementListPanel newPanel() {
		return new MovementListPanel(this);
	}

	@Override
	public ReportSection2 createPrintable(Rectangle pageBounds, Connection con, DataRow ap) {
		return new MovementListSection(this, pageBounds, con, ap);
	}

	@Override
	public RowReader createStreamWriter(OutputChannel output, Connection con, DataRow ap)
			throws IOException {
		return new MovementListWriter(this, output, con, ap);
	}

	protected String procedureName() {
		return "INF_ALM_MOVIMIENTOS";
	}

	/**
	 * For example, with TOTALIZAR at index 14, the loop adds 13 "?," and the tail adds two more,
	 * giving 15 placeholders. Positions 1 to 13 take ap values 1 to 13, 14 takes the type codes
	 * and 15 takes the filter mode.
	 */
	SQLQuery runQuery(Connection con, DataRow ap) {
		int ap1End = ap.indexOf("TOTALIZAR");
		StringBuilder q = new StringBuilder();
		q.append("CALL " + procedureName() + " (");
		for (int i = 1; i < ap1End; i++)
			q.append("?,");
		q.append("?,?)");
		SQLQuery query = new SQLQuery(con, q.toString());
		int i = 1;
		for (i = 1; i < ap1End; i++)
			query.set(i, ap.getValue(i));
		query.set(i++, typeFilter.getCodes());
		query.set(i++, typeFilter.getMode());
		query.run();
		return query;
	}

	/**
	 * The keys are the movement-type parameter names. Any other value is shown as "???" instead of
	 * failing.
	 */
	String typeLabel(String tipo) {
		if (tipo.equals("COMPRAS"))
			return "Compra";
		if (tipo.equals("VENTAS"))
			return "Venta";
		if (tipo.equals("AJUSTES"))
			return "Ajuste";
		if (tipo.equals("FABENT"))
			return "Acabado";
		if (tipo.equals("FABSAL"))
			return "M. prima";
		if (tipo.equals("TRASPASOS"))
			return "Traspaso";
		else
			return "???";
	}

	protected void addColumns(TableBuilder tb) {}

	protected void addRowColumns(TableBuilder tb, SQLQuery query) {}

	protected void addExtraFields(FilterList layout, DataRow ap) {}

	/**
	 * The writer calls this between the Tipo and Cajas cells, so a subclass's extra columns fall
	 * just before the quantities.
	 */
	protected void writeHeader(OutputChannel out) {}

	protected void writeRow(OutputChannel out, SQLQuery query) {}
}
