/*
 * Sets up the worker hours job. It opens its parameter form, gives WorkerHoursSheet for printing
 * and WorkerHoursExport for file output, and provides buildQuery, which calls the
 * INF_OPERARIOS_HORAS procedure.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class WorkerHoursReport extends ReportJob
{
    AccountingParams module;


    public WorkerHoursReport (AppContext2 appContext, AccountingParams module)
    {
        super (appContext, "Informe de horas en trabajos del operario");
        this.module = module;
        new WorkerHoursParamsPanel (this);
    }


    @Override
    public ReportSection2 createPrintable (Rectangle bounds, Connection con, DataRow parameters)
    {
        return new WorkerHoursSheet (this, bounds, con, parameters);
    }


    @Override
    public RowReader createStreamWriter (OutputChannel outputFile, Connection con, DataRow parameters)
        throws IOException
    {
        return new WorkerHoursExport (this, outputFile, con, parameters);
    }


    /**
     * Binds the five values by position, so the set calls must keep the procedure's order: start,
     * end, worker, department, detail flag. The query is already run when it is returned.
     */
    SQLQuery buildQuery (Connection con, DataRow parameters)
    {
        SQLQuery q = new SQLQuery (con,
            "CALL INF_OPERARIOS_HORAS (?,?,?,?,?)");

        int index = 1;
        q.set (index++, parameters.getValue ("FECHAINI"));
        q.set (index++, parameters.getValue ("FECHAFIN"));
        q.set (index++, parameters.getValue ("OPERARIO"));
        q.set (index++, parameters.getValue ("DEPARTAMENTO"));
        q.set (index++, parameters.getValue ("DETALLAR"));

        q.run();
        return q;
    }

}
