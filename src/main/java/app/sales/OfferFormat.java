package app.sales;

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
class OfferFormat extends DocumentFormat
{
  final FormCanvas body;
  final PageItem earlyPart, latePart;
  PageLayout headerSection, pageInfoFormat, bodyFormat;
  final FormCanvas footerSection;
  final PaddedBox totalCells= new PaddedBox();
  final FieldListSpec fieldListFactory= new FieldListSpec(FontStyle.TABLE);
  /** The back page left blank between sets in duplex printing, or null. */
  final ReportPage blankPage;
  final boolean commaDecimal, separateLines;
  final String discountLabel, referenceLabel, unitsTotalLabel, amountTotalLabel,
    dtoComLabel, dtoEspLabel, dtoPpagLabel, footnote, footerText;
  final Object languageCode;
  final int footerSpace;

  OfferFormat(PurchaseOfferReportFactory owner, Rectangle paper, ResultSet row, boolean first)
    throws SQLException
  {
    super(paper, row);
    commaDecimal= row.getBoolean("COMADECIMAL");
    discountLabel= row.getBoolean("XDESCUENTO") ? row.getString("DESCUENTO") : null;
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

    headerSection= letterhead(row, first);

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
    body= frame(row, bodyFormat);

    // The fields, the signature and the total box, at the foot of the lines table.
    footerSpace= 6 * bodyFormat.getRowHeight();
    footerSection= foot(row, bodyFormat, fieldListFactory, new String[] { "CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO" },
      true, totalCells, "TOTOFERTA");

    earlyPart= mark(null);
    latePart= mark(footerText);
    blankPage= row.getBoolean("DUPLEX") ? newPage() : null;
  }

  private void addLineColumn(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    addLineColumn(bodyFormat, row, name, format);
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
