/*
 * Turns one purchase invoice print-format row into the fixed pieces of the report's pages: page
 * size, margins, number formats, captions, and the canvases and layouts of the head and foot of
 * the lines. The constructor reads every setting from the query that the report definition holds.
 * It stacks the letterhead, the optional address block, the invoice info table, the lines table
 * and the foot texts into one content box. It then derives the whole foot band's geometry from the
 * lines table's area. Only the address layout depends on the `first` flag, and it stays null when
 * the flag is false.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * The layout of a purchase invoice print format (the F. columns of its FORCOMFAC row, read from the
 * report's INF_COMFACPRN query), for the first page of each copy (with the supplier's address) or for
 * the rest: the letterhead, the invoice info box and the lines table of every page (header), and at the
 * foot of the last page the tax table, the withholding boxes and the total (the blocks and areas
 * PurchaseOfferReport fills). The pages of the original (footer) and of the copies (lastFooter) have no
 * foot of their own: the carry of a page that goes on is the report's subtotal row.
 */
class InvoiceSection
{
  private final Dimension pageSize;
  private final Insets margins;
  /**
   * amountFormat and percentFormat are shared by the lines table, the tax table and the
   * withholding boxes, so all of them follow F.COMADECIMAL together.
   */
  final DecimalFormatter amountFormat, percentFormat, discountFormat;
  PageLayout addressLayout, headerLayout, detailLayout, taxLayout,
    withholdingBaseLayout, withholdingRateLayout, withholdingAmountLayout;
  /**
   * header carries the whole page frame, while footer and lastFooter are created here as empty
   * page-sized canvases.
   */
  final FormCanvas header, footer, lastFooter;
  final FormCanvas footerBlock, withholdingBlock, totalBlock;
  TableBuilder footerTable;
  /**
   * All three areas lie in the right-hand total column; with row height h above the foot's top y,
   * totalArea spans y+2h..y+5h, grossTotalArea y+h..y+3h and netTotalArea y+4h..y+6h.
   */
  Rectangle totalArea, grossTotalArea, netTotalArea;
  final String rectifdLabel, rectifmLabel, discountLabel, subtotalLabel, grossLabel,
    commercialDiscountLabel, specialDiscountLabel, earlyPaymentDiscountLabel, financeChargesLabel,
    shippingLabel, packagingLabel, footerText, copyMark;
  /**
   * noBoxes and noUnits are the negations of F.XCAJAS and F.XUNIDADES, and they drop the CAJAS and
   * UNIDADES columns.
   */
  final boolean noBoxes, noUnits, showPaymentNotes, showRectification, compactText;
  /** The back page left blank between copies in duplex printing, or null. */
  final ReportPage blankPage;

  /**
   * The report's query must already be positioned on the format row; only the width and height of
   * paper are used, and its x and y are ignored.
   */
  InvoiceSection(InvoiceReportDefinition report, Rectangle paper, boolean first)
  {
    SQLQuery row= report.getQuery();
    boolean comma= row.getBoolean("F.COMADECIMAL");
    amountFormat= new DecimalFormatter(10, 2, true);
    amountFormat.setDecimalComma(comma);
    percentFormat= new DecimalFormatter(5, -1, false);
    percentFormat.setDecimalComma(comma);
    discountFormat= new DecimalFormatter(5, -1, false);
    discountFormat.setDecimalComma(comma);
    pageSize= new Dimension(paper.width, paper.height);
    // Insets take top, left, bottom, right, so PAGMARSUP, PAGMARIZQ, PAGMARINF and PAGMARDER are
    // read in that order and converted with FontFactory.toPoints.
    margins= new Insets(FontFactory.toPoints((Number) row.get("F.PAGMARSUP")),
      FontFactory.toPoints((Number) row.get("F.PAGMARIZQ")),
      FontFactory.toPoints((Number) row.get("F.PAGMARINF")),
      FontFactory.toPoints((Number) row.get("F.PAGMARDER")));

    rectifdLabel= row.getString("F.RECTIFD");
    rectifmLabel= row.getString("F.RECTIFM");
    // Each optional label is null when its F.X flag is off; a null discountLabel also leaves the
    // DESCUENTO column out of the lines table.
    discountLabel= row.getBoolean("F.XDESCUENTO") ? row.getString("F.DESCUENTO") : null;
    subtotalLabel= row.getString("F.SUBTOTAL");
    grossLabel= row.getString("F.BRUTO");
    commercialDiscountLabel= row.getBoolean("F.XDTOCOM") ? row.getString("F.DTOCOM") : null;
    specialDiscountLabel= row.getBoolean("F.XDTOESP") ? row.getString("F.DTOESP") : null;
    earlyPaymentDiscountLabel= row.getBoolean("F.XDTOPPAG") ? row.getString("F.DTOPPAG") : null;
    financeChargesLabel= row.getString("F.GASTOSF");
    shippingLabel= row.getString("F.PORTES");
    packagingLabel= row.getString("F.EMBALAJES");
    footerText= row.getString("F.OBSERV");
    copyMark= row.getString("F.COPIA");
    noBoxes= !row.getBoolean("F.XCAJAS");
    noUnits= !row.getBoolean("F.XUNIDADES");
    showPaymentNotes= row.getBoolean("F.XFPOBSERV");
    showRectification= row.getBoolean("F.XRECTIF");
    compactText= row.getBoolean("F.AHORRAR");

    // The content box covers the printable area from origin 0,0; for example, a paper width of 595
    // with left and right margins of 30 gives a width of 535.
    LayoutBox content= new LayoutBox(new Rectangle(0, 0,
      paper.width - margins.left - margins.right, paper.height - margins.top - margins.bottom), true);
    LayoutBox top= new LayoutBox(false);
    String title= row.getBoolean("F.XTITULO") ? row.getString("F.TITULO") : null;
    // When L.IMAGEN is null the letterhead gets no image source.
    byte[] logo= row.getBytes("L.IMAGEN");
    top.add(new LetterheadBlock(row.getString("M.MEMBRETN"), row.getString("M.MEMBRETR"),
      logo == null ? null : new ByteSource(logo), title), -1);
    if (first) {
      addressLayout= new PageLayout(FontStyle.NORMAL);
      addressLayout.setTitled(false);
      addressLayout.addColumn("TEXTO", null, -1);
      top.addGap();
      top.add(addressLayout, -1);
    }
    content.add(top, 110);
    content.addGap();

    headerLayout= new PageLayout();
    headerLayout.setFramed(true);
    headerLayout.addColumn("FACTURA", row.getString("F.FACTURA"), "2004-WW.123456", Alignment.CENTER);
    headerLayout.addColumn("FECHA", row.getString("F.FECHA"), "00/00/0000", Alignment.CENTER);
    headerLayout.setDateFormat("FECHA", new DateFormatter(row.getString("F.FFECHA"), row.getString("F.LENGUAJE")));
    if (row.getBoolean("F.XDNICIF"))
      headerLayout.addColumn("DNICIF", row.getString("F.DNICIF"), "A-00000000-X", Alignment.CENTER);
    headerLayout.addColumn("PAGINA", row.getString("F.PAGINA"), "123  /  123", Alignment.CENTER);
    // Height is one point plus two rows, for the caption row and the value row of the framed
    // table.
    content.add(headerLayout, 1 + 2 * headerLayout.getRowHeight());
    content.addGap();

    detailLayout= new PageLayout(FontStyle.TABLE);
    detailLayout.setRuled(row.getBoolean("F.PAUTADO"));
    detailLayout.setFramed(true);
    // Goes through addLineColumn, so the column appears only when its F.X flag is set.
    addLineColumn(row, "ARTICULO", new TextFormat(15));
    if (row.getBoolean("F.XARTSERIE"))
      detailLayout.addColumn("ARTSERIE", FontStyle.CODE, row.getString("F.ARTSERIE"), new TextFormat(15));
    detailLayout.addColumn("NOMBRE", row.getString("F.CONCEPTO"), -1);
    if (!noBoxes)
      detailLayout.addColumn("CAJAS", row.getString("F.CAJAS"), new IntColumnFormat(6));
    if (!noUnits) {
      DecimalFormatter unitsFormat= new DecimalFormatter(8, -1, false);
      unitsFormat.setDecimalComma(comma);
      detailLayout.addColumn("UNIDADES", row.getString("F.UNIDADES"), unitsFormat);
    }
    addLineColumn(row, "MEDIDA", new TextFormat(report.context.getMeasureLength()));
    DecimalFormatter priceFormat= new DecimalFormatter(8, -1, true);
    priceFormat.setDecimalComma(comma);
    addLineColumn(row, "PRECIO", priceFormat);
    if (discountLabel != null)
      detailLayout.addColumn("DESCUENTO", discountLabel, "10+20+30", Alignment.RIGHT);
    detailLayout.addColumn("IMPORTE", row.getString("F.IMPORTE"), amountFormat);
    addLineColumn(row, "IVAPOR", percentFormat);
    content.add(detailLayout, -1);
    // Each non-null foot text adds one point of space plus a block 19 high; a null text adds
    // nothing.
    for (String foot : new String[] { row.getString("F.PIE1"), row.getString("F.PIE2") })
      if (foot != null) {
        content.addSpace(1);
        content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
      }
    // The arrange step must run before build and before getTableArea is read below, since the
    // lines table's area is only known after it.
    content.arrange();
    FontStyle observationsFont= FontParser.parse(row.getString("F.FONTOBSERV"));
    ReportJob.applyFormat(detailLayout, observationsFont);
    header= new FormCanvas(new Rectangle(pageSize));
    header.add(content.build());

    // The foot of the lines, 6 lines high: the notes, the tax table and the total boxes.
    Rectangle lines= detailLayout.getTableArea();
    // Example: a table width of 540 and a row height of 12 give totalWidth 90 and taxWidth 360,
    // leaving 90 for the notes, with the foot starting 72 above the table's bottom.
    int rowHeight= detailLayout.getRowHeight();
    int y= lines.y + lines.height - 6 * rowHeight;
    int totalWidth= lines.width / 6;
    int taxWidth= lines.width * 2 / 3;
    footer= new FormCanvas(new Rectangle(pageSize));

    // The notes column fills the width left of the tax table, over the foot's full six rows.
    PageLayout notes= new PageLayout(lines.x, y, lines.width - taxWidth - totalWidth, 6 * rowHeight, FontStyle.TABLE);
    notes.setTitled(false);
    notes.addColumn("NOMBRE", null, -1);
    ReportJob.applyFormat(notes, observationsFont);
    // footerTable is the table the notes rows are written into.
    footerTable= notes.createTable();

    int taxX= lines.x + lines.width - taxWidth - totalWidth;
    taxLayout= new PageLayout(taxX, y, taxWidth, 4 * rowHeight, FontStyle.TABLE);
    taxLayout.setFramed(true);
    taxLayout.addColumn("BASE", row.getString("F.BASE"), amountFormat);
    taxLayout.addColumn("IVAPOR", row.getString("F.IVAPOR"), percentFormat);
    taxLayout.addColumn("IVAIMP", row.getString("F.IVAIMP"), amountFormat);
    taxLayout.addColumn("RECPOR", row.getString("F.RECPOR"), percentFormat);
    taxLayout.addColumn("RECIMP", row.getString("F.RECIMP"), amountFormat);
    // Columns must be laid out before buildTable, since the table is built at once into
    // footerBlock.
    taxLayout.layoutColumns();
    footerBlock= new FormCanvas(new Rectangle(pageSize));
    footerBlock.add(taxLayout.buildTable());

    // Withholding base, rate and amount sit under the tax table, with the gross and net totals beside.
    int wy= y + 4 * rowHeight;
    // The last box takes taxWidth - 2*third so the remainder is not lost; for example, 362 splits
    // into 120, 120 and 122.
    int third= taxWidth / 3;
    // The three boxes start at row 4 of the foot, right under the four-row tax table, each 31
    // high, as fixed by amountLayout.
    withholdingBaseLayout= amountLayout(row, "RETBASE", taxX, wy, third, amountFormat);
    withholdingRateLayout= amountLayout(row, "RETPOR", taxX + third, wy, third, percentFormat);
    withholdingAmountLayout= amountLayout(row, "RETIMP", taxX + 2 * third, wy, taxWidth - 2 * third, amountFormat);
    int totalX= lines.x + lines.width - totalWidth;
    grossTotalArea= new Rectangle(totalX, y + rowHeight, totalWidth, 2 * rowHeight);
    netTotalArea= new Rectangle(totalX, y + 4 * rowHeight, totalWidth, 2 * rowHeight);
    withholdingBlock= new FormCanvas(new Rectangle(pageSize));
    // Gross label at row 0 and net label at row 3 of the total column; the values go in
    // grossTotalArea and netTotalArea just below each label.
    withholdingBlock.add(new TextBlock(new Rectangle(totalX, y, totalWidth, rowHeight), row.getString("F.TOTALBRUTO"), FontStyle.LABEL));
    withholdingBlock.add(new TextBlock(new Rectangle(totalX, y + 3 * rowHeight, totalWidth, rowHeight), row.getString("F.TOTALNETO"), FontStyle.LABEL));

    totalArea= new Rectangle(totalX, y + 2 * rowHeight, totalWidth, 3 * rowHeight);
    totalBlock= new FormCanvas(new Rectangle(pageSize));
    // totalBlock is the other use of the same total column: a label two rows high over totalArea.
    totalBlock.add(new TextBlock(new Rectangle(totalX, y, totalWidth, 2 * rowHeight), row.getString("F.TOTAL"), FontStyle.TOTAL));

    lastFooter= new FormCanvas(new Rectangle(pageSize));
    // blankPage is only created when F.DUPLEX is set; otherwise it stays null.
    blankPage= row.getBoolean("F.DUPLEX") ? new ReportPage(pageSize, margins) : null;
  }

  /**
   * The flag column is F.X plus the name and the caption is F. plus the name; for example,
   * "PRECIO" checks F.XPRECIO and shows F.PRECIO.
   */
  private void addLineColumn(SQLQuery row, String name, ColumnFormat format)
  {
    if (row.getBoolean("F.X" + name))
      detailLayout.addColumn(name, row.getString("F." + name), format);
  }

  /** A one-column box whose only row shows the header field named. */
  private static PageLayout amountLayout(SQLQuery row, String name, int x, int y, int width, ColumnFormat format)
  {
    // The box height is fixed at 31, not derived from the row height, and the columns are laid out
    // before the layout is returned.
    PageLayout layout= new PageLayout(x, y, width, 31, FontStyle.TABLE);
    layout.setFramed(true);
    layout.addColumn(name, row.getString("F." + name), format);
    layout.layoutColumns();
    return layout;
  }

  /** A page of the format, with its margins. */
  ReportPage newPage()
  {
    // Each call returns a fresh, empty page; none of the canvases above are added to it here.
    return new ReportPage(pageSize, margins);
  }
}
