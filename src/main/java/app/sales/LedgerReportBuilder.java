package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
 * The general ledger (libro mayor) job: AccountListingPanel takes its options, LedgerReportPage
 * prints it and LedgerRowSource exports it, both on the rows of INF_EXTRACTO_CUENTAS (a row with
 * the account's code and name and no date, then its movements).
 */
public class LedgerReportBuilder extends ReportJob {

    final AccountingParams settings;

    public LedgerReportBuilder(AppContext2 context, AccountingParams settings) {
        super(context, "Libro mayor");
        this.settings = settings;
        new AccountListingPanel(this);
    }

    /**
     * Calls INF_EXTRACTO_CUENTAS in the form AccountStatementSource gives it: nine fixed arguments,
     * then the eleven accounts chosen one by one (SELCUENTAS) or the range. Accounts without
     * movements are left out when EXCLSINMOV is set.
     */
    static SQLQuery buildQuery(LedgerReportBuilder owner, Connection conn, DataRow params) {
        boolean selectAccounts = params.getBoolean("SELCUENTAS");
        StringBuilder sql = new StringBuilder("CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?,?,?");
        int accounts = 0;
        for (int i = 0; i < 11; i++)
            if (!params.isNull("CUENTA" + i)) accounts++;
        sql.append(",?".repeat(selectAccounts ? accounts : 2)).append(")");
        SQLQuery query = new SQLQuery(conn, sql.toString());
        int k = 1;
        query.set(k++, params.getValue("FECHAINI"));
        query.set(k++, params.getValue("FECHAFIN"));
        query.set(k++, params.getValue("OBSERV"));
        query.set(k++, !params.getBoolean("EXCLSINMOV"));
        query.set(k++, params.getValue("IMPUTACIONES"));
        query.set(k++, params.getValue("DOCASIENTOS"));
        query.set(k++, null);
        query.set(k++, false);
        query.set(k++, selectAccounts);
        if (selectAccounts) {
            for (int i = 0; i < 11; i++)
                if (!params.isNull("CUENTA" + i)) query.set(k++, params.getValue("CUENTA" + i));
        } else {
            query.set(k++, params.getValue("CUENTAINI"));
            query.set(k++, params.getValue("CUENTAFIN"));
        }
        query.run();
        return query;
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection conn, DataRow params) {
        return new LedgerReportPage(this, area, conn, params);
    }

    @Override
    public ReportSection2 createDefaultPage(Rectangle area, Connection conn, DataRow params) {
        return new DefaultPage(area, getOwnerName(), getTitle());
    }

    @Override
    public RowReader createStreamWriter(OutputChannel out, Connection conn, DataRow params) throws IOException {
        return new LedgerRowSource(this, out, conn, params);
    }
}
