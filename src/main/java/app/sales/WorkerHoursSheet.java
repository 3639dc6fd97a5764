package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Printed pages of the worker hours report (WorkerHoursReport): the rows of INF_OPERARIOS_HORAS,
 * one line for each record when DETALLAR is ticked, else one line for each operator with its hours
 * added up.
 */
class WorkerHoursSheet extends QueryTablePage {
    private static final String[] KEYS = { "OPERARIO", "NOMBRE", "DEPARTAMENTO", "FECHA", "HORAINI", "HORAFIN", "HORAS" };
    private final boolean detail;

    WorkerHoursSheet(WorkerHoursReport owner, Rectangle area, Connection c, DataRow params) {
	super(area, owner.buildQuery(c, params), FontStyle.NORMAL, KEYS);
	detail = params.getBoolean("DETALLAR");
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
}
