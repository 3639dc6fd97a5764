package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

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
    ManagementParams context;
    /** The company's VAT types by number (1 to 5), for the rates the quote's series leaves empty. */
    final List<TaxRate> ivaRates = new ArrayList<>();
    QuoteSection originalSection, copySection;
    final DataRow rowFactory = new DataRow("ARTICULO", "NOMBRE", "CAJAS", "UNICAJA", "UNIDADES", "MEDIDA", "PRECIO",
        "DESCUENTO", "NETO", "IMPORTE", "IVAPOR", "TITULO", "FECHA");
    /** The first page of each copy, and the blank back pages left out of the numbering. */
    final BitSet pageMarks = new BitSet(), skipMarks = new BitSet();

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        if (context == null) {
            context = new ManagementParams(getConnection());
            ivaRates.add(null);
            for (int i = 1; i <= 5; i++)
                ivaRates.add(context.getGeneralParams().getIvaParams().getIvaType(i));
        }
        return new QuoteRenderer(this, area, params);
    }

    @Override
    public SmtpMailer createMailer() {
        return mailer;
    }
}
