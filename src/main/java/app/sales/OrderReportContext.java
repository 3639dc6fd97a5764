package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.BitSet;

import bd4.jdbc.SQLQuery;
import lib.util.XMap;

/**
 * INFORME_COMPEDIDOS_FICHAS: prints purchase orders (PurchaseOrderReport) for the parameters ANYO,
 * SERIE, NUMERO and FORMATO. It holds what the pages share while they are built: the management
 * settings, whether VAT and surcharge apply and the VAT rates of the order, the header values, and
 * the pages where the blank page, the header and the first copy go. {@link #extraColumns} and
 * {@link #fillExtraColumns} let a subclass print more columns of the lines.
 */
public class OrderReportContext extends ReportTemplate {
    ManagementParams managementParams;
    boolean applySurcharge, applyVat;
    final BigDecimal[] vatRates = new BigDecimal[6];
    final DataRow headerValues = new DataRow("CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG");
    /** The columns of a printed line, total or discount row; each row is a copy (createRow). */
    final DataRow rowFactory = new DataRow("LINEA", "SUREFERENCIA", "ARTICULO", "ARTSERIE", "NOMBRE", "FSERVICIO", "CAJAS",
        "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE", "TIPOIVA", "TITULO");
    /** The layout of the first page of each copy and that of the rest, from the FORMATO row. */
    ReportSection firstSection, nextSection;
    final BitSet blankPageNumber = new BitSet(), headerPageNumber = new BitSet();
    int firstCopyPageNumber = Integer.MAX_VALUE;

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        return new PurchaseOrderReport(this, area, params);
    }

    /** The purchases' mail server (PARCOMPRAS), for the orders' mail; render has read the settings. */
    @Override
    public lib.util.SmtpMailer createMailer() {
        return managementParams.getPurchaseParams().getMailer();
    }

    /** More columns of the lines to read, each after a comma; none here. */
    protected String extraColumns() {
        return "";
    }

    /** Sets the line's values of the extra columns from the query's current row; none here. */
    protected void fillExtraColumns(DataRow line, SQLQuery query) {
    }
}
