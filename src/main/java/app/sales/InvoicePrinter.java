/*
 * Streams invoice pages from one stored-procedure result set, where a row with a non-null ANYO
 * starts an invoice and the rows after it, up to the next such row, are its details. The
 * constructor binds the arguments and runs the query. Each getPage call either continues the
 * invoice already buffered in rows and footerRows, or reads the next header row and builds those
 * buffers. It then draws the header, detail rows, footer text and, once everything fits, the tax
 * summary block. The cursors rowIndex, footerIndex and lastPagePending carry over between calls.
 * attachAndSend mails each finished invoice, and dispose closes the mail session.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import lib.io.FileUtils;
import lib.util.Attachment;
import lib.util.MailSession;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Page source for the invoice report, driven by repeated getPage calls until it returns null.
 * After each page the caller offers the current PDF to attachAndSend. Layouts are cached in the
 * owning report's fieldMap, and per-page builders go in its lines list, so the two objects share
 * that state.
 */
@SuppressWarnings("rawtypes")
class InvoicePrinter extends ReportSection2
{
    /** Detail rows of the current invoice */
    private XArray rows = new XArray();
    /** Footer rows (observations) */
    private XArray footerRows = new XArray();
    /** True while the summary block is still to be drawn */
    private boolean lastPagePending;
    /** Blank back page for duplex printing */
    private ReportPage cachedPage;
    /** Number of copies to produce */
    private int copyCount;
    /** Index of current copy */
    private int copyIndex;
    /** Index of next row to render on current page */
    private int rowIndex;
    /** Index of next footer row to render on current page */
    private int footerIndex;
    /** Current page number within document */
    private int pageNumber;
    /** Total page count */
    private int totalPages;
    /** Value of the OBTENER argument */
    private Object printMode;
    /** Stored key store material */
    private byte[] keyStore;
    /** Stored password material */
    private byte[] password;
    /** Query producing the invoice rows */
    private SQLQuery query;
    /** Due date rows, shown in the summary */
    private ArrayList pendingRows = new ArrayList();
    /** Mail session, opened on the first send */
    private MailSession mailSender;
    /** Report that owns this printer */
    final InvoiceReport3 application;

    /**
     * Builds a single list of procedure arguments whose contents depend on the mode, binds it as
     * the only parameter of the report's CALL statement and runs the query at once. The cursor is
     * therefore open before the first getPage call.
     */
    InvoicePrinter(InvoiceReport3 invoiceApp, Rectangle bounds, XMap args)
    {
        super(bounds);
        this.application = invoiceApp;
        XArray cols = new XArray();
        // A null OBTENER means ordinary printing: readPage then takes the copy count from
        // NUMCOPIAS. The value "Copias" marks every page as a duplicate.
        printMode = args.get("OBTENER");
        keyStore = (byte[]) args.get("KEYSTORE");
        password = (byte[]) args.get("PASSWD");
        // Due-invoice mode, used both for printing a filtered range and for mailing. The
        // single-invoice mode is the else branch.
        if (args.containsKey("PENDIENTES"))
        {
            cols.add(args.get("PENDIENTES"));
            cols.add(args.get("FACMAIL"));
            // FACMAIL is unboxed here, so it must be present whenever PENDIENTES is. When it is
            // false, the range filters are passed in this fixed order.
            if (!((Boolean) args.get("FACMAIL")).booleanValue())
            {
                cols.add(args.get("ANYO"));
                cols.add(args.get("SERIE"));
                cols.add(args.get("NUMINI"));
                cols.add(args.get("NUMFIN"));
                cols.add(args.get("CLIENTE"));
                cols.add(args.get("REPRESENTANTE"));
                cols.add(args.get("FORMAPAGO"));
                cols.add(args.get("FECHAINI"));
                cols.add(args.get("FECHAFIN"));
                cols.add(args.get("ORDEN"));
            }
            else
            {
                // Mail mode requires PENDIENTES to be true and an ADJUNTOS list. The list is kept
                // on the report so that buildAttachments adds those files to every message.
                assert ((Boolean) args.get("PENDIENTES")).booleanValue();
                invoiceApp.pageList = (XArray) args.get("ADJUNTOS");
                assert invoiceApp.pageList != null;
                cols.add(args.get("VENFACTURAS"));
            }
            // Both due-invoice sub-modes end the argument list with the tax configuration and its
            // date taken from the general parameters.
            VatConfig informacion = invoiceApp.context.getGeneralParams().getIvaParams();
            cols.add(informacion.getTaxConfig());
            cols.add(informacion.getTaxDate());
        }
        else
        {
            // Single-invoice mode passes year, series, number, copy count and format, in that
            // order.
            cols.add(args.get("ANYO"));
            cols.add(args.get("SERIE"));
            cols.add(args.get("NUMERO"));
            cols.add(args.get("NUMCOPIAS"));
            cols.add(args.get("FORMATO"));
        }
        this.query = invoiceApp.createQuery(
            "CALL " + invoiceApp.reportCode() + " (?)");
        this.query.set(1, cols);
        this.query.run();
    }

    /**
     * Finished only when the cursor has no more rows and the current invoice has neither undrawn
     * rows nor copies left. getPage returns null in that case, and attachAndSend closes the mail
     * session.
     */
    private boolean isDone()
    {
        return !this.query.hasNext() && !this.hasPendingOutput();
    }

    private boolean hasPendingOutput()
    {
        return this.hasBufferedRows() || this.hasMoreCopies();
    }

    /**
     * lastPagePending stays true until drawSummaryIfDone draws the summary block. An invoice whose
     * rows are all consumed therefore still needs another page if the summary did not fit.
     */
    private boolean hasBufferedRows()
    {
        return this.rowIndex < this.rows.size()
            || this.footerIndex < this.footerRows.size()
            || this.lastPagePending;
    }

    private boolean hasMoreCopies()
    {
        return this.copyIndex < this.copyCount;
    }

    /**
     * With rows still buffered, only the page number moves on. Otherwise the cursors are rewound
     * for another copy. For example, with copyCount 2 and copyIndex 0, the passes run at copyIndex
     * 0, 1 and 2, giving the original plus two copies.
     */
    private void advancePage()
    {
        if (this.hasBufferedRows())
            this.pageNumber += 1;
        else if (this.hasMoreCopies())
        {
            this.footerIndex = this.rowIndex = 0;
            this.lastPagePending = true;
            this.pageNumber = 1;
            this.copyIndex += 1;
        }
        else
            throw new AssertionError();
    }

    /**
     * Expects the cursor to be on a header row, which has a non-null ANYO. It copies that row into
     * invoiceFields, picks the layout, and then steps past the header so fillRows starts at the
     * first detail row.
     */
    private InvoiceLayout readPage(int draftPageId)
    {
        if (this.query.get("ANYO") == null)
            throw new AssertionError();
        // In "Copias" mode copyCount is 0 and copyIndex starts at 1, so hasMoreCopies is false and
        // each page is drawn once with the copy mark.
        this.copyCount = printMode == null ? this.query.getInt("NUMCOPIAS") : 0;
        this.copyIndex = "Copias".equals(this.printMode) ? 1 : 0;
        // invoiceFields is indexed from 1. Each field is filled from the query column with the
        // same name.
        for (int i = 1; i <= application.invoiceFields.size(); i++)
            application.invoiceFields.set(i, this.query.get(application.invoiceFields.getColumnName(i)));
        // Printed invoices are recorded only in non-mail runs, that is, when the row's FACMAIL is
        // null.
        if (this.query.getBoolean("IMPRIMIR") && this.query.get("FACMAIL") == null)
        {
            this.recordPrinted();
        }
        InvoiceLayout descriptor = this.selectPage(draftPageId);
        this.query.next();
        return descriptor;
    }

    /**
     * Adds a "year,series,number" key to the shared options collection while holding that
     * collection's lock. Nothing is recorded when options is null or the report can archive.
     */
    private void recordPrinted()
    {
        if (application.options != null
            && !application.canArchive())
        {
            synchronized (application.options)
            {
                // 14 is only the builder's starting capacity; longer keys make it grow.
                StringBuilder s = new StringBuilder(14);
                s.append(application.invoiceFields.getValue("ANYO"));
                s.append(',');
                s.append(application.invoiceFields.getValue("SERIE"));
                s.append(',');
                s.append(application.invoiceFields.getValue("NUMERO"));
                application.options.add(s.toString());
            }
        }
    }

    /**
     * Must run after fillRows, because the page count depends on the complete rows and footerRows.
     * The first page and the following pages use different line tables.
     */
    private void computeTotalPages(InvoiceLayout first, InvoiceLayout rest)
    {
        this.totalPages = ReportJob.countRowPages(
            first.lineTable, rest.lineTable, this.rows,
            this.footerRows, application.rowHeight);
    }

    /**
     * Copies every line column from the current query row. If the formatted discount is too wide
     * for the DESCUENTO column and the layout has a discount label, the label and value move to a
     * new line inside NOMBRE and the column shows "...".
     */
    private DataRow buildRow(InvoiceLayout descriptor)
    {
        DataRow registro = application.lineColumns.createRow();
        for (String n : application.lineColumnNames)
            registro.set(n, this.query.get(n));
        String n = registro.getString("NOMBRE");
        String z = DiscountCalculator.formatDiscount(registro, descriptor.decimalComma);
        if (descriptor.discount != null && z != null
            && !(descriptor.lineTable.fits("DESCUENTO", z)))
        {
            n += "\n" + descriptor.discount + ":  " + z;
            z = "...";
            registro.set("NOMBRE", n);
        }
        registro.set("DESCUENTO", z);
        application.customizeRow(registro);
        return registro;
    }

    /**
     * Adds each row value to the running total under the same key. Null row values are skipped.
     * The row value's type decides between int and BigDecimal addition, so the map entry must hold
     * the same type. For example, a total CAJAS=3 plus a row CAJAS=2 becomes 5. IMPORTE goes to
     * the separate base accumulator.
     */
    private void accumulateTotals(
        DataRow row, Map acum, lib.util.Accumulator base)
    {
        for (Map.Entry e : (Set<Map.Entry>) acum.entrySet())
        {
            Object v = row.getValue((String) e.getKey());
            if (v == null)
                continue;
            if (v instanceof Integer)
                e.setValue(((Integer) e.getValue()).intValue()
                    + ((Integer) v).intValue());
            else
                e.setValue(((BigDecimal) e.getValue())
                    .add((BigDecimal) v));
        }
        BigDecimal importe = row.getDecimal("IMPORTE");
        if (importe != null)
            base.add(importe);
    }

    private void addDetailLines(InvoiceLayout primer,
        InvoiceLayout subsequente, String c, boolean saltoDeLinea)
    {
        ReportJob.addLines(primer.lineTable,
            subsequente.lineTable, "NOMBRE", rows,
            c, saltoDeLinea);
    }

    /**
     * Without mail sending, the observations and payment-method text are formatted to the full
     * table width. With sending, the last lines are rewrapped narrower so they sit beside the TBAI
     * box that drawFooterIfLast places above the totals.
     */
    private void fillFooter(InvoiceLayout descriptor)
    {
        if (!application.canSend())
        {
            this.footerRows.addAll(ReportJob.getFormats(descriptor.lineTable,
                descriptor.observations));
            // Format payment-method text
            if (descriptor.hasPaymentMethod)
            {
                String fpObserv = application.invoiceFields.getString("FPOBSERV");
                this.footerRows.addAll(ReportJob.getFormats(descriptor.lineTable,
                    fpObserv));
            }
        }
        else
        {

            // The observation and payment texts are split on newlines into raw lines before any
            // wrapping.
            ArrayList lineas = new ArrayList();
            this.splitLines(lineas, descriptor.observations);
            if (descriptor.hasPaymentMethod)
            {
                this.splitLines(lineas, application.invoiceFields.getString("FPOBSERV"));
            }
            // newLines is the ceiling of (box height minus 9) divided by the font height. For
            // example, 91 and 10 give 9 with remainder 1, so 10 lines.
            int maxLines = PrintConfig.tbaiBoxHeight - 9;
            int newLines = maxLines / descriptor.observationFont.getHeight();
            if (maxLines % descriptor.observationFont.getHeight() != 0)
            {
                ++newLines;
            }
            // top walks backward from the last raw line. Everything at or above its final value
            // keeps the full width.
            int top = lineas.size() - 1;

            // Rewrap the last lines to the width left beside the TBAI box,
            // enough of them to cover its height.
            int width = ReportJob.getFormatCount(descriptor.lineTable) - 106 + 9;
            // Each pass resets the iterator to the front, so an earlier line's wrapped pieces go
            // in before the pieces already collected. For example, [c1,c2] followed by [b1]
            // becomes [b1,c1,c2]. Whole lines are wrapped, so the list can end up longer than
            // newLines.
            LinkedList observaciones = new LinkedList();
            while (observaciones.size() < newLines && top >= 0)
            {
                ListIterator itr = observaciones.listIterator();
                for (String s : descriptor.observationFont
                    .wrap(width, (String) lineas.get(top--)))
                    itr.add(s);
            }

            for (int i = 0; i <= top; ++i)
                this.footerRows.addAll(ReportJob.getFormats(descriptor.lineTable,
                    (String) lineas.get(i)));
            this.footerRows.addAll(observaciones);
            // footerRows was cleared in createPage. Null padding makes the footer at least as tall
            // as the box, so the box never overlaps the summary rows.
            while (this.footerRows.size() < newLines)
                this.footerRows.add(null);
        }
    }

    /**
     * StringTokenizer drops empty tokens, so blank lines in the text are lost. Null or empty text
     * adds nothing.
     */
    private void splitLines(ArrayList args, String text)
    {
        if (text != null && !text.isEmpty())
            for (StringTokenizer tok = new StringTokenizer(text, "\n"); tok
                .hasMoreTokens();)
                args.add(tok.nextToken());
    }

    /**
     * Skipped when there are no tax amounts and the base is zero. base must not be null because
     * signum is called on it. Otherwise the row gets the title with a colon, every tax total and
     * IMPORTE.
     */
    private void addTaxSummary(XArray resultado, String title, Map taxAmounts,
        BigDecimal base)
    {
        if ((taxAmounts == null || taxAmounts.isEmpty())
            && base.signum() == 0)
            return;
        DataRow row = application.lineColumns.createRow();
        resultado.add(row);
        row.set("TITULO", title + ":");
        if (taxAmounts != null)
        {
            for (Map.Entry e : (Set<Map.Entry>) taxAmounts.entrySet())
                row.set((String) e.getKey(), e.getValue());
        }
        row.set("IMPORTE", base);
    }

    private void addSimpleSummary(XArray resultado, String title,
        BigDecimal im)
    {
        this.addTaxSummary(resultado, title, null, im);
    }

    /**
     * Shown when either the percentage or the amount is non-zero. The label reads "label  pct %"
     * in the layout's percent format.
     */
    private void addDiscountSummary(XArray resultado,
        DecimalFormatter fmtPerc, String discountLabel, BigDecimal pct,
        BigDecimal base)
    {
        if (pct.signum() != 0 || base.signum() != 0)
            this.addSimpleSummary(resultado, discountLabel
                + "  " + fmtPerc.format(pct) + " %", base);
    }

    /**
     * Due-date rows collected by fillRows come first in the summary, followed by a null that lays
     * out as a blank line.
     */
    private void addPendingRows(XArray resultado)
    {
        if (!this.pendingRows.isEmpty())
        {
            for (DataRow registro : (ArrayList<DataRow>) this.pendingRows)
                resultado.add(registro);
            // Blank row after the due date rows
            resultado.add(null);
        }
    }

    /**
     * The order of the summary lines is fixed: due dates, sum with tax totals, commercial, special
     * and payment discounts, carriage, packaging and financial charges. layoutRows then places
     * them after rows and footerRows.
     */
    private void buildSummaries(InvoiceLayout descriptor,
        InvoiceLayout next, Map impuestos)
    {
        XArray res = new XArray();
        // Final summary (add pending rows)
        addPendingRows(res);
        this.addTaxSummary(res, descriptor.sum,
            impuestos, application.invoiceFields.getDecimal("BRUTO"));
        this.addDiscountSummary(res,
            descriptor.percentFormat,
            descriptor.commercialDiscount,
            application.invoiceFields.getDecimal("XDTOCOM"),
            application.invoiceFields.getDecimal("DTOCOM"));
        this.addDiscountSummary(res,
            descriptor.percentFormat,
            descriptor.specialDiscount,
            application.invoiceFields.getDecimal("XDTOESP"),
            application.invoiceFields.getDecimal("DTOESP"));
        this.addDiscountSummary(res,
            descriptor.percentFormat,
            descriptor.paymentDiscount,
            application.invoiceFields.getDecimal("XDTOPPAG"),
            application.invoiceFields.getDecimal("DTOPPAG"));
        this.addSimpleSummary(res,
            descriptor.carriage,
            application.invoiceFields.getDecimal("PORTES"));
        this.addSimpleSummary(res,
            descriptor.packaging,
            application.invoiceFields.getDecimal("EMBALAJES"));
        this.addDiscountSummary(res,
            descriptor.percentFormat,
            descriptor.financialCharges,
            application.invoiceFields.getDecimal("PGASFIN"),
            application.invoiceFields.getDecimal("GASTOSF"));
        ReportJob.layoutRows(descriptor.lineTable,
            next.lineTable, this.rows, res,
            this.footerRows, application.rowHeight);
    }

    private boolean needsBlankRow(InvoiceLayout primer,
        InvoiceLayout subsequente)
    {
        return ReportJob.needsSeparator(primer.lineTable,
            subsequente.lineTable, this.rows);
    }

    /**
     * fillRows compares this value with the line count a row needs. At or below that count plus 2,
     * a carry-forward row is inserted before the row.
     */
    private int measureRows(InvoiceLayout primer,
        InvoiceLayout subsequente)
    {
        return ReportJob.countPagesBetween(primer.lineTable,
            subsequente.lineTable, this.rows);
    }

    /**
     * Pads with n-1 null rows, then adds a carry-forward row with the totals so far. For n=3 that
     * is two blanks and the totals row. Because fillRows calls this before accumulateTotals, the
     * row being placed is not included.
     */
    private void addTotalRow(InvoiceLayout primer,
        InvoiceLayout subsequente, Map impuestos, lib.util.Accumulator base)
    {
        int n = ReportJob.countPagesBetween(primer.lineTable,
            subsequente.lineTable, this.rows);
        for (int t = 1; t < n; ++t)
            this.rows.add(null);
        DataRow registro = application.lineColumns.createRow();
        registro.set("TITULO", primer.carryForward + ":");
        for (Map.Entry e : (Set<Map.Entry>) impuestos.entrySet())
            registro.set((String) e.getKey(), e.getValue());
        registro.set("IMPORTE", base.getTotal());
        this.rows.add(registro);
    }

    /**
     * Consumes detail rows until the next header row, where ANYO is not null, or the end of the
     * result. Each row's line count is worked out first and the lines are added afterwards, so the
     * two passes must agree.
     */
    private void fillRows(InvoiceLayout primer, InvoiceLayout subsequente)
        throws java.sql.SQLException
    {
        // Only the keys that defaultValues puts into the map are summed by accumulateTotals.
        Map impuestos = application.defaultValues(primer);
        lib.util.Accumulator base = new lib.util.Accumulator(
            Amounts.ZERO);
        this.addBoldHeader(primer, subsequente, primer.rectifiedDate,
            "RECTIFD");
        this.addBoldHeader(primer, subsequente,
            primer.rectifiedReason, "RECTIFM");

        if (this.needsBlankRow(primer, subsequente))
            this.rows.add(null);
        while (this.query.hasNext() && this.query.get("ANYO") == null)
        {
            int n = 0;
            DataRow registro = this.buildRow(primer);
            LinkedList renglones = null;
            // Due-date rows are set aside without being totalled or counted. addPendingRows places
            // them in the summary and drawFooterBlock lists them.
            if (!registro.isNull("VENCIMIENTO"))
            {
                this.pendingRows.add(registro);
                this.query.next();
                continue;
            }
            boolean needsNumber = primer.hasDeliveryNoteRef
                && !registro.isNull("REFERENCIA");
            boolean needsJob = primer.jobRef
                && !registro.isNull("REFERENCIA");
            // fartdesOn is false only when a reference is needed, the layout omits delivery notes
            // and FARTDESGL is set. In that case only the reference line appears for a delivery
            // note.
            boolean fartdesOn = !(needsNumber && !primer.hasDeliveryNote
                && application.invoiceFields.getBoolean("FARTDESGL"));
            // First pass: counts the lines n that this row will take, so the carry-forward check
            // runs before anything is added.
            if ("ALBARAN".equals(registro.getValue("TIPO")))
            {
                if (fartdesOn) ++n;
                if (needsNumber) ++n;
                assert n > 0;
                if (application.invoiceFields.getBoolean("FARTDESGL"))
                {
                    if (this.needsBlankRow(primer, subsequente)) ++n;
                    ++n;
                }
            }
            else if ("TRABAJO".equals(registro.getValue("TIPO")))
            {
                n += 2 + (needsJob ? 1 : 0);
            }
            else if (!registro.isNull("TITULO"))
            {
                n += 1;
            }
            else
            {
                // A trailing null gives a blank line after multi-line text when more rows follow,
                // except in save mode.
                renglones = primer.lineTable.splitLines("NOMBRE",
                    registro.getString("NOMBRE"));
                if (!primer.saveMode && renglones.size() > 1
                    && this.query.hasNext2())
                    renglones.add(null);
                ++n;
            }
            // Room is checked before the row is totalled, so a carry-forward row shows only the
            // previous rows.
            if (this.measureRows(primer, subsequente) <= n + 2)
                this.addTotalRow(primer, subsequente, impuestos,
                    base);
            this.accumulateTotals(registro, impuestos, base);

            // Second pass: adds the lines that were counted above, in the same order.
            if ("ALBARAN".equals(registro.getValue("TIPO")))
            {
                if (application.invoiceFields.getBoolean("FARTDESGL")
                    && this.needsBlankRow(primer, subsequente))
                    this.rows.add(null);
                if (fartdesOn) this.rows.add(registro);
                if (needsNumber)
                {
                    DataRow referencia = application.lineColumns.createRow();
                    referencia.set("NOMBRE",
                        registro.getValue("REFERENCIA"));
                    referencia.set("TIPO", "ALBARAN");
                    this.rows.add(referencia);
                }
            }
            else if ("TRABAJO".equals(registro.getValue("TIPO")))
            {
                if (this.needsBlankRow(primer, subsequente))
                    this.rows.add(null);
                if (!registro.isNull("NOMBRE"))
                    this.rows.add(registro);
                if (needsJob)
                {
                    DataRow referencia = application.lineColumns.createRow();
                    referencia.set("NOMBRE",
                        registro.getValue("REFERENCIA"));
                    referencia.set("TIPO", "TRABAJO");
                    this.rows.add(referencia);
                }
            }
            else if (!registro.isNull("TITULO"))
            {
                this.rows.add(registro);
            }
            else
            {
                // obspend records whether a line has been added since the start or since the last
                // carry-forward. Null or empty continuation lines are skipped until one has.
                boolean obspend = false;
                if (!registro.isNull("UNIDADES"))
                {
                    // A row with quantities keeps the first text line in the row itself. Without
                    // UNIDADES, every line goes in as a plain string.
                    registro.set("NOMBRE",
                        renglones.isEmpty() ? "" : renglones.removeFirst());
                    this.rows.add(registro);
                    obspend = true;
                }
                while (!renglones.isEmpty())
                {
                    // Each continuation line checks for room again. After a carry-forward the loop
                    // retries the same line, since it was not yet removed.
                    if (this.measureRows(primer, subsequente) <= 2)
                    {
                        this.addTotalRow(primer, subsequente,
                            impuestos, base);
                        obspend = false;
                        continue;
                    }
                    String linea = (String) renglones.removeFirst();
                    if (!obspend && (linea == null || linea.length() <= 0))
                        continue;
                    this.rows.add(linea);
                    obspend = true;
                }
            }
            this.query.next();
        }
        // The invoice observations follow all detail rows. fillFooter and buildSummaries then
        // complete the buffers.
        this.addDetailLines(primer, subsequente,
            application.invoiceFields.getString("OBSERV"), true);
        this.fillFooter(primer);
        this.buildSummaries(primer, subsequente, impuestos);
    }

    /**
     * Resets all per-invoice state, then loads the header, builds the buffers and counts the
     * pages. readPage must run before selectFooterPage, because its selectPage call fills the
     * layout cache that selectFooterPage reads.
     */
    private InvoiceLayout createPage(int draftPageId) throws SQLException
    {
        this.pageNumber = 1;
        this.footerIndex = this.rowIndex = 0;
        this.lastPagePending = true;
        this.rows.clear();
        this.footerRows.clear();
        this.pendingRows.clear();
        InvoiceLayout primer = this.readPage(draftPageId);
        InvoiceLayout subsequente = this.selectFooterPage();
        this.fillRows(primer, subsequente);
        this.computeTotalPages(primer, subsequente);
        return primer;
    }

    /**
     * Adds a bold label and the field text only for rectified invoices whose field is non-empty.
     */
    private void addBoldHeader(InvoiceLayout primer,
        InvoiceLayout subsequente, java.lang.String etiqueta,
        java.lang.String nomCampo)
    {
        String c = application.invoiceFields.getString(nomCampo);
        if (primer.rectified && c != null && c.length() > 0)
        {
            DataRow registro = application.lineColumns.createRow();
            registro.set("NEGRITA", etiqueta + ":");
            this.rows.add(registro);
            this.addDetailLines(primer, subsequente, c, false);
        }
    }

    /**
     * Continues the buffered invoice or copy if anything is pending. Otherwise it reads the next
     * invoice from the cursor.
     */
    private InvoiceLayout advanceOrCreate(int draftPageId)
        throws SQLException
    {
        if (this.hasPendingOutput())
        {
            this.advancePage();
            return this.selectPage(draftPageId);
        }
        else
            return this.createPage(draftPageId);
    }

    /**
     * Drawn only when the layout has a QR area. The label becomes "BORRADOR" under the same
     * condition that makes drawFooterIfLast print the draft mark.
     */
    private void drawVerifactuBox(
        ReportPage page, InvoiceLayout descriptor)
    {
        if (descriptor.qrCode != null)
        {
            String s = descriptor.verifactuLabel + ":";
            String title = "VERI*FACTU";
            if (application.canArchive()
                && !application.invoiceFields.getBoolean("IVANUL"))
                s = "BORRADOR";
            Rectangle b = descriptor.qrCode;
            page.add(new QrCodeBlock(
                b.x, b.y, b.width, b.height,
                false, s, title, this.computeFingerprint()));
        }
    }

    /**
     * Null fields are skipped. Postcode and town share one line, and the client code goes in a
     * separate right-bottom cell.
     */
    @SuppressWarnings("null")
    private void drawClientAddress(ReportPage page,
        InvoiceLayout descriptor)
    {
        // Create cell for client address fields

        TextCell ag = descriptor.headerBox.createCell();
        String r;
        if ((r = application.invoiceFields.getString("NOMBREF")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("NOMBREC")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("DOMICILIO")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("DOMICILIO2")) != null)
            ag.addLine((Object) r);
        StringBuilder s = new StringBuilder();
        if ((r = application.invoiceFields.getString("CPOSTAL")) != null)
            s.append(r + "  ");
        if ((r = application.invoiceFields.getString("POBLACION")) != null)
            s.append(r);
        if (s.length() > 0)
            ag.addLine((Object) s.toString());
        if ((r = application.invoiceFields.getString("PROVINCIA")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("PAIS")) != null)
            ag.addLine((Object) r);

        // Create cell for client code fields

        TextCell c = descriptor.headerBox.createCell();
        c.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
        c.addLine((Object) ("Cód: " + application.invoiceFields.getValue("CLIENTE")));
        page.add(ag);
        page.add(c);
    }

    /**
     * The page field reads like "2  /  5" from pageNumber and the totalPages count made in
     * createPage.
     */
    private void drawHeaderFields(ReportPage page, InvoiceLayout descriptor)
    {
        TableBuilder ata = descriptor.headerTable.createTable();
        ata.setValue("FACTURA", (Object) this.invoiceId());
        ata.setValue("FECHA",
            application.invoiceFields.getDate("FECHA"));
        ata.setValue("PAGINA",
            (Object) (pageNumber + "  /  " + totalPages));
        ata.setIfPresent("FECHAOPE",
            application.invoiceFields.getValue("FECHAOPE"));
        ata.setIfPresent("PROVEEDOR",
            application.invoiceFields.getValue("PROVEEDOR"));
        ata.setIfPresent("DNICIF",
            application.invoiceFields.getValue("DNICIF"));
        page.add(ata);
    }

    /**
     * Year Y, series A and number 7 give "Y-A.7". attachAndSend builds the same text for the mail
     * subject.
     */
    private String invoiceId()
    {
        return this.invoicePrefix() + application.invoiceFields.getValue("NUMERO");
    }

    private String invoicePrefix()
    {
        return application.invoiceFields.getValue("ANYO") + "-"
            + application.invoiceFields.getValue("SERIE") + ".";
    }

    /**
     * Ends the current line, then underlines each listed column the table has.
     */
    private void hideEmptyColumns(TableBuilder ata)
    {
        ata.newLine();
        for (String n : new String[]
                {
                        "NOMBRE", "ARTSERIE", "SUREFERENCIA", "GRUPO", "CAJAS", "UNICAJA", "UNIDADES",
                        "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE"
                })
            if (ata.hasColumn(n)) ata.underline(n, n);
    }

    /**
     * Order matters: detail rows first, then footer rows after the last detail row, then the
     * summary only if both are exhausted.
     */
    private void fillDetailSection(ReportPage page, InvoiceLayout descriptor,
        TableBuilder table)
    {
        this.setupColumns(descriptor, table);
        this.drawFooterIfLast(page, descriptor, table);
        this.drawSummaryIfDone(page, descriptor, table);
    }

    /**
     * TITULO and NEGRITA share NOMBRE's bounds, and OPERARIO and HORAS overlay the article and
     * units columns. The loop stops when the table is full, and rowIndex keeps its position for
     * the next page.
     */
    @SuppressWarnings("null")
    private void setupColumns(InvoiceLayout descriptor, TableBuilder table)
    {
        // Extra columns laid over the name column

        Rectangle m = table.getColumnBounds("NOMBRE");
        table.addColumn("TITULO", m.x, m.width, Alignment.RIGHT);
        table.addColumn("NEGRITA", FontStyle.BOLD, m.x, m.width);
        table.addColumn("VENCIMIENTO",
            FontStyle.BOLD, -1, Alignment.RIGHT);
        table.addColumn("XVENCIMIENTO",
            FontStyle.BOLD,
            descriptor.baseFormat);
        table.setTextArea(m);

        // Worker column over the article column

        if (table.hasColumn("ARTICULO"))
        {
            m = table.getColumnBounds("ARTICULO");
            table.addColumn("OPERARIO", m.x, m.width,
                Alignment.RIGHT);
        }

        if (table.hasColumn("UNIDADES"))
        {
            m = table.getColumnBounds("UNIDADES");
            table.addColumn("HORAS", m.x, m.width, Alignment.RIGHT);
            table.setFormat("HORAS", descriptor.amountFormat);
        }

        // Add detail rows to table

        DataRow registro;
        BigDecimal unidades, importe;
        while (this.rowIndex < this.rows.size() && table.remainingLines() > 0)
        {
            Object objeto = this.rows.get(this.rowIndex++);
            // Plain strings from multi-line names or observations, and null blank rows, are
            // written as NOMBRE text only.
            registro = (objeto instanceof DataRow) ? (DataRow) objeto : null;

            if (registro == null)
            {
                table.setValue("NOMBRE", (Object) (String) objeto);
                table.newLine();
            }
            else if ("ALBARAN".equals(registro
                .getValue("TIPO")))
            {
                String eti = this.describeRow(registro, descriptor);
                // Reference rows built in fillRows have only NOMBRE and TIPO set, so they take
                // this dated-less branch.
                if (registro.isNull("FECHA"))
                {
                    if (application.invoiceFields.getBoolean("FARTDESGL"))
                        table.setValue("NEGRITA", (Object) eti);
                    else
                        table.setValue("NOMBRE", (Object) eti);
                    table.newLine();
                }
                else if (application.invoiceFields.getBoolean("FARTDESGL"))
                {
                    table.setValue("NEGRITA", (Object) eti);
                    table.newLine();
                }
                else
                {
                    // A delivery note without line breakdown shows its amount on the same line,
                    // followed by the rule under every present column.
                    table.setValue("NOMBRE", (Object) eti);
                    table.setValue("IMPORTE", registro.getDecimal("IMPORTE"));
                    hideEmptyColumns(table);
                }
            }
            else if ("TRABAJO".equals(registro
                .getValue("TIPO")))
            {
                String eti = this.describeRow(registro, descriptor);
                BigDecimal v = registro.getDecimal("IMPORTE");
                table.setValue("NEGRITA", (Object) eti);
                if (v != null)
                {
                    table.setValue("IMPORTE", v);
                    hideEmptyColumns(table);
                }
                else
                    table.newLine();
            }
            else if (!registro.isNull("VENCIMIENTO"))
            {
                table.setValue("VENCIMIENTO", registro.getValue("VENCIMIENTO"));
                table.setValue("XVENCIMIENTO", registro.getValue("IMPORTE"));
                table.underline("XVENCIMIENTO", "XVENCIMIENTO");
            }
            else if (!registro.isNull("TITULO"))
            {
                table.setValue("TITULO", registro.getValue("TITULO"));
                table.setIfPresent("GRUPO", registro.getValue("GRUPO"));
                table.setIfPresent("CAJAS", registro.getValue("CAJAS"));
                table.setIfPresent("UNICAJA", registro.getValue("UNICAJA"));
                table.setIfPresent("UNIDADES", registro.getValue("UNIDADES"));
                application.configureColumns(table, registro);
                table.setValue("IMPORTE", registro.getValue("IMPORTE"));
                application.finishTitleRow(table);
            }
            else if (!registro.isNull("NEGRITA"))
            {
                table.setValue("NEGRITA", registro.getValue("NEGRITA"));
                table.newLine();
            }
            else
            {
                // Rows that reach here with a DataRow were added by fillRows only when UNIDADES
                // was not null, so unidades below is not null.
                if (!registro.isNull("OPERARIO"))
                    table.setIfPresent("OPERARIO",
                        registro.getValue("OPERARIO"));
                table.setIfPresent("ARTICULO", registro.getValue("ARTICULO"));
                table.setValue("NOMBRE", registro.getValue("NOMBRE"));
                table.setIfPresent("ARTSERIE", registro.getValue("ARTSERIE"));
                table.setIfPresent("SUREFERENCIA",
                    registro.getValue("SUREFERENCIA"));
                table.setIfPresent("GRUPO", registro.getValue("GRUPO"));
                table.setIfPresent("CAJAS", registro.getValue("CAJAS"));
                table.setIfPresent("UNICAJA", registro.getValue("UNICAJA"));
                application.configureColumns(table, registro);
                unidades = registro.getDecimal("UNIDADES");
                if (unidades.signum() != 0)
                {
                    // A worker row shows its quantity as hours in the HORAS column laid over
                    // UNIDADES.
                    if (registro.isNull("OPERARIO"))
                        table.setIfPresent("UNIDADES", unidades);
                    else
                        table.setIfPresent("HORAS", unidades);
                    table.setIfPresent("MEDIDA", registro.getValue("MEDIDA"));
                    importe = registro.getDecimal("PRECIO");
                    // With a zero or missing price, only quantity and measure are shown.
                    if (importe != null && importe.signum() != 0)
                    {
                        table.setIfPresent("PRECIO", importe);
                        table.setIfPresent("DESCUENTO",
                            registro.getValue("DESCUENTO"));
                        table.setIfPresent("NETO", registro.getValue("NETO"));
                        table.setIfPresent("IMPORTE",
                            registro.getValue("IMPORTE"));
                        table.setIfPresent("IVAPOR", registro.getValue("IVAPOR"));
                    }
                }
                table.newLine();
            }
        }
    }

    /**
     * Appends the finish date when the layout asks for it and the row has one, otherwise the row's
     * FECHA. The report may then add its own extra text.
     */
    private String describeRow(DataRow registro,
        InvoiceLayout descriptor)
    {
        StringBuilder s = new StringBuilder();
        s.append(registro.getString("NOMBRE"));
        if (descriptor.jobFinished && !registro.isNull("FECHAFIN"))
            s.append("  "
                + descriptor.deliveryNoteDate.format(registro.getValue("FECHAFIN")));
        else if (!registro.isNull("FECHA"))
            s.append("  "
                + descriptor.deliveryNoteDate.format(registro.getValue("FECHA")));
        String yy = application.extraText(registro);
        if (yy != null) s.append(yy);
        return s.toString();
    }

    /**
     * printRows fills the remaining lines with footer rows after the last detail row and returns
     * the next footer index. The QR box is added only once the footer is exhausted, mail sending
     * is on and the table ends above the totals area.
     */
    private void drawFooterIfLast(ReportPage page, InvoiceLayout descriptor,
        TableBuilder table)
    {
        if (application.canArchive()
            && !application.invoiceFields.getBoolean("IVANUL"))
            ReportJob.printDraft(table);

        this.footerIndex = ReportJob.printRows(
            table, this.rows, this.rowIndex, this.footerRows, this.footerIndex);

        if (this.footerIndex >= this.footerRows.size()
            && application.canSend())
        {
            Rectangle area = descriptor.totalsTable.getBounds();
            if (table.getBounds().y + table.getUsedHeight() <= area.y)
            {
                String m = application.invoiceFields.getString("TBAI");
                // With no TBAI value the box shows "BORRADOR" with an empty title.
                String title = (m != null) ? this.buildTbaiText(m) : "";
                if (m == null)
                    m = "BORRADOR";
                page.add(new QrCodeBlock(
                    area.x + area.width - 106 - 1,
                    area.y - PrintConfig.tbaiBoxHeight - 1,
                    106, PrintConfig.tbaiBoxHeight, m, title));
            }
        }
    }

    /**
     * The QR URL is built from the company tax id, invoice id, date and TOTALFMC.
     */
    private String computeFingerprint()
    {
        String nif = application.context.getGeneralParams().getTaxId();
        XDate fecha = application.invoiceFields.getDate("FECHA");
        BigDecimal totalFmc = application.invoiceFields.getDecimal("TOTALFMC");
        return VerifactuConfig.buildQrUrl(
            nif, this.invoiceId(), fecha, totalFmc);
    }

    private String buildTbaiText(String ab)
    {
        String invPrefix = invoicePrefix();
        Integer invNum = application.invoiceFields.getInteger("NUMERO");
        BigDecimal total = application.invoiceFields.getDecimal("TOTALFMC");
        String qrData = QueryCursor2.buildQrText(
            application.context.getGeneralParams().getIvaParams().getQrCode(),
            ab, invPrefix, invNum, total);
        return qrData;
    }

    /**
     * Adds BASEEX and, for each of the five tax slots with a non-zero base, the base, tax and
     * surcharge. For example, BASEEX 0 and slot 1 with 100, 21 and 0 give 121. Every field used
     * must be non-null.
     */
    private BigDecimal sumTaxTotal()
    {
        BigDecimal total;
        BigDecimal ivaBim, ivaImp, recImp;
        total = application.invoiceFields.getDecimal("BASEEX");
        for (int t = 1; t <= 5; ++t)
        {
            ivaBim = application.invoiceFields.getDecimal("IVABIM" + t);
            if (ivaBim.signum() != 0)
            {
                ivaImp = application.invoiceFields.getDecimal("IVAIMP" + t);
                recImp = application.invoiceFields.getDecimal("RECIMP" + t);
                total = total.add(ivaBim).add(ivaImp).add(recImp);
            }
        }
        return total;
    }

    /**
     * Draws one line for any exempt base and one for each non-zero tax slot. It returns the text
     * that drawFooterBlock shows as the total. With retention or supplied amounts, the payable
     * amount is total - RETIMP + SUPLIDOS, so 121, 15 and 10 give 116.
     */
    private String drawTaxBreakdown(ReportPage page, InvoiceLayout descriptor)
    {
        BigDecimal total;
        BigDecimal retImp;
        BigDecimal ivaBim, recImp;
        String twin;

        // Tax breakdown table

        TableBuilder ata = descriptor.totalsTable.createTable();
        ivaBim = application.invoiceFields.getDecimal("BASEEX");
        if (ivaBim.signum() != 0)
        {
            ata.setValue("BASE", ivaBim);
            ata.newLine();
        }
        for (int i = 1; i <= 5; ++i)
        {
            ivaBim = application.invoiceFields.getDecimal("IVABIM" + i);
            if (ivaBim.signum() != 0)
            {
                ata.setValue("BASE", ivaBim);
                ata.setValue("IVAPOR",
                    application.invoiceFields.getValue("IVAPOR" + i));
                ata.setValue("IVAIMP",
                    application.invoiceFields.getDecimal("IVAIMP" + i));
                recImp = application.invoiceFields.getDecimal("RECIMP" + i);
                if (recImp.signum() != 0)
                {
                    ata.setValue("RECPOR",
                        application.invoiceFields.getValue("RECPOR" + i));
                    ata.setValue("RECIMP", recImp);
                }
                ata.newLine();
            }
        }
        page.add(ata);

        // Add payment/supplied totals

        retImp = application.invoiceFields.getDecimal("RETIMP");
        BigDecimal supl = application.invoiceFields.getDecimal("SUPLIDOS");
        total = sumTaxTotal();
        twin = descriptor.baseFormat.format(total) + "  "
            + application.invoiceFields.getValue("MONEDA");
        if (retImp.signum() != 0 || supl.signum() != 0)
        {
            page.add(descriptor.taxPanel);
            if (retImp.signum() != 0)
            {
                this.drawTaxLine(page,
                    descriptor.retentionBaseTable, "RETBASE");
                this.drawTaxLine(page,
                    descriptor.retentionPercentTable, "RETPOR");
                this.drawTaxLine(page,
                    descriptor.retentionAmountTable, "RETIMP");
            }
            BigDecimal e = total.subtract(retImp).add(supl);
            String totalTxt = descriptor.baseFormat.format(total)
                + " " + application.invoiceFields.getValue("MONEDA");
            String importe = descriptor.baseFormat.format(e)
                + " " + application.invoiceFields.getValue("MONEDA");
            page.add(new TextBlock(descriptor.leftTaxArea,
                " " + totalTxt + " ", FontStyle.SUBTOTAL));
            page.add(new TextBlock(descriptor.rightTaxArea,
                " " + importe + " ", FontStyle.SUBTOTAL));
            // The net payable amount, not the gross total, becomes the returned text.
            twin = importe;
        }
        else
        {
            page.add(descriptor.sumPanel);
            page.add(new TextBlock(descriptor.sumArea,
                " " + twin + " ", FontStyle.TOTAL));
        }
        return twin;
    }

    /**
     * The table height is reduced by one before the single value is set.
     */
    private void drawTaxLine(
        ReportPage page, PageLayout base, java.lang.String fieldName)
    {
        TableBuilder ata = base.createTable();
        ata.setHeight(ata.getHeight() - 1);
        ata.setValue(fieldName,
            application.invoiceFields.getDecimal(fieldName));
        page.add(ata);
    }

    /**
     * Only names the field list declares are filled. Null values leave the field empty, and
     * BigDecimal values go through the percent format.
     */
    private void fillFields(
        FormCanvas canvas, InvoiceLayout descriptor, FieldListSpec tokens)
    {
        FieldList mgList = tokens.createList();
        canvas.add(mgList);
        Iterator itr = mgList.fieldNames();
        while (itr.hasNext())
        {
            String tag = (String) itr.next();
            Object fieldValue = application.invoiceFields.getValue(tag);
            if (fieldValue != null)
            {
                if (fieldValue instanceof BigDecimal)
                {
                    fieldValue = descriptor.percentFormat.format(fieldValue);
                    mgList.set(tag, fieldValue);
                }
                else
                    mgList.set(tag, fieldValue);
            }
        }
    }

    /**
     * Needs both a label in the layout and a VENSEGURO value. The box is drawn inside the
     * payment-info bounds.
     */
    private void drawInsuranceBox(ReportPage page, InvoiceLayout descriptor)
    {
        if (descriptor.insuranceDueDate != null)
        {
            if (!application.invoiceFields.isNull("VENSEGURO"))
            {

                // Create cell for insurance row

                Rectangle m = descriptor.paymentInfo.getBounds();
                TextCell ag = new TextCell(m.x + 2, m.y, m.width - 4,
                    m.height - 5, FontStyle.TOTAL,
                    Alignment.CENTER, VerticalAlignment.BOTTOM);
                ag.addLine((Object) descriptor.insuranceDueDate);
                ag.addLine(application.invoiceFields.getValue("VENSEGURO"));
                page.add(ag);
            }
        }
    }

    /**
     * Does nothing when the layout has no header fields. Otherwise it builds a row with the
     * invoice id, date, total text, due dates, address and contact fields.
     */
    private void drawFooterBlock(ReportPage page, InvoiceLayout descriptor,
        String twin)
    {
        if (descriptor.headerFields == null) return;

        // Add logo header to page
        CellRow rowView = descriptor.createHeaderFields();
        page.add(rowView);

        // Add footer rows to page
        String dateStr = descriptor.dateValue.format(
            application.invoiceFields.getDate("FECHA"));
        StringBuilder s = new StringBuilder();
        if (!this.pendingRows.isEmpty())
        {
            for (DataRow registro : (ArrayList<DataRow>) this.pendingRows)
            {
                String t = registro.getString("VENCIMIENTO");
                // Each due-date label that starts with the layout's prefix is reduced to the text
                // between the prefix and its trailing colon. For example, prefix P and "P 3:" give
                // "3", and the results are joined with ",  ".
                if (t.startsWith(descriptor.dueDate))
                {
                    t = t.substring(descriptor.dueDate.length())
                        .trim();
                    assert t.endsWith(":");
                    t = t.substring(0, t.length() - 1);
                    if (s.length() != 0) s.append(",  ");
                    s.append(t);
                }
            }
        }
        this.addTextBox(rowView,
            descriptor.invoiceNumberArea, FontStyle.FIELD, invoiceId());
        this.addTextBox(rowView, descriptor.dateArea,
            FontStyle.FIELD, dateStr);
        this.addTextBox(rowView, descriptor.totalArea, FontStyle.TOTAL,
            twin);
        this.addTextBox(rowView, descriptor.dueDateArea,
            FontStyle.FIELD, s.toString());

        // Add client address details to page
        this.addAddressBlock(rowView, descriptor);

        // Fill the footer's own fields
        this.fillFields(rowView, descriptor,
            descriptor.contactInfo);
    }

    /**
     * Insets the text 4 on each side. The top gap is half the base font's ascent plus descent, so
     * 9 and 3 give 6.
     */
    private void addTextBox(CellRow rowView, Rectangle area,
        FontStyle fontStyle, String value)
    {
        int spacing = 4;
        int gap = (FontStyle.BASE.getAscent() + FontStyle.BASE.getDescent()) / 2;
        TextBlock textBox = new TextBlock(
            area.x + spacing, area.y + gap,
            area.width - spacing * 2, area.height - gap,
            value, fontStyle, null, Color.black);
        rowView.add(textBox);
    }

    /**
     * Unlike drawClientAddress, province and country share one line, joined by " - ".
     */
    private void addAddressBlock(CellRow logoRow, InvoiceLayout descriptor)
    {
        TextCell ag = descriptor.contactBox.createCell();
        logoRow.add(ag);
        String r;
        if ((r = application.invoiceFields.getString("NOMBREF")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("NOMBREC")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("DOMICILIO")) != null)
            ag.addLine((Object) r);
        if ((r = application.invoiceFields.getString("DOMICILIO2")) != null)
            ag.addLine((Object) r);
        StringBuilder s = new StringBuilder();
        if ((r = application.invoiceFields.getString("CPOSTAL")) != null)
            s.append(r + "  ");
        if ((r = application.invoiceFields.getString("POBLACION")) != null)
            s.append(r);
        if (s.length() > 0)
            ag.addLine((Object) s.toString());
        // The builder is reused for the province line.
        s.setLength(0);
        if ((r = application.invoiceFields.getString("PROVINCIA")) != null)
            s.append(r);
        if ((r = application.invoiceFields.getString("PAIS")) != null)
        {
            if (s.length() > 0) s.append(" - ");
            s.append(r);
        }
        if (s.length() > 0) ag.addLine((Object) s.toString());
    }

    /**
     * Draws only when all rows and footer rows are placed, the summary is still pending and
     * ReportJob.hasSpace allows it. Otherwise the next page repeats the check.
     */
    private void drawSummaryIfDone(ReportPage page, InvoiceLayout descriptor,
        TableBuilder table)
    {
        // Add bottom segment to page  (if final page)

        if (this.rowIndex >= this.rows.size()
            && this.footerIndex >= this.footerRows.size()
            && this.lastPagePending && ReportJob.hasSpace(table,
                application.rowHeight))
        {
            page.add(descriptor.bottomLayout);
            String importe = this.drawTaxBreakdown(page, descriptor);
            this.fillFields(page, descriptor, descriptor.paymentInfo);
            this.drawInsuranceBox(page, descriptor);
            this.drawFooterBlock(page, descriptor, importe);

            // Clearing the flag ends hasBufferedRows for this copy, so the next call moves to
            // another copy or invoice.
            this.lastPagePending = false;
        }
    }

    /**
     * The argument is passed on as draftPageId, used for the even back-page test and compared with
     * copyIndex for the copy mark.
     */
    @Override
    public ReportPage getPage(int scale)
        throws SQLException
    {
        if (this.isDone())
            return null;

        // Blank back page while no rows are pending
        if (!this.hasBufferedRows() && this.cachedPage != null
            && scale % 2 == 0)
        {
            return this.cachedPage;
        }

        InvoiceLayout descriptor = this.advanceOrCreate(scale);
        TableBuilder ata = descriptor.lineTable.createTable();
        ReportPage page = descriptor.createPage();
        page.add(ata);

        // Verifactu box and client address (first page only)
        if (pageNumber == 1)
        {
            this.drawVerifactuBox(page, descriptor);
            this.drawClientAddress(page, descriptor);
        }

        // Add header fields to page
        this.drawHeaderFields(page, descriptor);

        // Add detail rows, footer and summary to page
        this.fillDetailSection(page, descriptor, ata);

        // Add NUL to page (if required)
        if (application.invoiceFields.getBoolean("IVANUL"))
            ReportJob.printBanner(ata, "FACTURA NULA");

        // Add copy mark to page
        if (this.copyIndex > 0 && scale >= this.copyIndex)
            ReportJob.printFooter(ata,
                application.rowHeight,
                descriptor.copies);
        return page;
    }

    /**
     * For example, FORMATO 3 gives 30, or 31 when the report can print. Positive keys pick
     * first-page layouts and negative keys pick following-page layouts.
     */
    private int formatCode()
    {
        int n = application.invoiceFields.getInt("FORMATO") * 10;
        if (application.canPrint())
            ++n;
        return n;
    }

    private void cachePages(int figura)
    {
        Rectangle descriptor = this.getArea();

        // First-page and following-page layouts
        int fmVal = figura / 10 * 10;
        application.fieldMap.put(fmVal,
            application.createQueryReport(
                descriptor, query, true, false));
        InvoiceLayout group = application.createQueryReport(
            descriptor, query, false, false);
        application.fieldMap.put(-fmVal, group);
        if (application.context.getGeneralParams().getIvaParams().isVeriFactu())
        {
            ++fmVal;
            application.fieldMap.put(fmVal,
                application.createQueryReport(
                    descriptor, query, true, true));
            application.fieldMap.put(-fmVal, group);
        }
    }

    /**
     * Fills the layout cache on first use. When draftPageId is past the builder list, one
     * InvoicePageBuilder is registered for that id. A single skipped id, such as a returned back
     * page, is padded with null: size 4 and id 6 add null at 5 and the builder at 6.
     */
    private InvoiceLayout selectPage(int draftPageId)
    {
        int fieldId = formatCode();
        InvoiceLayout descriptor =
            (InvoiceLayout) application.fieldMap.get(pageNumber == 1 ? fieldId : -fieldId);
        if (descriptor == null)
        {
            this.cachePages(fieldId);
            descriptor =
                (InvoiceLayout) application.fieldMap.get(pageNumber == 1 ? fieldId : -fieldId);
        }

        boolean creating =
            draftPageId > application.lines.size();
        if (creating)
        {
            if (draftPageId > 1 + application.lines.size())
                application.lines.add(null);
            boolean duplicado =
                "Copias".equals(this.printMode) || this.copyIndex > 0;
            application.lines.add(
                new InvoicePageBuilder(descriptor, duplicado));
            assert draftPageId == application.lines.size();
        }
        // Refreshed on every selection so that the blank back page matches the current layout.
        this.cachedPage = descriptor.duplex
            ? (descriptor.createPage()) : null;

        return descriptor;
    }

    /**
     * Reads only the following-page layout. selectPage must already have cached it for this
     * format.
     */
    private InvoiceLayout selectFooterPage()
    {
        int fieldId = this.formatCode();
        InvoiceLayout descriptor =
            (InvoiceLayout) application.fieldMap.get(-fieldId);
        assert descriptor != null;

        return descriptor;
    }

    @Override
    public PdfDocument createTempPdf() throws IOException
    {
        File input = File.createTempFile("Factura_", ".pdf");
        return application.toDocument(input);
    }

    /**
     * Returns the document unchanged while the current invoice still has pages or copies.
     * Otherwise it closes the PDF, produces the second file, mails both with up to two attempts
     * and stores them. The files are then deleted, and either the session closes and null is
     * returned, or a new document starts on the same path.
     */
    @Override
    @SuppressWarnings("resource")
    public PdfDocument attachAndSend(PdfDocument result)
        throws IOException, SQLException
    {
        if (this.hasPendingOutput())
            return result;

        result.close();
        File invoice = null, bottom = null;
        try
        {
            invoice = result.getFile();
            bottom = this.createPdfFile();
            String cli = application.invoiceFields.getString("FACMAIL");
            Integer ano = application.invoiceFields.getInteger("ANYO");
            String ser = application.invoiceFields.getString("SERIE");
            Integer num = application.invoiceFields.getInteger("NUMERO");
            String referencia = ano + "-" + ser + "." + num;

            // Two attempts; an IOException on the second one is thrown
            for (int k = 0; k < 2;)
            {
                try
                {
                    // If the send or store throws, CloseOnError closes the session because disarm
                    // was not reached. The second attempt then reconnects, since mailSender is
                    // null.
                    lib.io.CloseOnError s = new lib.io.CloseOnError(
                        this::closeMailSession);
                    try (s)
                    {
                        this.sendMail(cli, referencia, invoice, bottom);
                        this.application.storeInvoiceFiles(
                            ano, ser, num, invoice, bottom);
                        s.disarm();
                    }
                    break;
                }
                catch (IOException e)
                {
                    // The first IOException is swallowed and retried. The second is rethrown after
                    // the finally block removes both files.
                    if (k == 1) throw e;
                }
                ++k;
            }
        }
        finally
        {
            if (invoice != null) FileUtils.deleteRecursively(invoice);
            if (bottom != null) FileUtils.deleteRecursively(bottom);
        }
        if (this.isDone())
        {
            this.closeMailSession();
            result = null;
        }
        else
        {
            // The page builders of the sent invoice are cleared before the next invoice's pages
            // are registered.
            application.lines.clear();
            result = application.toDocument(invoice);
        }
        return result;
    }

    /**
     * Returns the file that loadInvoiceXml produces for this invoice, using the key store and
     * password bytes from the constructor arguments.
     */
    private File createPdfFile()
        throws IOException, SQLException
    {
        Integer ano = application.invoiceFields.getInteger("ANYO");
        String ser = application.invoiceFields.getString("SERIE");
        Integer num = application.invoiceFields.getInteger("NUMERO");
        return application.loadInvoiceXml(
            ano, ser, num, keyStore, password);
    }

    /**
     * The subject and body come from the first-page layout for the current format. The mail
     * session is opened on the first send and reused afterwards.
     */
    private void sendMail(String mailTo,
        String mailSubject, File invoice, File bottom)
        throws InterruptedIOException, SocketException
    {
        Integer fieldId = this.formatCode();
        InvoiceLayout group =
            (InvoiceLayout) application.fieldMap.get(fieldId);
        String realSubject = group.invoiceNumber + ": " + mailSubject;
        if (this.mailSender == null)
        {
            this.mailSender = application.context.getSalesParams().getMailer().connect();
        }
        this.mailSender.send(mailTo, realSubject, group.mailText,
            this.buildAttachments(invoice, bottom, realSubject));
    }

    /**
     * mailSender is set to null even if close throws, so the next send opens a new session.
     */
    private void closeMailSession()
    {
        if (this.mailSender != null)
            try
            {
                this.mailSender.close();
            }
            finally
            {
                this.mailSender = null;
            }
    }

    /**
     * Attaches the invoice PDF, the second file when there is one, and every file in the report's
     * ADJUNTOS list.
     */
    private Attachment[] buildAttachments(
        File invoice, File bottom, String subject)
    {
        ArrayList<Attachment> lista = new ArrayList<Attachment>();
        lista.add(new Attachment(invoice,
            ReportMailer.pdfFileName(subject)));
        if (bottom != null)
            lista.add(new Attachment(bottom,
                ReportMailer.attachmentName(bottom, subject)));
        if (application.pageList != null)
            for (Object o : application.pageList)
                lista.add(new Attachment((File) o));
        return lista.toArray(new Attachment[0]);
    }

    /**
     * Releases any open mail session when the page source is discarded.
     */
    @Override
    public void dispose()
    {
        this.closeMailSession();
    }

}
