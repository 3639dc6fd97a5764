/*
 * Lays out the ledger listing page by page from one query whose rows are either account headers
 * (FECHA null) or movement lines. The constructor reads the options, prepares the selection
 * summary, builds a template TableBuilder and opens the query. getPage copies the template and
 * consumes rows until the page fills. Some state outlives each page: the current account, its
 * debit, credit and balance, the grand totals, pending note lines and the query position. With it
 * a page can close an account with Total, carry it with Suma y sigue, and reopen it with Sumas
 * anteriores. getPage returns null once nothing more is written.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Page for general ledger (libro mayor) report.
 */
class LedgerReportPage extends ReportSection2 {
    private SQLQuery query;
    private TableBuilder table;
    private ArrayList columnKeys;
    private ArrayList visibleColumnKeys;
    private boolean showObservations;
    private boolean separatePages;
    /**
     * Code of the account being printed, null between accounts; a non-null value when a page
     * starts means the page continues that account.
     */
    private String currentAccount;
    private BigDecimal accountDebit = Amounts.ZERO;
    /**
     * Grand totals become null after the Total general line is printed, so that line appears once.
     */
    private BigDecimal grandDebit = Amounts.ZERO;
    private BigDecimal accountCredit = Amounts.ZERO;
    private BigDecimal grandCredit = Amounts.ZERO;
    private BigDecimal accountBalance = Amounts.ZERO;
    /**
     * Filled once from the parameters and emptied on the first page, so the selection lines print
     * only there.
     */
    private FilterList selectionSummary = new FilterList();
    /**
     * Split note lines of the last movement still to be printed; lines that do not fit stay here
     * for the next page.
     */
    private LinkedList observationLines = new LinkedList();
    final LedgerReportBuilder owner;
    
    LedgerReportPage (LedgerReportBuilder reportService, Rectangle bounds,
            Connection conn, DataRow params) {
        super (bounds);
        // owner must be set before configureColumns, which reads owner.settings for the contra
        // column format.
        owner = reportService;
        showObservations = params.getBoolean("OBSERV");
        separatePages = params.getBoolean("SPAGCUE");
        addSelectionSummary(params);
        configureColumns(params);
        query = LedgerReportBuilder.buildQuery(owner, conn, params);
    }

    /** Adds selection summary filter lines. */
    private void addSelectionSummary(DataRow params) {
        // With SELECCION off the summary stays empty, and addSelectionLines prints only the column
        // headers.
        if (!params.getBoolean("SELECCION"))
            return;

        FilterList filters = selectionSummary;
        filters.addCode("Cuenta inicio", params.getValue("CUENTAINI"),
                         params.getValue("CUENTAINI_NOM"));
        filters.addCode("Cuenta fin", params.getValue("CUENTAFIN"),
                         params.getValue("CUENTAFIN_NOM"));
        filters.addCode("Contrapartida", params.getValue("CONTRAP"),
                         params.getValue("CONTRAP_NOM"));
        filters.addCode("Imputación", params.getValue("IMPUTACION"),
                         params.getValue("IMPUTACION_NOM"));
        filters.addRange("Fecha", params.getValue("FECHAINI"),
                         params.getValue("FECHAFIN"));
        filters.addRange("Importe", params.getValue("IMPORTEINI"),
                         params.getValue("IMPORTEFIN"));
        filters.addCode("Concepto", params.getValue("CONCEP"),
                         params.getValue("CONCEP_NOM"));
        // Review mark and entry type are optional: a null value adds no line, otherwise the
        // Boolean picks the label.
        Object reviewMark = params.getValue("REPASO");
        if (reviewMark != null)
            filters.addText("Marca de repaso",
                ((Boolean) reviewMark).booleanValue() ? "Sí" : "No");
        Object entryType = params.getValue("ESDEBE");
        if (entryType != null)
            filters.addText("Tipo de apunte",
                ((Boolean) entryType).booleanValue() ? "debe" : "haber");
        if (params.getBoolean("EXCLSINMOV"))
            filters.addText("", "Excluir cuentas sin movimiento");
        filters.close();
    }

    private void addSelectionLines(TableBuilder table) {
        // selectionSummary is a field, so the first page drains it and later pages print headers
        // only.
        while (!selectionSummary.isEmpty()) {
            table.setValue("TEXTO", (Object) selectionSummary.nextLine());
            table.newLine();
        }        
        table.printHeaders(columnKeys);
    }

    private void configureColumns(DataRow params) {
        boolean withNumber = params.getBoolean("DOCASIENTOS");
        // When the Archivo column is added, rows and notes switch to narrower font styles.
        FontStyle docStyle = withNumber ? FontStyle.NARROW : FontStyle.NORMAL;
        FontStyle obsvStyle = withNumber ? FontStyle.SMALL_NARROW : FontStyle.SMALL;
        DecimalFormatter amountFormatter = new DecimalFormatter(12, 2);
        // The first layout line holds the movement columns. Later lines hold TEXTO for the summary
        // and CUENTA for account headers, and one last line holds TOTAL and OBSERV.
        table = new TableBuilder(getArea(), docStyle);
        table.addColumn("FECHA", "Fecha", new DateFormatter(false));
        table.addGap(4);
        table.addColumn("ASIENTO", "Asiento", new IntColumnFormat(6));
        table.addGap(4);
        if (withNumber) {
            table.addColumn("DOCNUMERO", "Archivo", new IntColumnFormat(6));
            table.addGap(4);         
        }
        table.addColumn("LINEA", "Ap.", new IntColumnFormat(4));
        table.addRule();
        table.addColumn("CONCEP", "Concepto", -7);
        table.addGap(4);
        table.addColumn("DOCUM", "Documento", -9);
        table.addGap(4);
        table.addColumn("DEBE", "Debe", amountFormatter);
        table.addGap(4);
        table.addColumn("HABER", "Haber", amountFormatter);
        table.addGap(4);
        table.addColumn("SALDO", "Saldo", amountFormatter);
        table.addRule();
        if (params.getBoolean("IMPUTACIONES")) {
            table.addColumn("IMPUTACION", FontStyle.SMALL, "Impu.", "1234");
            table.addGap(4);         
        }
        table.addColumn("REPASO", "R", "X");
        table.addGap(4);
        table.addColumn("CONTRAP", "Contrap.", new TextFormat(owner.settings.getMovementLevel()));
        table.addGap(4);
        table.addColumn("CONTRNOM", FontStyle.NARROW, "", -5);
        // Captured before the extra lines are added, so headers cover only the movement columns.
        columnKeys = table.getColumns();
        table.newLine();
        table.addColumn("TEXTO", FontStyle.PLAIN, -1);
        table.newLine();
        // The account header starts at the x position of the ASIENTO column.
        table.addGap(table.getColumnBounds("ASIENTO").x);
        table.addColumn("CUENTA", FontStyle.HEADING, -1);
        table.newLine();
        Rectangle totlBox = table.getColumnBounds("DOCUM");
        // TOTAL runs from x 0 to the right edge of DOCUM and is right-aligned, so its labels end
        // just before the Debe column.
        table.addColumn("TOTAL", FontStyle.EMPHASIS, 0, totlBox.x + totlBox.width, Alignment.RIGHT);
        Rectangle conceptBox = table.getColumnBounds("CONCEP");
        Rectangle saldoBox = table.getColumnBounds("HABER");
        // Notes span from the start of CONCEP to the end of HABER; with CONCEP at x 120 and HABER
        // ending at 420, the width is 300.
        table.addColumn("OBSERV", obsvStyle, conceptBox.x, saldoBox.width + saldoBox.x - conceptBox.x, Alignment.LEFT);

        // Columns copied directly from the query row
        visibleColumnKeys = new ArrayList(columnKeys);
        // writeRowData fills these three itself: SALDO from the account balance, and the contra
        // columns from CUENTA and NOMBRE.
        visibleColumnKeys.remove("SALDO");
        visibleColumnKeys.remove("CONTRAP");
        visibleColumnKeys.remove("CONTRNOM");
    }

    /** Accumulates amounts of current account. */
    private void accumulateAmounts() {
        BigDecimal debit = (BigDecimal) query.get("DEBE");
        BigDecimal credit = (BigDecimal) query.get("HABER");
        // Each movement must carry exactly one of DEBE or HABER, and both null throws
        // AssertionError. The balance is recomputed from the sums: debit 100 then credit 30 gives
        // 100, 30 and 70.
        if (debit != null) {
            assert credit == null;
            accountDebit = accountDebit.add(debit);
        }
        else {
            if (credit == null)
                throw new AssertionError();
            assert debit == null;
            accountCredit = accountCredit.add(credit);
        }
        accountBalance = accountDebit.subtract(accountCredit);
    }

    /** Writes subtotal line. */
    private void writeSubtotal (TableBuilder table, String desc) {
        // The label, e.g. "Total  <account>:", goes in TOTAL, and the amounts line up under Debe,
        // Haber and Saldo.
        table.setValue("TOTAL", (Object) (desc + "  " + currentAccount + ":"));
        table.setValue("DEBE", accountDebit);
        table.setValue("HABER", accountCredit);
        table.setValue("SALDO", accountBalance);
        table.newLine("DEBE", "SALDO");
    }
    
    /** Writes a carry line or the account total. */
    private void writeTotalOrCarry (TableBuilder table) {
        // If the next row is a movement, the account continues on the next page and its sums are
        // carried without a reset. Otherwise the account ends here: its sums go into the grand
        // totals and currentAccount is cleared, so the next page does not close it again.
        if (query.hasNext() && query.get("FECHA") != null)
            writeSubtotal(table, "Suma y sigue");
        else {
            grandDebit = grandDebit.add(accountDebit);
            grandCredit = grandCredit.add(accountCredit);
            writeSubtotal(table, "Total");
            currentAccount = null;
        }
    }

    /** Writes pending observation lines. */
    private void writeObservations(TableBuilder table) {
        // Trims blank lines from both ends but keeps blank lines inside the note, then prints
        // while more than one line remains; whatever does not fit stays queued for the next page.
        if (observationLines.isEmpty())
            return;

        // Remove surrouding empty lines
        while (!observationLines.isEmpty() && 
               ((String)observationLines.getFirst()).length() == 0)
            observationLines.removeFirst();
        while (!observationLines.isEmpty() && 
               ((String)observationLines.getLast()).length() == 0)
            observationLines.removeLast();
        if (observationLines.isEmpty())
            return;

        while (!observationLines.isEmpty() && table.remainingLines() > 1) {
            table.setValue("OBSERV", observationLines.removeFirst());
            table.newLine();
        }
    }

    /** Writes regular row data. */
    private void writeRowData(TableBuilder table) {
        // Query values go straight into the visible columns. SALDO takes the balance that
        // accumulateAmounts has already updated, so that call must come first.
        Iterator i = visibleColumnKeys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            table.setValue(key, query.get(key));
        }
        table.setValue("SALDO", accountBalance);
        table.setValue("CONTRAP", query.get("CUENTA"));
        table.setValue("CONTRNOM", query.get("NOMBRE"));
        table.newLine("FECHA", "CONTRNOM");
        // The note is only split here; writeObservations prints its lines at the start of the next
        // loop pass, before the next row.
        if (showObservations) {
            String note = query.getString("OBSERV");
            if (note != null)
                observationLines = table.splitLines("OBSERV", note);
        }
    }
    
    @Override
    public ReportPage getPage(int pageNo) {
        ReportPage page = newPage();
        // Each page works on a copy of the template, so the layout built in configureColumns is
        // reused unchanged.
        TableBuilder table = new TableBuilder(this.table);
        addSelectionLines(table);
        page.add(table);
        // completed records whether this page produced anything. partial is true when the page
        // starts inside an account or writes a movement, and it decides whether a closing Total or
        // Suma y sigue line is written.
        boolean completed = false;
        boolean partial = currentAccount != null;
        
        // Add account and move lines
        while (table.remainingLines() > 1 && 
                (query.hasNext() || !observationLines.isEmpty())) {
            // The loop keeps one line in reserve and runs while rows or queued note lines remain;
            // notes left from the previous movement print first.
            writeObservations(table);
            
            // If the page is full after the observation lines, next page
            if (table.remainingLines() < 2) {
                // A page filled by note lines alone still counts as output.
                completed = true;
                break;
            }

            // No more query rows
            if (!query.hasNext())
                break;
            
            // Next account header or next move line
            if (query.get("FECHA") == null) {
                // A header row while an account is open closes that account with its Total. With
                // SPAGCUE the page ends right after it, so each account starts on a fresh page.
                if (currentAccount != null) {
                    // Close the previous account,
                    // new page if separate pages
                    grandDebit = grandDebit.add(accountDebit);
                    grandCredit = grandCredit.add(accountCredit);
                    writeSubtotal(table, "Total");
                    currentAccount = null;
                    partial = false;
                    completed = true;
                    if (separatePages) 
                        break;
                }
                
                // If no space left for account header, next page
                if (table.remainingLines() < 4) {
                     // With fewer than four lines left, the blank line and the account header move
                     // to the next page.
                     break;
                }
                
                // Write account name line with a blank line before it                
                currentAccount = query.getString("CUENTA");
                // Sums restart at zero for each account.
                accountCredit = accountDebit = accountBalance = Amounts.ZERO;
                table.newLine();
                table.setValue("CUENTA", (Object) ("Cuenta:" + "   " + currentAccount + "   " + query.get("NOMBRE")));
                table.newLine();
                // Only the header row is consumed here; its movements follow in later passes.
                query.next();
            }
            else {
                // Carry the sums of the previous page
                if (!completed) {
                    // completed is still false only when the first row on the page is a movement,
                    // i.e. an account carried over from the previous page, so its earlier sums are
                    // repeated first.
                    table.newLine();
                    writeSubtotal(table, "Sumas anteriores");
                }
                // Write regular move line
                accumulateAmounts();
                writeRowData(table);
                partial = true;
                query.next();
            }
            completed = true;
        }
        // Closes the page's last open account with either a carry line or its final Total.
        if (partial)
            writeTotalOrCarry(table);
        
        // Grand total on the last page if there is space left
        if (!query.hasNext() && grandDebit != null &&
            table.remainingLines() > 1) {
            // Printed only once the query is exhausted and a line is free; otherwise the next call
            // prints it on a new page. Example: grand debit 500 and credit 350 give a Saldo of
            // 150.
            table.newLine();
            table.setValue("TOTAL", (Object) "Total general:");
            table.setValue("DEBE", grandDebit);
            table.setValue("HABER", grandCredit);
            table.setValue("SALDO", grandDebit.subtract(grandCredit));
            table.newLine("DEBE", "SALDO");
            // Nulling the grand totals prevents a repeat; the next call then writes nothing and
            // returns null.
            grandDebit = grandCredit = null;
            completed = true;
        }
        // A null result ends the paging.
        return completed ? page : null;
    }
}
