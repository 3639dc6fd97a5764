package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * The print of a quote from its window (INF_PRESUPUESTOSFICHAS, BudgetForm2.print): QuoteCardsReport
 * for the quote's key and format, with the copies and the valuation chosen in QuotePrintDialog.
 */
public class QuoteCardsJob extends ReportJob {

    private final QuotePrintDialog printDialog;

    public QuoteCardsJob(AppContext2 context, ManagementParams settings) {
        this(context, "Presupuestos", "FORPRESUP", "Valorar presupuesto");
    }

    /** The print of a document whose formats are in the table given, with the label of its valuation. */
    protected QuoteCardsJob(AppContext2 context, String title, String formats, String valued) {
        super(context, title);
        resetMargins();
        printDialog = new QuotePrintDialog(this, formats, valued);
    }

    /** The window hands on the quote's key and format: the dialog asks for the copies and the valuation. */
    @Override
    public void execute(DataRow options) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException,
            SQLException {
        if (options.indexOf("NUMCOPIAS") > 0) super.execute(options);
        else printDialog.applyRecord(options);
    }

    @Override
    public ReportTemplate createDocument() {
        return new QuoteCardsReport();
    }
}
