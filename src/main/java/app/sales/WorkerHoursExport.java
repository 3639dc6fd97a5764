package app.sales;

import java.io.IOException;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

/**
 * Export of the worker hours report (WorkerHoursReport) to a sheet or file: a header row, then one
 * row for each row of INF_OPERARIOS_HORAS.
 */
class WorkerHoursExport extends RowReader {
    private final SQLQuery rows;

    WorkerHoursExport(WorkerHoursReport owner, OutputChannel out, Connection c, DataRow params) throws IOException {
	super(out);
	rows = owner.buildQuery(c, params);
	for (String header : new String[] { "Operario", "Nombre", "Departamento", "Fecha", "Hora inicio", "Hora fin", "Horas" })
	    addCell(header);
	endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
	if (!rows.hasNext()) return false;
	for (String key : new String[] { "OPERARIO", "NOMBRE", "DEPARTAMENTO", "FECHA", "HORAINI", "HORAFIN", "HORAS" })
	    addCell(rows.get(key));
	endRow();
	rows.next();
	return true;
    }
}
