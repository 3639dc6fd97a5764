package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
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
class ReportSection
{
  private final Dimension pageSize;
  private final Insets margins;
  private final FormCanvas frame;
  PageLayout addressTemplate, infoTemplate, linesTemplate;
  final FormCanvas closingPart;
  final PaddedBox totalTemplate= new PaddedBox();
  final FieldListSpec fieldsTemplate= new FieldListSpec(FontStyle.TABLE);
  /** The back page left blank between copies in duplex printing, or null. */
  final ReportPage blankPage;
  final DecimalFormatter amountFormat, percentFormat;
  /** Whether numbers print with a decimal comma. */
  final boolean numberFormat;
  final boolean saveSpace, totalWithVat;
  final String addressTitle, seriesLabel, referenceLabel, discountLabel, carryLabel, totalLabel,
    commercialDiscountLabel, specialDiscountLabel, earlyPaymentDiscountLabel, footerText, copyLabel;
  final Object itemLanguage;
  final int footerLayout;

  ReportSection(OrderReportContext owner, Rectangle paper, ResultSet row, boolean first) throws SQLException
  {
    numberFormat= row.getBoolean("COMADECIMAL");
    amountFormat= new DecimalFormatter(10, 2, true);
    amountFormat.setDecimalComma(numberFormat);
    percentFormat= new DecimalFormatter(5, -1, false);
    percentFormat.setDecimalComma(numberFormat);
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

    pageSize= new Dimension(paper.width, paper.height);
    margins= new Insets(FontFactory.toPoints((Number) row.getObject("PAGMARSUP")),
      FontFactory.toPoints((Number) row.getObject("PAGMARIZQ")),
      FontFactory.toPoints((Number) row.getObject("PAGMARINF")),
      FontFactory.toPoints((Number) row.getObject("PAGMARDER")));
    LayoutBox content= new LayoutBox(new Rectangle(0, 0,
      paper.width - margins.left - margins.right, paper.height - margins.top - margins.bottom), true);

    LayoutBox top= new LayoutBox(false);
    String title= row.getBoolean("XTITULO") ? row.getString("TITULO") : null;
    top.add(new LetterheadBlock(row.getString("M.MEMBRETN"), row.getString("M.MEMBRETR"),
      image(row, "L.IMAGEN"), title), -1);
    if (first) {
      top.addGap();
      addressTemplate= new PageLayout(FontStyle.NORMAL);
      addressTemplate.setTitled(false);
      addressTemplate.addColumn("TEXTO", null, -1);
      top.add(addressTemplate, -1);
    }
    content.add(top, 110);
    content.addGap();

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
    ReportJob.applyFormat(linesTemplate, FontParser.parse(row.getString("FONTOBSERV")));
    content.add(linesTemplate, -1);
    for (String foot : new String[] { row.getString("PIE1"), row.getString("PIE2") })
      if (foot != null) {
        content.addSpace(1);
        content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
      }
    content.arrange();
    frame= new FormCanvas(new Rectangle(pageSize));
    frame.add(content.build());

    // The fields, the signature and the total box, at the foot of the lines table.
    for (String name : new String[] { "CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO" })
      if (row.getBoolean("X" + name))
        fieldsTemplate.addField(name, row.getString(name) + ":");
    LayoutBox foot= new LayoutBox(false);
    foot.add(fieldsTemplate, -2);
    foot.addGap();
    LayoutBox signature= new LayoutBox(true);
    signature.add(new TextBlock(row.getString("FIRMA"), FontStyle.LABEL), 12);
    ByteSource signatureImage= image(row, "F.IMAGEN");
    signature.add(signatureImage == null ? new LayoutItem() : new ImageBox(signatureImage), -1);
    if (row.getBoolean("XCONFORME"))
      signature.add(new TextBlock(row.getString("CONFORME"), FontStyle.LABEL), 12);
    foot.add(signature, -1);
    foot.addGap();
    LayoutBox total= new LayoutBox(true);
    total.add(new TextBlock(row.getString("TOTPEDIDO"), FontStyle.TOTAL), 15);
    totalTemplate.setBorderWidths(1, 1, 1, 1);
    totalTemplate.setPadding(2, 4, 2, 4);
    total.add(totalTemplate, 24);
    foot.add(total, -1);
    footerLayout= 6 * linesTemplate.getRowHeight();
    LayoutBox footArea= new LayoutBox(linesTemplate.getTableArea(), true);
    footArea.addSpace(-1);
    footArea.add(foot, footerLayout);
    footArea.arrange();
    closingPart= new FormCanvas(new Rectangle(pageSize));
    closingPart.add(foot.build());

    blankPage= row.getBoolean("DUPLEX") ? new ReportPage(pageSize, margins) : null;
  }

  private void addDateColumn(ResultSet row, String name) throws SQLException
  {
    infoTemplate.addColumn(name, row.getString(name), "00/00/0000", Alignment.CENTER);
    infoTemplate.setDateFormat(name, new DateFormatter(row.getString("F" + name), row.getString("LENGUAJE")));
  }

  private void addLineColumn(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    if (row.getBoolean("X" + name))
      linesTemplate.addColumn(name, row.getString(name), format);
  }

  /** The image of a logo column, or null. */
  private static ByteSource image(ResultSet row, String column) throws SQLException
  {
    byte[] bytes= row.getBytes(column);
    return bytes == null ? null : new ByteSource(bytes);
  }

  /** A page of the format, with its margins, the letterhead, the info box and the lines frame. */
  ReportPage newPage()
  {
    ReportPage page= new ReportPage(pageSize, margins);
    page.add(frame);
    return page;
  }
}
