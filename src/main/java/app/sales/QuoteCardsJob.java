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
        super(context, "Presupuestos");
        resetMargins();
        printDialog = new QuotePrintDialog(this);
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
