/*
 * Renders a paged production listing from one query whose rows are either document headers (ANYO
 * set) or article lines keyed by FABRICENT or FABRICSAL. The constructor reads the parameter
 * flags, builds the filter text lines and a template column layout, then opens the query. getPage
 * copies the template into a fresh table, prints the filter lines, and consumes rows until space
 * runs out, interleaving observation lines, section titles, run subtotals and, once the query is
 * exhausted, grand totals. The page index selects nothing: each call continues from wherever the
 * query cursor, pendingNotes and the running totals were left, so pages must be requested in
 * order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import lib.util.ObjectUtil;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class ProductionReport extends ReportSection2 {

    /**
     * Shared cursor; every write method that returns true has advanced it by exactly one row, and
     * one that returns false leaves the row for the next page.
     */
    private SQLQuery query;

    private TableBuilder report;
    /**
     * Columns captured after the document header columns; stays null in the collapsed layout, in
     * which case addRows prints no column headers.
     */
    private ArrayList extraRows;
    /**
     * Filter description lines, filled once by addHeaderFields; addRows prints lines until isEmpty
     * reports true.
     */
    private FilterList rows = new FilterList();

    /**
     * Null means no price or amount columns; any other value must be C, M or V, since
     * writeFinalTotals throws AssertionError for anything else.
     */
    private String valuation;
    private boolean detailedEntries;
    private boolean seriesTracked;
    private boolean locationTracked;
    private boolean studyTracked;

    /**
     * Observation lines of the last document row, written one per line before any further query
     * row, and carried over to the next page if it fills first.
     */
    private LinkedList pendingNotes;
    /**
     * Article lines in the current run since the last subtotal; writeTotals prints only when more
     * than one.
     */
    private int lineCount;
    /**
     * The total fields accumulate the current run and are reset by writeTotals; the finished and
     * raw fields accumulate the whole report for writeFinalTotals.
     */
    private BigDecimal totalUnits = Amounts.ZERO;
    private BigDecimal finishedUnits = Amounts.ZERO;
    private BigDecimal rawUnits = Amounts.ZERO;
    private BigDecimal totalStudyUnits = Amounts.ZERO;
    private BigDecimal finishedStudyUnits = Amounts.ZERO;
    private BigDecimal rawStudyUnits = Amounts.ZERO;
    private BigDecimal totalDifferences = Amounts.ZERO;
    private BigDecimal finishedDifferences = Amounts.ZERO;
    private BigDecimal rawDifferences = Amounts.ZERO;
    private BigDecimal totalAmount = Amounts.ZERO;
    private BigDecimal finishedAmount = Amounts.ZERO;
    private BigDecimal rawAmount = Amounts.ZERO;

    final ManufactureReportFactory parent;

    ProductionReport(ManufactureReportFactory parent, Rectangle section, Connection conn, DataRow params) {

        super(section);

        this.parent = parent;

        this.valuation = params.getString("ENTVAL");
        // Article-line columns exist only when DETENT or DETSAL is set.
        detailedEntries = params.getBoolean("DETENT") || params.getBoolean("DETSAL");
        seriesTracked = params.getBoolean("ARTSERIES");
        locationTracked = params.getBoolean("UBICACION");
        studyTracked = params.getBoolean("UNIESTUDIO");

        // Flags must be read before buildLayout, which chooses columns and styles from them; the
        // query opens last.
        addHeaderFields(params);
        buildLayout(params);

        query = parent.module.openQuery(conn, params);
    }

    private void addHeaderFields(DataRow params) {

        // The document filters are shown unless a single document was selected
        if (params.isNull("ANYO") || params.isNull("SERIE") || params.isNull("NUMINI") || !params.getString("NUMINI").equals(params.getString("NUMFIN"))) {

            rows.addText("Año", params.getString("ANYO"));
            rows.addCode("Serie", params.getString("SERIE"), params.getString("SERIE_NOM"));
            rows.addRange("Número", params.getString("NUMINI"), params.getString("NUMFIN"));
            rows.addRange("Fecha", params.getString("FECHAINI"), params.getString("FECHAFIN"));
            rows.addRange("Fecha fin", params.getString("FECHAFINI"), params.getString("FECHAFFIN"));

            // Each flag appends ", name" and substring(2) drops the first separator, so ESTUDIO
            // plus FINALIZ gives "estudio, finalizada"; with no flag nothing is added.
            StringBuilder situation = new StringBuilder();
            if (params.getBoolean("ESTUDIO")) situation.append(", estudio");
            if (params.getBoolean("CURSO")) situation.append(", en curso");
            if (params.getBoolean("FINALIZ")) situation.append(", finalizada");
            if (situation.length() > 0) rows.addText("Situación", situation.substring(2));
        }

        // These warehouse and article filters are listed even when a single document was selected.
        addHeaderField("Alm. entrada", params, "ALMENT");
        addHeaderField("Alm. salida", params, "ALMSAL");
        addHeaderField("Acabado ini", params, "ENTINI");
        addHeaderField("Acabado fin", params, "ENTFIN");
        addHeaderField("Familia acab", params, "ENTFAM");
        addHeaderField("M. prima ini", params, "SALINI");
        addHeaderField("M. prima fin", params, "SALFIN");
        addHeaderField("Fam. m. prima", params, "SALFAM");

        rows.addFilter(parent.module.finishedArticlesPanel, "acabados");
        rows.addFilter(parent.module.rawMaterialsPanel, "materias primas");
        rows.close();
    }

    /**
     * Reads the code from field and its name from field plus _NOM, e.g. ALMENT and ALMENT_NOM.
     */
    private void addHeaderField(String label, DataRow params, String field) {
        rows.addCode(label, params.getString(field), params.getString(field + "_NOM"));
    }

    /**
     * Builds the template that getPage copies for each page, as consecutive groups: filter text,
     * document header, observations, article lines, then titles and totals.
     */
    private void buildLayout(DataRow params) {

        boolean hasValuation = valuation != null;
        report = new TableBuilder(getBounds(), FontStyle.PLAIN);

        // The collapsed layout omits the document header and OBSERV columns, leaving extraRows
        // null.
        boolean collapsed = params.getBoolean("RESUMIDO");

        DateFormatter dateFormatter = new DateFormatter();
        TimeFormatter timeFormatter = new TimeFormatter();

        report.addColumn("TEXTO", FontStyle.MONO);
        report.endGroup();

        if (!collapsed) {
            report.addColumn("ANYO", "Año", "1234");
            report.addGap();
            report.addColumn("SERIE", "S", "WW");
            report.addGap();
            report.addColumn("NUMERO", "Número", new IntColumnFormat(6));
            report.addGap();
            report.addColumn("FECHA", "Fecha", dateFormatter);
            report.addGap();
            report.addColumn("HORA", "Hora", timeFormatter);
            report.addGap();
            report.addColumn("SITUACION", "Sit.", "Cur");
            report.addGap();
            report.addColumn("FECHAFIN", "Fecha fin.", dateFormatter);
            report.addGap();
            report.addColumn("HORAFIN", "Hora", timeFormatter);
            report.addGap();
            report.addColumn("OPERARIO", "", new IntColumnFormat(parent.module.params.getGeneralIntValue()));
            report.addGap();
            report.addColumn("NOMBRE", "Operario");
            extraRows = report.getColumns();

            report.endGroup();
            // The observation group and, after the second move, the article groups start under the
            // SERIE column rather than at the left edge.
            report.moveTo(report.getColumnBounds("SERIE").x);
            report.addColumn("OBSERV", FontStyle.MONO);
            report.endGroup();
            report.moveTo(report.getColumnBounds("SERIE").x);
        }

        if (detailedEntries) {

            FontStyle headerStyle;
            FontStyle cellStyle;

            // With series, location and valuation all on, compact styles are used; otherwise
            // styles are chosen by counting extra columns.
            if (seriesTracked && locationTracked && hasValuation) {

                headerStyle = FontStyle.MONO_COMPACT;
                cellStyle = FontStyle.PLAIN_COMPACT;

            } else {

                // Series and location count 1 each, study and valuation 2 each, minus 1 without
                // lot columns; series plus valuation with lot columns gives 3 and selects the tiny
                // styles, while 0 keeps the plain ones.
                int columnCount = 0;

                if (seriesTracked) {
                    ++columnCount;
                }
                if (locationTracked) {
                    ++columnCount;
                }
                if (studyTracked) {
                    columnCount += 2;
                }
                if (hasValuation) {
                    columnCount += 2;
                }
                if (!parent.hasLotColumns()) {
                    --columnCount;
                }
                headerStyle = (columnCount == 0) ? FontStyle.MONO : (columnCount < 3) ? FontStyle.MONO_SMALL : FontStyle.MONO_TINY;
                cellStyle = (columnCount == 0) ? FontStyle.PLAIN : (columnCount < 3) ? FontStyle.PLAIN_SMALL : FontStyle.PLAIN_TINY;
            }

            report.addColumn("ARTICULO", headerStyle, new TextFormat(15));
            report.addGap();
            report.addColumn("DESCRIP", cellStyle);

            if (seriesTracked) {
                report.addGap();
                report.addColumn("ARTSERIE", headerStyle, new TextFormat(15));
            }

            if (locationTracked) {
                report.addGap();
                report.addColumn("UBICACION", headerStyle, new TextFormat(10));
            }

            // Date and lot columns come after UBICACION, so the location sits between the serial
            // number and its date.
            if (seriesTracked) {
                report.addGap();
                report.addColumn("FECHALIN", cellStyle, dateFormatter);
                parent.module.addLotColumns(report);
            }

            report.addGap();
            report.addColumn("UNIDADES", cellStyle, ArticleCodeField.quantityFormat(7, parent.module.params));

            // Valuation and study columns are exclusive and valuation wins when both flags are
            // set; the title, line and total writers follow the same precedence.
            if (hasValuation) {

                report.addGap();
                report.addColumn("PRECIO", cellStyle, new DecimalFormatter(6));
                report.addGap();
                report.addColumn("IMPORTE", cellStyle, new DecimalFormatter(9, 2));

            } else if (studyTracked) {

                report.addGap();
                report.addColumn("UNIESTUDIO", cellStyle, ArticleCodeField.quantityFormat(7, parent.module.params));
                report.addGap();
                report.addColumn("DIFERENCIAS", cellStyle, ArticleCodeField.quantityFormat(7, parent.module.params));
            }

            report.endGroup();

            // Title cells take the horizontal span of the data columns they head, so headings line
            // up over the values.
            if (seriesTracked) {

                report.addColumn("TSERIE", cellStyle);
                report.setSpan(report.getColumnBounds("ARTSERIE"));
                report.addColumn("TFECHALIN", cellStyle);
                report.setSpan(report.getColumnBounds("FECHALIN"));
                parent.module.addLotTitleColumns(report);
            }

            if (locationTracked) {
                report.addColumn("TUBICACION", cellStyle);
                report.setSpan(report.getColumnBounds("UBICACION"));
            }

            // TITULO stretches from the left edge of ARTICULO to the right edge of DESCRIP.
            int left = report.getColumnBounds("ARTICULO").x;
            Rectangle titleRegion = report.getColumnBounds("DESCRIP");
            report.addColumn("TITULO", cellStyle, left, titleRegion.x + titleRegion.width - left);

            // The right-aligned TOTAL label is followed by a span from 0 up to the UNIDADES
            // column, so labels sit just left of the unit totals.
            report.addColumn("TOTAL", cellStyle, -1, Alignment.RIGHT);

            report.addGap();
            report.setSpan(0, report.getColumnBounds("UNIDADES").x);
        }
    }

    /**
     * Prints the filter lines into TEXTO, then the document header column titles when the layout
     * has them.
     */
    private void addRows(TableBuilder report) {
        while (!rows.isEmpty()) {
            report.setValue("TEXTO", (Object) rows.nextLine());
            report.newLine();
        }
        if (extraRows != null) {
            report.printHeaders(extraRows);
        }
    }

    /**
     * Null until the first document row has been written.
     */
    private boolean hasPendingNotes() {
        return (pendingNotes != null) && !pendingNotes.isEmpty();
    }

    /**
     * Callers must first check hasPendingNotes.
     */
    private void writeNote(TableBuilder report) {
        report.setValue("OBSERV", pendingNotes.removeFirst());
        report.newLine();
    }

    private boolean writeDocumentRow(TableBuilder table, String section) {

        // A blank line separates a document from a preceding article section; after a document or
        // note ("FABRICACION") or at page top (null) none is added.
        if (section != null && !section.equals("FABRICACION")) {
            table.newLine();
        }
        // Checked after the blank line, so a document never starts on the last line left;
        // returning false keeps the row for the next page.
        if (table.remainingLines() < 1) {
            return false;
        }
        table.setValue("ANYO", query.get("ANYO"));
        table.setValue("NUMERO", query.get("NUMERO"));
        table.setValue("FECHA", query.get("FECHA"));
        table.setValue("HORA", query.get("HORA"));
        table.setValue("SERIE", query.get("SERIE"));
        table.setValue("SITUACION", query.get("SITUACION"));
        table.setValue("FECHAFIN", query.get("FECHAFIN"));
        table.setValue("HORAFIN", query.get("HORAFIN"));
        table.setValue("OPERARIO", query.get("OPERARIO"));
        table.setValue("NOMBRE", query.get("NOMBRE"));
        table.newLine();
        // These lines are written by getPage's loop before the next query row.
        pendingNotes = table.splitLines("OBSERV", query.getString("OBSERV"));
        query.next();
        return true;
    }

    /**
     * Needs five free lines so a title is not left alone at the page bottom with no article lines
     * under it.
     */
    private boolean writeTitleRow(TableBuilder table, int tableTop, String title) {

        if (table.remainingLines() < 5) {
            return false;
        }
        // tableTop is the free space right after the filter lines, so fewer lines mean the page
        // already has rows: with tableTop 50 and two rows written, 48 remain and a blank line
        // precedes the title.
        if (table.remainingLines() < tableTop) {
            table.newLine();
        }
        table.setHeader("TITULO", title);
        if (seriesTracked) {
            table.setValue("TSERIE", (Object) "Serie");
            table.setValue("TFECHALIN", (Object) "Fecha");
            // Lot titles are taken with the current query row.
            parent.module.putLotTitles(table, query);
        }
        if (locationTracked) {
            table.setValue("TUBICACION", (Object) "Ubicación");
        }
        table.setHeader("UNIDADES", "Unidades");

        if (valuation != null) {
            table.setHeader("PRECIO", "Precio");
            table.setHeader("IMPORTE", "Importe");
            table.newLine();
        } else if (studyTracked) {
            table.setHeader("UNIESTUDIO", "Estudio");
            table.setHeader("DIFERENCIAS", "Merma");
            table.newLine();
        } else {
            table.newLine();
        }
        return true;
    }

    private boolean writeLineRow(TableBuilder table, String section) throws SQLException {

        // Mirrors the subtotal test getPage applies after the cursor moves: the last line of a run
        // reserves a second line so its subtotal fits on the same page.
        int linesNeeded = 1;
        if (!query.hasNext2() || query.get2(section) == null) {
            linesNeeded += 1; // account for subtotal row
        }

        if (table.remainingLines() < linesNeeded) {
            return false;
        }

        BigDecimal units = query.getBigDecimal("UNIDADES");
        // A null study quantity counts as zero, so the difference equals the units.
        BigDecimal studyUnits = query.get("UNIESTUDIO") == null ? Amounts.ZERO : query.getBigDecimal("UNIESTUDIO");
        // Shown as Merma, e.g. 10 units against 8 in the study gives 2.
        BigDecimal diff = units.subtract(studyUnits);

        totalUnits = totalUnits.add(units);
        totalStudyUnits = totalStudyUnits.add(studyUnits);
        totalDifferences = totalDifferences.add(diff);

        // Only FABRICENT goes to the finished totals; every other column is added to the raw ones.
        if (section.equals("FABRICENT")) {
            finishedUnits = finishedUnits.add(units);
            finishedStudyUnits = finishedStudyUnits.add(studyUnits);
            finishedDifferences = finishedDifferences.add(diff);
        } else {
            assert section.equals("FABRICSAL");
            rawUnits = rawUnits.add(units);
            rawStudyUnits = rawStudyUnits.add(studyUnits);
            rawDifferences = rawDifferences.add(diff);
        }

        table.setValue("ARTICULO", (Object) query.getString(section));
        table.setValue("DESCRIP", query.get("DESCRIP"));
        if (seriesTracked) {
            table.setValue("ARTSERIE", query.get("ARTSERIE"));
            table.setValue("FECHALIN", query.get("FECHALIN"));
            parent.module.putLotValues(table, query);
        }
        if (locationTracked) {
            table.setValue("UBICACION", query.get("UBICACION"));
        }

        table.setValue("UNIDADES", units);

        if (valuation != null) {

            BigDecimal totalValue = query.getBigDecimal("IMPORTE");
            BigDecimal unitPrice = Amounts.ZERO;
            // Unit price is IMPORTE over UNIDADES to two decimals, half up, e.g. 100 / 3 = 33.33;
            // with zero units the price stays zero instead of throwing ArithmeticException.
            if (units.signum() != 0) {
                unitPrice = totalValue.divide(units, 2, RoundingMode.HALF_UP);
            }
            table.setValue("PRECIO", unitPrice);
            table.setValue("IMPORTE", totalValue);

            totalAmount = totalAmount.add(totalValue);
            if (section.equals("FABRICENT")) {
                finishedAmount = finishedAmount.add(totalValue);
            } else if (section.equals("FABRICSAL")) {
                rawAmount = rawAmount.add(totalValue);
            } else {
                throw new SQLException();
            }
            table.newLine();

        } else if (studyTracked) {

            table.setValue("UNIESTUDIO", studyUnits);
            table.setValue("DIFERENCIAS", diff);
            table.newLine();

        } else {
            table.newLine();
        }

        // The cursor moves only once the whole line has been written.
        query.next();
        ++lineCount;
        return true;
    }

    /**
     * A run with a single line gets no subtotal, since its values already equal the total.
     */
    private void writeTotals(TableBuilder report) {
        if (lineCount > 1) {
            report.setValue("TOTAL", (Object) "Total:");
            report.setValue("UNIDADES", totalUnits);
            if (valuation != null) {
                report.setValue("IMPORTE", totalAmount);
                report.newLine();
            } else if (studyTracked) {
                report.setValue("UNIESTUDIO", totalStudyUnits);
                report.setValue("DIFERENCIAS", totalDifferences);
                report.newLine();
            } else {
                report.newLine();
            }
        }
        // Run accumulators and lineCount reset even when nothing was printed, so the next run
        // starts from zero.
        lineCount = 0;
        totalUnits = totalAmount = totalDifferences = totalStudyUnits = Amounts.ZERO;
    }

    private void writeFinalTotals(TableBuilder report) {
        // Needs a blank line plus two totals; the null check stops a second printing, since the
        // fields are nulled at the end.
        if (report.remainingLines() < 3 || finishedUnits == null) {
            return;
        }

        boolean hasValuation = (valuation != null);
        report.newLine();

        // Each group is printed only when its units or study units are positive.
        if (finishedUnits.signum() > 0 || finishedStudyUnits.signum() > 0) {

            StringBuilder end = new StringBuilder();
            end.append("Total artículos acabados");
            if (hasValuation) {
                // Labels the valuation basis; an unknown code throws even when assertions are
                // disabled.
                switch (valuation) {
                case "C":
                    end.append(" (precio de coste)");
                    break;
                case "M":
                    end.append(" (precio de coste medio)");
                    break;
                case "V":
                    end.append(" (precio de venta)");
                    break;
                default:
                    throw new AssertionError();
                }
            }
            report.setValue("TOTAL", (Object) end.append(':').toString());
            report.setValue("UNIDADES", finishedUnits);
            if (hasValuation) {
                report.setValue("IMPORTE", finishedAmount);
                report.newLine();
            } else if (studyTracked) {
                report.setValue("UNIESTUDIO", finishedStudyUnits);
                report.setValue("DIFERENCIAS", finishedDifferences);
                report.newLine();
            } else {
                report.newLine();
            }
        }

        if (rawUnits.signum() > 0 || rawStudyUnits.signum() > 0) {
            report.setValue("TOTAL", (Object) "Total materias primas:");
            report.setValue("UNIDADES", rawUnits);
            if (hasValuation) {
                report.setValue("IMPORTE", rawAmount);
                report.newLine();
            } else if (studyTracked) {
                report.setValue("UNIESTUDIO", rawStudyUnits);
                report.setValue("DIFERENCIAS", rawDifferences);
                report.newLine();
            } else {
                report.newLine();
            }
        }

        finishedDifferences = finishedStudyUnits = finishedUnits = rawDifferences = rawStudyUnits = rawUnits = null;
    }

    @Override
    public ReportPage getPage(int pageIndex) throws SQLException {

        // Starts each page from the template, so column positions are identical on all pages.
        ReportPage page = newPage();

        TableBuilder table = new TableBuilder(report);
        addRows(table);
        // Free lines after the filter text and headers; getPage compares against it to tell
        // whether anything was written.
        int tableTop = table.remainingLines();
        page.add(table);

        // Reset per page, so the current section title is repeated at the top of each new page.
        String previousSection = null;
        while (table.remainingLines() > 0 && (hasPendingNotes() || query.hasNext())) {

            // Observation lines take priority over the next query row, keeping them directly under
            // their document.
            if (hasPendingNotes()) {
                previousSection = "FABRICACION";
                writeNote(table);
                continue;
            }

            String column;
            // Rows with ANYO are document headers; the others are article lines of one of the two
            // sections.
            if (query.get("ANYO") != null) {

                if (!writeDocumentRow(table, previousSection)) {
                    break;
                }
                previousSection = "FABRICACION";

            } else {

                String section;
                if (query.get("FABRICENT") != null) {
                    section = "Artículos acabados";
                    column = "FABRICENT";
                } else {
                    assert query.get("FABRICSAL") != null;
                    section = "Materias primas";
                    column = "FABRICSAL";
                }
                // The title is written only when the section changes or at page start;
                // short-circuiting skips writeTitleRow otherwise.
                if (!ObjectUtil.equal(section, previousSection) && !writeTitleRow(table, tableTop, section)) {
                    break;
                }
                if (!writeLineRow(table, column)) {
                    break;
                }
                previousSection = section;

                // The run ends when the query is exhausted or the next row lacks this column,
                // which triggers the subtotal.
                if (!query.hasNext() || query.get(column) == null) {
                    writeTotals(table);
                }
            }
        }

        // If fewer than three lines remain, writeFinalTotals returns without clearing, so the next
        // call prints the totals on a page of their own and the call after that, writing nothing,
        // returns null.
        if (!query.hasNext()) {
            writeFinalTotals(table);
        }
        // Null signals that no more pages follow.
        return table.remainingLines() < tableTop ? page : null;
    }
}
