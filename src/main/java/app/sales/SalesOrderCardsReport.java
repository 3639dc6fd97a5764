package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.BitSet;

import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * INFORME_VENPEDIDOS_FICHAS: prints sales orders (OrderDocument) for the parameters of the order
 * and its format. It holds what the pages share while they are built: the management settings,
 * whether VAT and surcharge apply and the VAT rates, the order's extra values, the mailer of the
 * order's series, and the pages where each order, the blank page and the first copy start.
 */
public class SalesOrderCardsReport extends ReportTemplate {
    ManagementParams managementParams;
    boolean applyIva, applySurcharge;
    final BigDecimal[] ivaRates = new BigDecimal[6];
    final XMap extraFields = new XMap();
    final BitSet orderStartPage = new BitSet(), blankPageNumber = new BitSet();
    int firstCopyPage = Integer.MAX_VALUE;
    SmtpMailer mailer;
    /** The layout of the first page of each copy and that of the rest, from the FORMATO row. */
    OrderTemplate firstTemplate, nextTemplate;
    /** The columns of a printed line, total or discount row; each row is a copy (createRow). */
    final DataRow rowFactory = new DataRow("SUREFERENCIA", "ARTICULO", "ARTSERIE", "UBICACION", "NOMBRE", "CAJAS", "UNICAJA",
        "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE", "TIPOIVA", "TITULO");

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        return new OrderDocument(this, area, params);
    }

    @Override
    public SmtpMailer createMailer() {
        return mailer;
    }
}
