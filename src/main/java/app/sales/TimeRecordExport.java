/*
 * Writes the time records chosen by TimeRecordProvider.buildQuery as a flat table, one output row
 * per record. The constructor builds the query and writes the title row. Each nextRow call writes
 * the current record, with hours from TimeRecordReport.hoursBetween, then advances the query, and
 * returns false once no record is left. The two observation columns appear only when OBSERV is
 * set, the same case in which buildQuery selects them.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;

import lib.io.OutputChannel;
import lib.util.XMap;
import lib.util.XTime;

class TimeRecordExport extends RowReader
{
    private SQLQuery query;
    private boolean withObservations;
    final TimeRecordProvider provider;


    TimeRecordExport (TimeRecordProvider provider, OutputChannel outputFile, XMap criteria)
        throws IOException
    {
        super (outputFile);
        this.provider = provider;
        this.withObservations = criteria.getBoolean ("OBSERV");
        this.query = provider.buildQuery (criteria);

        addCell ("Operario");
        addCell ("Nombre operario");
        addCell ("Fecha");
        addCell ("Entrada");
        addCell ("Salida");
        addCell ("Horas");

        if (this.withObservations)
        {
            addCell ("Observ. entrada");
            addCell ("Observ. salida");
        }

        endRow();
    }


    @Override
    public boolean nextRow()  throws IOException
    {
        if (! this.query.hasNext())
            return false;

        XTime start = this.query.getTime ("HORAINI");
        XTime end = this.query.getTime ("HORAFIN");

        addCell (this.query.get ("OPERARIO"));
        addCell (this.query.get ("C.NOMBREF"));
        addCell (this.query.get ("FECHA"));
        addCell (start);
        addCell (end);
        // hoursBetween returns null when either time is missing.
        addCell (TimeRecordReport.hoursBetween(start,end));

        if (this.withObservations)
        {
            addCell (this.query.get ("OBSINI"));
            addCell (this.query.get ("OBSFIN"));
        }

        endRow();
        // Advance only after the row is written, because every cell above reads the current
        // record.
        this.query.next();
        return true;
    }

}
