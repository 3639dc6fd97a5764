/*
 * Lays out the printed time record. For each worker it prints a header block with company, work
 * centre, worker and period details, a legal text and company and worker signature captions. The
 * worker's time entries follow in up to two side-by-side column slots. The constructor stores the
 * query in provider.query. From it, processCurrentRecord turns one record into queued SQLRows
 * (header, entry, observation lines, day and period totals), nextRow hands these out, and getPage
 * consumes them. Totals, the current worker and the current date live in fields across calls, so
 * pages are produced in sequence. Each page that opens a worker is recorded in
 * provider.sharedState for per-worker numbering.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XQueue;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

class TimeRecordPage extends ReportSection2
{
    /**
     * Column set shared by every queued row; the columns a row fills tell getPage its kind:
     * OPERARIO for a worker header, FECHA or HORAINI for an entry, TOTAL for day and period
     * totals, OBSERV for an observation line, none for the spacer before a period total.
     */
    private SQLRowType rowType = new SQLRowType();
    /**
     * Rows derived from the current record and not yet printed; processCurrentRecord only runs
     * when this is empty.
     */
    private XQueue rows = new XQueue();

    private boolean withObservations;

    /**
     * Worker whose header was last queued; compared with the next record's OPERARIO to detect the
     * end of a worker's block.
     */
    private Integer lastWorker;
    private final XDate startDate, endDate, reportDate;
    /**
     * Date being accumulated; null until the first entry of a day sets it and cleared again by
     * appendDayTotal, so only that first entry carries FECHA.
     */
    private XDate currentDate;
    /**
     * Hours summed for the current day and for the current worker's whole period; entries with
     * null hours are not added.
     */
    private BigDecimal dayTotal = Amounts.ZERO;
    private BigDecimal periodTotal = Amounts.ZERO;
    /**
     * Header and legal text of the current worker, repeated when the worker's rows continue on
     * another page.
     */
    private String lastWorkerName;
    private String lastLegalText;

    private TableBuilder headerLayout;
    private TableBuilder detailLayout;

    /**
     * Column list taken in buildDetail while only the date, entry, exit and hours columns exist;
     * getPage prints titles for these.
     */
    private ArrayList detailColumns;
    /**
     * Bottom-aligned captions placed in the EMPRESA and FIRMA header columns; the same two
     * instances are added to every page.
     */
    private TextCell companyCell;
    private TextCell signatureCell;

    final TimeRecordProvider provider;


    TimeRecordPage (TimeRecordProvider provider, Rectangle bounds, XMap criteria)
    {
        super (bounds);
        this.provider = provider;
        this.startDate = criteria.getDate ("FECHAINI");
        this.endDate   = criteria.getDate ("FECHAFIN");
        this.reportDate = criteria.getDate ("FECHAINF");
        this.withObservations = criteria.getBoolean ("OBSERV");

        // Row types must exist before any row is queued; the query is stored on the provider,
        // whose close method releases it.
        defineRowTypes();
        buildHeader();
        buildDetail();
        provider.query = provider.buildQuery (criteria);
    }


    private void defineRowTypes()
    {
        this.rowType.add ("OPERARIO", Types.CHAR);

        this.rowType.add ("TXTLEGAL", Types.CHAR);
        this.rowType.add ("MAILTEXT", Types.CHAR);
        this.rowType.add ("EMAIL", Types.CHAR);

        this.rowType.add ("FECHA", Types.DATE);
        this.rowType.add ("HORAINI", Types.TIME);
        this.rowType.add ("HORAFIN", Types.TIME);
        this.rowType.add ("HORAS", Types.DECIMAL);

        this.rowType.add ("TOTAL", Types.CHAR);
        this.rowType.add ("OBSERV", Types.CHAR);
    }


    /**
     * Three groups: the worker text, the legal text in the small font, and a line where EMPRESA
     * and FIRMA sit between gaps; the caption cells take those columns' bounds, so they are
     * created after the columns.
     */
    private void buildHeader()
    {
        this.headerLayout = new TableBuilder (getArea(), FontStyle.NORMAL);

        this.headerLayout.addColumn ("OPERARIO", -1, Alignment.CENTER);
        this.headerLayout.endGroup();

        this.headerLayout.addColumn ("TXTLEGAL", FontStyle.SMALL, -1, Alignment.CENTER);
        this.headerLayout.endGroup();

        this.headerLayout.addGap (-1);
        this.headerLayout.addColumn ("EMPRESA", -1, Alignment.CENTER);
        this.headerLayout.addGap (-1);
        this.headerLayout.addColumn ("FIRMA", -1, Alignment.CENTER);
        this.headerLayout.addGap (-1);
        this.headerLayout.endGroup();

        this.companyCell = new TextCell (this.headerLayout.getColumnBounds("EMPRESA"));
        this.companyCell.setAlignment (Alignment.CENTER, VerticalAlignment.BOTTOM);
        this.companyCell.setText ((Object) "La empresa");

        this.signatureCell = new TextCell (this.headerLayout.getColumnBounds("FIRMA"));
        this.signatureCell.setAlignment (Alignment.CENTER, VerticalAlignment.BOTTOM);
        this.signatureCell.setText ((Object) "Firma del operario");
    }


    /**
     * Template for one slot: 9/20 of the page width and the full page height, e.g. 900 on a
     * 2000-wide page, so two slots fit side by side.
     */
    private void buildDetail()
    {
        Dimension page = getArea().getSize();
        Dimension cell = new Dimension (9*page.width/20, page.height);
        this.detailLayout = new TableBuilder (cell, FontStyle.NORMAL);

        this.detailLayout.addGap (-1);
        this.detailLayout.addColumn ("FECHA", "Fecha", new DateFormatter());
        this.detailLayout.addGap();
        this.detailLayout.addGap();
        this.detailLayout.addColumn ("HORAINI", "Entrada", new TimeFormatter());
        this.detailLayout.addGap();
        this.detailLayout.addGap();
        this.detailLayout.addColumn ("HORAFIN", "Salida", new TimeFormatter());
        this.detailLayout.addGap();
        this.detailLayout.addColumn ("HORAS", "Horas", new DecimalFormatter (8, 2));
        this.detailLayout.addGap (-1);

        this.detailColumns = this.detailLayout.getColumns();
        this.detailLayout.endGroup();

        // Indents the observation line so it starts at the entry-time column's x position.
        this.detailLayout.addGap (this.detailLayout.getColumnBounds("HORAINI").x);
        this.detailLayout.addColumn ("OBSERV");
        this.detailLayout.endGroup();

        // TOTAL is placed using the exit-time column's right edge (x + width) and right-aligned.
        Rectangle r = this.detailLayout.getColumnBounds ("HORAFIN");
        this.detailLayout.addColumn ("TOTAL", 0, r.x+r.width, Alignment.RIGHT);
    }


    /**
     * Copies the detail template for slot 0 (left) or 1 (right); an offset of 2 or more fails.
     * Slot 0 starts at half the area width minus one slot width, slot 1 one slot width further, so
     * they meet at the centre: area 2000 and slot 900 give x 100 and 1000.
     */
    private TableBuilder createSlot (int offset)
    {
        if (offset >= 2)
            throw new AssertionError();

        int width = this.detailLayout.getBounds().width;

        int x = getArea().width/2 - width;

        TableBuilder table = new TableBuilder (this.detailLayout);
        table.getBounds().x = offset*width + x;
        return table;
    }


    /**
     * Expands the current record into queued rows and advances the query; with no record left it
     * queues nothing, which nextRow reports as null. Totals are decided by peeking at the next
     * record, so this relies on the query order of worker, date and entry time.
     */
    private void processCurrentRecord()
    {
        assert this.rows.isEmpty();

        if (! this.provider.query.hasNext())
            return;
        appendWorkerHeader();

        BigDecimal hours = appendTimeRow();

        if (this.withObservations)
        {
            appendObservations ("OBSINI");
            appendObservations ("OBSFIN");
        }

        // Advance first so the checks below see the following record.
        this.provider.query.next();

        // Same worker next: close the day only on a date change; otherwise the worker's block ends
        // and both totals are queued. Example: worker 7 with 4.00 and 4.00 on one date, 2.50 on
        // the next, then worker 8: after the second entry 'Total: 8.00' is queued; after the
        // third, no day total (2.50 equals it) but a spacer and 'Total periodo: 10.50'.
        if (this.provider.query.hasNext()
        && this.lastWorker.equals (this.provider.query.getInteger("OPERARIO")))
        {
            if (! this.currentDate.equals (this.provider.query.getDate("FECHA")))
                appendDayTotal (hours);
        }
        else
        {
            appendDayTotal (hours);
            appendPeriodTotal();
        }
    }


    /**
     * Queues a header row only when the record's worker differs from lastWorker. Its multi-line
     * text holds the company name and tax id, the work centre and CCC when a centre name is
     * present, the worker code and name, NIF and NAF when present, and the period and report
     * dates. TXTLEGAL is copied from T.TXTLEGAL.
     */
    private void appendWorkerHeader()
    {
        Integer worker = this.provider.query.getInteger ("OPERARIO");
        if (worker.equals (this.lastWorker))
            return;

        this.lastWorker = worker;

        String center = this.provider.query.getString ("T.NOMBRE");
        String tccss  = this.provider.query.getString ("T.CCCSS");

        StringBuilder text = new StringBuilder ("Razón social:  ");
        text.append (this.provider.module.getName());
        if (this.provider.module.getTaxId() != null)
            text.append ("  --  CIF:  ").append (this.provider.module.getTaxId());

        if (center != null)
        {
            text.append ("\nCentro de trabajo:  ").append (center);
            text.append ("  --  CCC:  ").append (tccss);
        }

        String nif = this.provider.query.getString ("C.DNICIF");
        String naf = this.provider.query.getString ("P.NAFSS");

        text.append ("\n\nOperario ").append (this.lastWorker).append (":  ");
        text.append (this.provider.query.getString ("C.NOMBREF"));

        if (nif != null || naf != null)
        {
            if (nif != null)
                text.append ("  --  NIF:  ").append (nif);

            // The separator goes before NAF only when a NIF was written, so a lone NAF starts
            // without one.
            if (naf != null)
            {
                if (nif != null) text.append ("  --  ");
                text.append ("NAF:  ").append (naf);
            }
        }

        text.append ("\nPeriodo de liquidación:");
        text.append ("  desde  ").append (this.startDate.getDMY());
        text.append ("  hasta  ").append (this.endDate.getDMY());
        text.append ("  --  Fecha:  ").append (this.reportDate);

        SQLRow row = new SQLRow (this.rowType);
        row.set ("OPERARIO", text.toString());
        row.set ("TXTLEGAL", this.provider.query, "T.TXTLEGAL");

        this.rows.add (row);
    }


    /**
     * Queues one entry row and returns its hours, or null when either time is missing; null hours
     * are shown but not added to the totals.
     */
    private BigDecimal appendTimeRow()
    {
        XTime start = this.provider.query.getTime ("HORAINI");
        XTime end = this.provider.query.getTime ("HORAFIN");
        BigDecimal hours = TimeRecordReport.hoursBetween (start, end);

        SQLRow row = new SQLRow (this.rowType);
        this.rows.add (row);

        // Only the first entry of a day gets FECHA; the same assignment sets currentDate.
        if (this.currentDate == null)
            row.set ("FECHA", this.currentDate = this.provider.query.getDate ("FECHA"));

        row.set ("HORAINI", start);
        row.set ("HORAFIN", end);
        row.set ("HORAS", hours);

        if (hours != null)
        {
            this.dayTotal = this.dayTotal.add (hours);
            this.periodTotal = this.periodTotal.add (hours);
        }

        return hours;
    }


    private void appendObservations (String columnName)
    {
        // one extra row per wrapped line of the observation text
        String text = this.provider.query.getString (columnName);
        // Wrapping uses the template's OBSERV width, which both slot copies share.
        LinkedList fragments = this.detailLayout.splitLines ("OBSERV", text);

        Iterator i = fragments.iterator();
        while (i.hasNext())
        {
            SQLRow result = new SQLRow (this.rowType);
            result.set ("OBSERV", (String) i.next());
            this.rows.add (result);
        }
    }


    /**
     * Queues a 'Total:' row unless the last entry's hours equal the day total, as on a day with
     * one entry; null hours always produce it. Day total and current date are then reset.
     */
    private void appendDayTotal (BigDecimal hours)
    {
        if (hours==null || hours.compareTo (this.dayTotal)!=0)
        {
            SQLRow row = new SQLRow (this.rowType);
            row.set ("TOTAL", "Total:");
            row.set ("HORAS", this.dayTotal);
            this.rows.add (row);
        }

        this.dayTotal = Amounts.ZERO;
        this.currentDate = null;
    }


    /**
     * Queues an empty spacer row, then the period total, and resets the total for the next worker.
     */
    private void appendPeriodTotal()
    {
        this.rows.add (new SQLRow (this.rowType));

        SQLRow row = new SQLRow (this.rowType);
        row.set ("TOTAL", "Total periodo:");
        row.set ("HORAS", this.periodTotal);
        this.rows.add (row);

        this.periodTotal = Amounts.ZERO;
    }


    /**
     * Refills the queue from the next record only when it is empty, so one record's rows are all
     * handed out before the query is read again; null means no data is left.
     */
    private SQLRow nextRow()
    {
        if (this.rows.isEmpty())
            processCurrentRecord();

        return this.rows.isEmpty() ? null : (SQLRow) this.rows.poll();
    }


    /**
     * True when the next row to print belongs to another worker or nothing is left; getPage uses
     * it to end a worker's detail. A queued row is a header exactly when its OPERARIO is set; with
     * an empty queue the next record's worker is compared with lastWorker.
     */
    public boolean hasWorkerChange()
    {
        if (! this.rows.isEmpty())
            return ! ((SQLRow) this.rows.peek()).isNull ("OPERARIO");
        else if (this.provider.query.hasNext())
            return ! this.provider.query.getInteger ("OPERARIO").equals (this.lastWorker);
        else
            return true;
    }


    /**
     * Writes the worker text into the header table; false when no row is left, which ends the
     * report.
     */
    private boolean fillWorkerRow (TableBuilder table, int page)
    {
        SQLRow row = nextRow();
        if (row == null)
            return false;

        String text = row.getString ("OPERARIO");
        // A non-header row means the worker continues from an earlier page: it goes back into the
        // queue for the detail slots and the stored text is repeated. A header row records the
        // text, the legal text and, through sharedState.startAt, the page where the worker begins.
        if (text == null)
            { this.rows.push (row);  text = this.lastWorkerName; }
        else
            { this.lastWorkerName = text;
              this.lastLegalText = row.getString ("TXTLEGAL");
              this.provider.sharedState.startAt (page); }

        for (String line : table.splitLines ("OPERARIO", text))
            table.setValue ("OPERARIO", (Object) line);

        table.newLine();
        return true;
    }


    /**
     * Pads the header with blank lines until 4 + n lines remain, n being the wrapped legal lines,
     * then writes the legal text. Returns legalEnd + 1 as the remaining-lines limit for the detail
     * slots; 3 legal lines pad to 7 and return 8.
     */
    private int fillLegalText (TableBuilder table)
    {
        LinkedList legalLines = table.splitLines ("TXTLEGAL", this.lastLegalText);

        int legalEnd = 4 + legalLines.size();
        while (table.remainingLines() > legalEnd)
            table.newLine();

        table.underline ("TXTLEGAL", "TXTLEGAL");

        for (String line : (LinkedList<String>) legalLines)
            table.setValue ("TXTLEGAL", (Object) line);

        table.newLine();
        return legalEnd + 1;
    }


    /**
     * Returns null once no row is left; otherwise the page holds one worker's header and slots
     * with that worker's rows only.
     */
    @Override
    public ReportPage getPage(int page)
    {
        ReportPage result = newPage();
        TableBuilder header = new TableBuilder (this.headerLayout);
        result.add (header);

        result.add (this.companyCell);
        result.add (this.signatureCell);

        if (! fillWorkerRow (header, page))
            return null;

        // The detail slots advance until they have this many lines left, so their rows start below
        // the worker text.
        int tableEnd = header.remainingLines ("OPERARIO");
        int legalEnd = fillLegalText (header);

        for (int i = 0; i < 2; i++)
        {
            TableBuilder detail = createSlot (i);

            while (detail.remainingLines() > tableEnd)
                detail.newLine();

            // One blank line separates the header from the column titles.
            detail.newLine();

            detail.printHeaders (this.detailColumns);

            // Remaining lines right after the titles; if still the same after the loop, the slot
            // received no rows.
            int lasttableEnd = detail.remainingLines();

            // Stops at the legal-text limit, at a worker change or when data runs out; rows that
            // do not fit in the left slot continue in the right one.
            while (detail.remainingLines() > legalEnd && ! hasWorkerChange())
            {
                SQLRow row = nextRow();
                if (row == null)
                    break;

                XDate date = row.getDate ("FECHA");
                XTime start = row.getTime ("HORAINI");
                String total = row.getString ("TOTAL");
                String observ = row.getString ("OBSERV");

                detail.setValue ("FECHA", date);
                detail.setValue ("HORAINI", start);
                detail.setValue ("HORAFIN", row.getTime ("HORAFIN"));
                detail.setValue ("HORAS", row.getBigDecimal ("HORAS"));
                detail.setValue ("TOTAL", (Object) total);
                detail.setValue ("OBSERV", (Object) observ);

                // Date rows are underlined from FECHA to HORAS, later entries of the day from
                // HORAINI, totals only under HORAS; observation and spacer rows just get a new
                // line.
                if (date != null)
                    detail.underline ("FECHA", "HORAS");
                else if (start != null)
                    detail.underline ("HORAINI", "HORAS");
                else if (total != null)
                    detail.underline ("HORAS", "HORAS");
                else
                    detail.newLine();
            }

            // An empty slot is neither added nor followed by another, so no slot shows titles
            // without rows.
            if (lasttableEnd <= detail.remainingLines())
                break;

            result.add (detail);
        }

        return result;
    }

}
