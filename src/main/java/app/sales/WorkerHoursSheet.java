package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the worker hours report (WorkerHoursReport): the rows of INF_OPERARIOS_HORAS,
 * one line for each record when DETALLAR is ticked, else one line for each operator with its hours
 * added up.
 */
class WorkerHoursSheet extends ReportSection2 {
    private static final String[] KEYS = { "OPERARIO", "NOMBRE", "DEPARTAMENTO", "FECHA", "HORAINI", "HORAFIN", "HORAS" };
    private final SQLQuery rows;
    private final boolean detail;
    private final TableBuilder table;

    WorkerHoursSheet(WorkerHoursReport owner, Rectangle area, Connection c, DataRow params) {
	super(area);
	detail = params.getBoolean("DETALLAR");
	rows = owner.buildQuery(c, params);
	table = new TableBuilder(getArea(), FontStyle.NORMAL);
	table.addColumn("OPERARIO", "Operario", new IntColumnFormat(10));
	table.addGap();
	table.addColumn("NOMBRE", "Nombre", -1);
	table.addGap();
	table.addColumn("DEPARTAMENTO", "Dpto.", new TextFormat(6));
	if (detail) {
	    table.addGap();
	    table.addColumn("FECHA", "Fecha", new DateFormatter());
	    table.addGap();
	    table.addColumn("HORAINI", "Inicio", new TimeFormatter());
	    table.addGap();
	    table.addColumn("HORAFIN", "Fin", new TimeFormatter());
	}
	table.addGap();
	table.addColumn("HORAS", "Horas", new DecimalFormatter(8, 2));
    }

    @Override
    public ReportPage getPage(int page) {
	if (!rows.hasNext()) return null;
	ReportPage p = newPage();
	TableBuilder lines = new TableBuilder(table);
	p.add(lines);
	while (rows.hasNext() && lines.remainingLines() >= 1) {
	    for (String key : KEYS)
		lines.setIfPresent(key, rows.get(key));
	    lines.newLine();
	    rows.next();
	}
	return p;
    }
}
