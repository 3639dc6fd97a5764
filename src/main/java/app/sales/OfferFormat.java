package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The layout of a purchase offer print format (a FORCOMOFER row with its logos and letterhead),
 * for the first page of each set (with the supplier block) or for the rest. body is the sheet
 * frame: letterhead, page info box and lines table; earlyPart and latePart the mark of the
 * original and of the copies. footerSection holds the fields, the signature and the total box that
 * the last page of a set shows at the foot of the lines, footerSpace high.
 */
class OfferFormat
{
  private final Dimension pageSize;
  private final Insets margins;
  final FormCanvas body;
  final PageItem earlyPart, latePart;
  PageLayout headerSection, pageInfoFormat, bodyFormat;
  final FormCanvas footerSection;
  final PaddedBox totalCells= new PaddedBox();
  final FieldListSpec fieldListFactory= new FieldListSpec(FontStyle.TABLE);
  /** The back page left blank between sets in duplex printing, or null. */
  final ReportPage blankPage;
  final DecimalFormatter amountFormat, percentFormat;
  final boolean commaDecimal, separateLines;
  final String observationsLabel, referenceLabel, unitsTotalLabel, amountTotalLabel,
    dtoComLabel, dtoEspLabel, dtoPpagLabel, footnote, footerText;
  final Object languageCode;
  final int footerSpace;

  OfferFormat(PurchaseOfferReportFactory owner, Rectangle paper, ResultSet row, boolean first)
    throws SQLException
  {
    commaDecimal= row.getBoolean("COMADECIMAL");
    amountFormat= new DecimalFormatter(10, 2, true);
    amountFormat.setDecimalComma(commaDecimal);
    percentFormat= new DecimalFormatter(5, -1, false);
    percentFormat.setDecimalComma(commaDecimal);
    observationsLabel= row.getBoolean("XDESCUENTO") ? row.getString("DESCUENTO") : null;
    referenceLabel= row.getBoolean("XSUREFERENCIA") && !row.getBoolean("YSUREFERENCIA")
      ? row.getString("SUREFERENCIA") : null;
    unitsTotalLabel= row.getString("SUMAYSIGUE");
    amountTotalLabel= row.getString("TOTAL");
    dtoComLabel= row.getBoolean("XDTOCOM") ? row.getString("DTOCOM") : null;
    dtoEspLabel= row.getBoolean("XDTOESP") ? row.getString("DTOESP") : null;
    dtoPpagLabel= row.getBoolean("XDTOPPAG") ? row.getString("DTOPPAG") : null;
    languageCode= row.getObject("ARTIDIOMA");
    separateLines= row.getBoolean("AHORRAR");
    footnote= row.getString("OBSERV");
    footerText= row.getString("COPIA");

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
      headerSection= new PageLayout(FontStyle.NORMAL);
      headerSection.setTitled(false);
      headerSection.addColumn("TEXTO", null, -1);
      top.add(headerSection, -1);
    }
    content.add(top, 110);
    content.addGap();

    pageInfoFormat= new PageLayout();
    pageInfoFormat.setFramed(true);
    pageInfoFormat.addColumn("OFERTA", row.getString("OFERTA"), "2004.123456", Alignment.CENTER);
    pageInfoFormat.addColumn("FECHA", row.getString("FECHA"), "00/00/0000", Alignment.CENTER);
    pageInfoFormat.setDateFormat("FECHA", new DateFormatter(row.getString("FFECHA"), row.getString("LENGUAJE")));
    pageInfoFormat.addColumn("PAGINA", row.getString("PAGINA"), "123  /  123", Alignment.CENTER);
    content.add(pageInfoFormat, 1 + 2 * pageInfoFormat.getRowHeight());
    content.addGap();

    bodyFormat= new PageLayout(FontStyle.TABLE);
    bodyFormat.setRuled(row.getBoolean("PAUTADO"));
    bodyFormat.setFramed(true);
    addLineColumn(row, "LINEA", new IntColumnFormat(4));
    if (row.getBoolean("XSUREFERENCIA") && row.getBoolean("YSUREFERENCIA"))
      bodyFormat.addColumn("SUREFERENCIA", FontStyle.CODE, row.getString("SUREFERENCIA"), new TextFormat(15));
    addLineColumn(row, "ARTICULO", new TextFormat(15));
    bodyFormat.addColumn("NOMBRE", row.getString("CONCEPTO"), -1);
    addLineColumn(row, "CAJAS", new IntColumnFormat(6));
    addLineColumn(row, "UNIDADES", new DecimalFormatter(8, -1, false));
    if (row.getBoolean("XUNIDADES"))
      addLineColumn(row, "MEDIDA", new TextFormat(owner.context.getMeasureLength()));
    addLineColumn(row, "PRECIO", new DecimalFormatter(8, -1, true));
    if (row.getBoolean("XDESCUENTO"))
      bodyFormat.addColumn("DESCUENTO", row.getString("DESCUENTO"), "10+20+30", Alignment.RIGHT);
    addLineColumn(row, "IMPORTE", amountFormat);
    addLineColumn(row, "IVAPOR", new TextFormat(9));
    ReportJob.applyFormat(bodyFormat, FontParser.parse(row.getString("FONTOBSERV")));
    content.add(bodyFormat, -1);
    for (String foot : new String[] { row.getString("PIE1"), row.getString("PIE2") })
      if (foot != null) {
        content.addSpace(1);
        content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
      }
    content.arrange();
    body= new FormCanvas(new Rectangle(pageSize));
    body.add(content.build());

    // The fields, the signature and the total box, at the foot of the lines table.
    for (String name : new String[] { "CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO" })
      if (row.getBoolean("X" + name))
        fieldListFactory.addField(name, row.getString(name) + ":");
    LayoutBox foot= new LayoutBox(false);
    foot.add(fieldListFactory, -2);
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
    total.add(new TextBlock(row.getString("TOTOFERTA"), FontStyle.TOTAL), 15);
    totalCells.setBorderWidths(1, 1, 1, 1);
    totalCells.setPadding(2, 4, 2, 4);
    total.add(totalCells, 24);
    foot.add(total, -1);
    footerSpace= 6 * bodyFormat.getRowHeight();
    LayoutBox footArea= new LayoutBox(bodyFormat.getTableArea(), true);
    footArea.addSpace(-1);
    footArea.add(foot, footerSpace);
    footArea.arrange();
    footerSection= new FormCanvas(new Rectangle(pageSize));
    footerSection.add(foot.build());

    earlyPart= mark(null);
    latePart= mark(footerText);
    blankPage= row.getBoolean("DUPLEX") ? newPage() : null;
  }

  private void addLineColumn(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    if (row.getBoolean("X" + name))
      bodyFormat.addColumn(name, row.getString(name), format);
  }

  /** The image of a logo column, or null. */
  private static ByteSource image(ResultSet row, String column)
    throws SQLException
  {
    byte[] bytes= row.getBytes(column);
    return bytes == null ? null : new ByteSource(bytes);
  }

  /** The mark of the original (none) or of the copies (the COPIA text, at the foot). */
  private PageItem mark(String text)
  {
    FormCanvas mark= new FormCanvas(new Rectangle(pageSize));
    if (text != null)
      mark.add(new TextBlock(new Rectangle(0, pageSize.height - margins.top - margins.bottom - 12,
        pageSize.width - margins.left - margins.right, 12), text, FontStyle.FOOTER));
    return mark;
  }

  /** An empty page of the format, with its margins. */
  ReportPage newPage()
  {
    return new ReportPage(pageSize, margins);
  }
}
