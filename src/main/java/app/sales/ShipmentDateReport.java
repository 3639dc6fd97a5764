/*
 * Runs the shipments-by-date listing. Construction opens the criteria window, and the criteria row
 * later drives both the query and the printed pages.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

public class ShipmentDateReport extends ReportJob {

	AccountingParams config;

	public ShipmentDateReport(AppContext2 apl, AccountingParams config) {
		super(apl, "Listado de envíos por fecha");
		this.config = config;
		// The window is created last because its constructor reads config through this report.
		new ShipmentDateCriteria(this);
	}

	@Override
	public ReportSection2 createPrintable(Rectangle area, Connection conn, DataRow criteria) {
		return new ShipmentDateReportPages(this, area, conn, criteria);
	}

	@Override
	public SQLQuery createQuery(Connection conn, DataRow criteria) {
		// Carrier, start date and end date are packed in this order into one array bound to the
		// single placeholder.
		XArray params = new XArray(3);
		params.add(criteria.getValue("ATRANSPORTE"));
		params.add(criteria.getValue("FECHAINI"));
		params.add(criteria.getValue("FECHAFIN"));

		SQLQuery q = new SQLQuery(conn, "CALL INF_VENALBENVIOS_FECHA (?)");
		q.set(1, params);
		return q;
	}

	/**
	 * Runs the call of createQuery (the criteria that the pages print) before returning, so callers get an
	 * already executed query.
	 */
	SQLQuery queryAllShipments(Connection conn, DataRow criteria) {
		SQLQuery q = createQuery(conn, criteria);
		q.run();
		return q;
	}

}
