/*
 * Prints a contact list grouped by worker. Each worker gets a title line, then rows of code, name,
 * address, town and phone, each optionally followed by wrapped observation lines. getPage copies
 * the prepared template and reads the shared query until the page is full. The current worker and
 * any observation lines that did not fit stay in fields and carry over to the next page. getPage
 * returns null once a page would stay empty.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class WorkerContactSheet extends ReportSection2
{
    private SQLQuery query;
    private TableBuilder table;
    private ArrayList columnNames;
    /**
     * Non-null only when observations are requested; holds wrapped lines still to be printed.
     */
    private LinkedList pendingObservations;
    private boolean separateByWorker;
    private Integer lastWorker;
    final WorkerContactProvider owner;


    WorkerContactSheet (
        WorkerContactProvider provider, Rectangle bounds, Connection con, DataRow parameters)
    {
        super (bounds);
        this.owner = provider;
        // owner is assigned first because buildTable reads its module.
        buildTable (parameters);
        this.separateByWorker = parameters.getBoolean ("SEPARAR");
        this.query = provider.buildQuery (con, parameters);
    }


    private void buildTable (DataRow parameters)
    {
        this.table = new TableBuilder (getArea(), FontStyle.LIST);

        this.table.addColumn ("OPERARIO", FontStyle.TITLE);
        this.table.endGroup();
        this.table.addColumn ("CODIGO", "Cód.", new IntColumnFormat(owner.module.getLevelLimit()));
        this.table.addGap();
        this.table.addColumn ("NOMBREF", "Nombre fiscal / comercial", -2);
        this.table.addGap();
        this.table.addColumn ("DOMICILIO", "Domicilio", -2);
        this.table.addGap();
        this.table.addColumn ("POBLACION", "Población", -1);
        this.table.addGap();
        this.table.addColumn ("TELEFONO", "Tel / Fax", new TextFormat (12));
        this.columnNames = this.table.getColumns();

        this.table.endGroup();
        // The observation line is indented to half the address column's x position.
        if (parameters.getBoolean ("OBSERV"))
        {
            this.table.addGap (this.table.getColumnBounds ("DOMICILIO").x / 2);
            this.table.addColumn ("OBSERV", FontStyle.NOTE);
            this.table.endGroup();
            this.pendingObservations = new LinkedList();
        }
        // Titles are printed once on the template, which each page copies.
        this.table.printHeaders (this.columnNames);
    }


    /**
     * Returns true to continue the current worker without a title. A new worker needs at least 4
     * free lines and, with SEPARAR, an untouched page. Otherwise it returns false and the worker
     * starts on the next page, as with 50 lines per page and 30 left. Before the first row it
     * writes a blank line and the worker title.
     */
    private boolean startWorkerBlock (TableBuilder table, int initialRows)
    {
        Integer worker = query.getInteger ("OPERARIO");

        if (this.lastWorker!=null && this.lastWorker.equals(worker))
            return true;

        if (table.remainingLines() < 4 || this.separateByWorker && table.remainingLines()<initialRows)
            return false;

        table.newLine();
        table.setValue ("OPERARIO", (Object) ("Operario  "+worker+"  :  "+query.getString("X.NOMBREF")));
        this.lastWorker = worker;
        table.newLine();
        return true;
    }


    /**
     * Copies the listed columns by name, then sets NOMBREC, DOMICILIO2, CPOSTAL and FAX into the
     * name, address, town and phone columns when present, and wraps this record's observation.
     */
    private void fillRow (TableBuilder table)
    {
        for (String column : (ArrayList<String>) this.columnNames)
            table.setValue (column, query.get(column));

        Object value;
        if ((value = query.get ("NOMBREC")) != null)
            table.setValue ("NOMBREF", value);
        if ((value = query.get ("DOMICILIO2")) != null)
            table.setValue ("DOMICILIO", value);
        if ((value = query.get ("CPOSTAL")) != null)
            table.setValue ("POBLACION", value);
        if ((value = query.get ("FAX")) != null)
            table.setValue ("TELEFONO", value);
        table.newLine();

        if (this.pendingObservations != null)
            this.pendingObservations = table.splitLines ("OBSERV", query.getString("OBSERV"));

        // Advancing here lets the check below look at the next record.
        query.next();

        // Because && binds tighter than ||, the row is ruled off when observation lines follow,
        // when it is the last record, or when the next record has another worker.
        if (this.pendingObservations != null && ! this.pendingObservations.isEmpty()
        || ! query.hasNext() || ! this.lastWorker.equals (query.get("OPERARIO")))
            table.underline ("CODIGO", "TELEFONO");
    }


    /**
     * Prints as many pending observation lines as fit; the rest wait for the next page, whose
     * getPage calls this first.
     */
    private void flushObservations (TableBuilder table)
    {
        if (this.pendingObservations == null || this.pendingObservations.isEmpty())
            return;

        if (table.remainingLines() == 0)
            return;

        while (! this.pendingObservations.isEmpty() && table.remainingLines() > 0)
        {
            table.setValue ("OBSERV", this.pendingObservations.removeFirst());
            table.newLine();
        }
    }


    @Override
    public ReportPage getPage(int page)
    {
        ReportPage result = newPage();
        TableBuilder table = new TableBuilder (this.table);
        int initialRows = table.remainingLines();

        result.add (table);

        flushObservations (table);

        while (table.remainingLines() > 1 && this.query.hasNext()
        && startWorkerBlock (table, initialRows))
        {
            // A separator is drawn between rows, but not at the top of an untouched page.
            if (table.remainingLines() < initialRows)
                table.underline ("CODIGO", "TELEFONO");

            fillRow (table);
            flushObservations (table);
        }

        // A page on which nothing was written ends the report.
        return table.remainingLines() >= initialRows ? null : result;
    }

}
