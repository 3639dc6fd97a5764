package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * INFORME_PRESUPUESTOS_FICHAS: prints quotes (QuoteRenderer) for the parameters of the quote and
 * its format. It holds what the pages share while they are built: the quote's data, the mailer of
 * its series and the page where the first copy starts.
 */
public class QuoteCardsReport extends ReportTemplate {
    final XMap documentData = new XMap();
    int firstBreakPage = Integer.MAX_VALUE;
    SmtpMailer mailer;

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        return new QuoteRenderer(this, area, params);
    }

    @Override
    public SmtpMailer createMailer() {
        return mailer;
    }
}
