package app.sales;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The layout of a purchase order print format (a FORCOMPED row with its logos and letterhead), for
 * the first page of each copy (with the supplier block) or for the rest: the letterhead, the order
 * info box and the lines table that every page of the format has, and closingPart, the fields, the
 * signature and the total box that the last page of a copy shows at the foot of the lines,
 * footerLayout high.
 */
class ReportSection extends DocumentFormat
{
  private final FormCanvas frame;
  PageLayout addressTemplate, infoTemplate, linesTemplate;
  final FormCanvas closingPart;
  final PaddedBox totalTemplate= new PaddedBox();
  final FieldListSpec fieldsTemplate= new FieldListSpec(FontStyle.TABLE);
  /** The back page left blank between copies in duplex printing, or null. */
  final ReportPage blankPage;
  /** Whether numbers print with a decimal comma. */
  final boolean numberFormat;
  final boolean saveSpace, totalWithVat;
  final String addressTitle, seriesLabel, referenceLabel, discountLabel, carryLabel, totalLabel,
    commercialDiscountLabel, specialDiscountLabel, earlyPaymentDiscountLabel, footerText, copyLabel;
  final Object itemLanguage;
  final int footerLayout;

  ReportSection(OrderReportContext owner, Rectangle paper, ResultSet row, boolean first) throws SQLException
  {
    super(paper, row);
    numberFormat= row.getBoolean("COMADECIMAL");
    addressTitle= row.getString("DIRENVIO");
    seriesLabel= row.getBoolean("XARTSERIE") && !row.getBoolean("YARTSERIE") ? row.getString("ARTSERIE") : null;
    referenceLabel= row.getBoolean("XSUREFERENCIA") && !row.getBoolean("YSUREFERENCIA")
      ? row.getString("SUREFERENCIA") : null;
    discountLabel= row.getBoolean("XDESCUENTO") ? row.getString("DESCUENTO") : null;
    carryLabel= row.getString("SUMAYSIGUE");
    totalLabel= row.getString("TOTAL");
    commercialDiscountLabel= row.getBoolean("XDTOCOM") ? row.getString("DTOCOM") : null;
    specialDiscountLabel= row.getBoolean("XDTOESP") ? row.getString("DTOESP") : null;
    earlyPaymentDiscountLabel= row.getBoolean("XDTOPPAG") ? row.getString("DTOPPAG") : null;
    itemLanguage= row.getObject("ARTIDIOMA");
    saveSpace= row.getBoolean("AHORRAR");
    totalWithVat= row.getBoolean("IVAINCL");
    footerText= row.getString("OBSERV");
    copyLabel= row.getString("COPIA");

    addressTemplate= letterhead(row, first);

    infoTemplate= new PageLayout();
    infoTemplate.setFramed(true);
    infoTemplate.addColumn("PEDIDO", row.getString("PEDIDO"), "2004-WW.123456", Alignment.CENTER);
    addDateColumn(row, "FECHAP");
    if (row.getBoolean("XFECHAS"))
      addDateColumn(row, "FECHAS");
    if (row.getBoolean("XTELEFONO"))
      infoTemplate.addColumn("TELEFONO", row.getString("TELEFONO"), "000 000 000", Alignment.CENTER);
    if (row.getBoolean("XFAX"))
      infoTemplate.addColumn("FAX", row.getString("FAX"), "000 000 000", Alignment.CENTER);
    infoTemplate.addColumn("PAGINA", row.getString("PAGINA"), "123  /  123", Alignment.CENTER);
    content.add(infoTemplate, 1 + 2 * infoTemplate.getRowHeight());
    content.addGap();

    linesTemplate= new PageLayout(FontStyle.TABLE);
    linesTemplate.setRuled(row.getBoolean("PAUTADO"));
    linesTemplate.setFramed(true);
    addLineColumn(row, "LINEA", new IntColumnFormat(4));
    if (row.getBoolean("XSUREFERENCIA") && row.getBoolean("YSUREFERENCIA"))
      linesTemplate.addColumn("SUREFERENCIA", FontStyle.CODE, row.getString("SUREFERENCIA"), new TextFormat(15));
    addLineColumn(row, "ARTICULO", new TextFormat(15));
    if (row.getBoolean("XARTSERIE") && row.getBoolean("YARTSERIE"))
      linesTemplate.addColumn("ARTSERIE", FontStyle.CODE, row.getString("ARTSERIE"), new TextFormat(15));
    linesTemplate.addColumn("NOMBRE", row.getString("CONCEPTO"), -1);
    if (row.getBoolean("XFSERVICIO"))
      linesTemplate.addColumn("FSERVICIO", row.getString("FSERVICIO"),
        new DateFormatter(row.getString("FFECHAS"), row.getString("LENGUAJE")));
    addLineColumn(row, "CAJAS", new IntColumnFormat(6));
    addLineColumn(row, "UNIDADES", new DecimalFormatter(8, -1, false));
    if (row.getBoolean("XUNIDADES"))
      addLineColumn(row, "MEDIDA", new TextFormat(owner.managementParams.getMeasureLength()));
    addLineColumn(row, "PRECIO", new DecimalFormatter(8, -1, true));
    if (row.getBoolean("XDESCUENTO"))
      linesTemplate.addColumn("DESCUENTO", row.getString("DESCUENTO"), "10+20+30", Alignment.RIGHT);
    addLineColumn(row, "IMPORTE", amountFormat);
    addLineColumn(row, "IVAPOR", new TextFormat(9));
    frame= frame(row, linesTemplate);

    // The fields, the signature and the total box, at the foot of the lines table.
    footerLayout= 6 * linesTemplate.getRowHeight();
    closingPart= foot(row, linesTemplate, fieldsTemplate, new String[] { "CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO" }, true,
      totalTemplate, "TOTPEDIDO");

    blankPage= row.getBoolean("DUPLEX") ? new ReportPage(pageSize, margins) : null;
  }

  private void addDateColumn(ResultSet row, String name) throws SQLException
  {
    infoTemplate.addColumn(name, row.getString(name), "00/00/0000", Alignment.CENTER);
    infoTemplate.setDateFormat(name, new DateFormatter(row.getString("F" + name), row.getString("LENGUAJE")));
  }

  private void addLineColumn(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    addLineColumn(linesTemplate, row, name, format);
  }

  /** A page of the format, with its margins, the letterhead, the info box and the lines frame. */
  ReportPage newPage()
  {
    ReportPage page= new ReportPage(pageSize, margins);
    page.add(frame);
    return page;
  }
}
