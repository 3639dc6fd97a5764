/*
 * Connects the time record report to its three outputs: a paged printout (TimeRecordPage), a page
 * frame with per-worker numbering (TimeRecordRowNumbering) and a flat file export
 * (TimeRecordExport). Each output gets its data from buildQuery. The printout keeps its query in
 * the query field, which close releases. It also writes each worker's first page into sharedState,
 * which the numbering frame reads.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;

import lib.io.OutputChannel;
import lib.util.PageRanges;
import lib.util.SmtpMailer;
import lib.util.XMap;

public class TimeRecordProvider extends ReportTemplate
{
    AccountingParams module;
    /**
     * Pages where each worker's printout begins; TimeRecordPage writes them and
     * TimeRecordRowNumbering reads them.
     */
    PageRanges sharedState = new PageRanges();

    SQLQuery query;


    public TimeRecordProvider (AccountingParams module)
    {
        this.module = module;
    }


    @Override
    public ReportSection2 render (Rectangle bounds, XMap criteria)
    {
        return new TimeRecordPage (this, bounds, criteria);
    }


    @Override
    public ReportSection2 createSheet (Rectangle bounds, XMap criteria)
    {
        return new TimeRecordRowNumbering (this, bounds, null, "Registro horario", null);
    }


    @Override
    public RowReader renderToFile (OutputChannel outputFile, XMap criteria)
        throws IOException
    {
        return new TimeRecordExport (this, outputFile, criteria);
    }


    /**
     * Builds and runs the entry query, one row per time entry with centre, worker and identity
     * columns. It is ordered by worker, date and entry time, the order TimeRecordPage depends on
     * to detect day and worker changes. The joins leave out entries whose worker has no matching
     * OPERARIOS, CONTACTOS (type 'O') or CENTROSTRAB row.
     */
    SQLQuery buildQuery (XMap criteria)
    {
        Integer worker = criteria.getInteger ("OPERARIO");
        Integer center = criteria.getInteger ("CENTRO");
        String department = criteria.getString ("DEPARTAMENTO");

        StringBuilder q = new StringBuilder();

        q.append ("SELECT T.NOMBRE,T.CCCSS,T.TXTLEGAL,");

        q.append ("OPERARIO,C.NOMBREF,C.DNICIF,P.NAFSS,");
        q.append ("FECHA,HORAINI,HORAFIN");
        if (criteria.getBoolean ("OBSERV"))
            q.append (",OBSINI,OBSFIN");

        q.append (" FROM OPERHORAS,OPERARIOS P,CONTACTOS C,CENTROSTRAB T ");
        q.append (" WHERE OPERARIO=P.CODIGO");
        q.append (" AND 'O'=C.TIPO AND OPERARIO=C.CODIGO");
        q.append (" AND P.CENTRO=T.CODIGO");

        if (center != null)
            q.append (" AND P.CENTRO=?");
        if (department != null)
            q.append (" AND P.DEPARTAMENTO=?");

        q.append (" ORDER BY OPERARIO,FECHA,HORAINI");

        // Both date bounds are inclusive.
        q.append (" INDEX ");
        if (worker != null)
            q.append ("OPERARIO=?,");
        q.append ("FECHA>?,FECHA<?");


        SQLQuery sq = createQuery (q.toString());
        // Values are bound in placeholder order, WHERE filters before INDEX ones: centre 5 and
        // worker 12 without a department bind 5, 12, the start date and the end date to positions
        // 1 to 4.
        int index = 1;
        if (center != null)     sq.set (index++, center);
        if (department != null) sq.set (index++, department);
        if (worker != null)     sq.set (index++, worker);
        sq.set (index++, criteria.getDate ("FECHAINI"));
        sq.set (index++, criteria.getDate ("FECHAFIN"));
        sq.run();

        return sq;
    }


    @Override
    public SmtpMailer createMailer()
    {
        return this.module.getMailConfig();
    }


    @Override
    public void close()
    {
        closeQuietly ((AutoCloseable) this.query);
        this.query = null;
    }

}
