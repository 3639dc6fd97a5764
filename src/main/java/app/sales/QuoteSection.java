/*
 * Builds, from one format row, the fixed artwork of a quote page and the places the filler writes
 * into. The constructor reads the row's flags and labels, then lays out the document info table
 * and the lines table in the content layout. It then builds the closing band inside the lines
 * table's area and splits its total box for the retention case. newPage puts the shared body
 * canvas on a fresh page. The closing band, both footers, the tables and the boxes stay in fields
 * for the code that fills the last page.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The layout of a quote print format (a FORPRESUP row with its logo, letterhead and background),
 * for the first page of each copy (first, with the client's address) or for the rest. The pages
 * are filled by QuoteRenderer: the document info table, the lines table and, on the last page,
 * the closing band with the tax table, the total boxes and the extra fields.
 */
class QuoteSection extends DocumentFormat
{
  private final FormCanvas body;
  /**
   * Framed on all four sides and padded. It is passed to the letterhead only for the first page,
   * so later pages get no address box.
   */
  final PaddedBox addressCell= new PaddedBox();
  final PageLayout infoTable, itemsTable, taxTable, retentionBaseTable, retentionRateTable,
    retentionAmountTable;
  final FieldListSpec extraFields= new FieldListSpec();
  final FormCanvas closingBand, plainFooter, retentionFooter;
  Rectangle totalBox, grossTotalBox, netTotalBox;
  /** The back page left blank between copies in duplex printing, or null. */
  final ReportPage blankPage;
  final boolean useContactAddress, showPaymentNotes, compactLines, discountFormat, showDueDates;
  final Object language;
  final String footerNote, barcodeLabel, discountLabel, carryForwardLabel, grossLabel,
    commercialDiscountLabel, specialDiscountLabel, earlyPaymentDiscountLabel, shippingLabel,
    packagingLabel, totalMobLabel, dueDateLabel, cutMarks;
  final DateFormatter dateFormat;

  QuoteSection(QuoteCardsReport report, Rectangle paper, ResultSet row, boolean first)
    throws SQLException
  {
    super(paper, row);
    useContactAddress= row.getBoolean("DIRFISCAL");
    showPaymentNotes= row.getBoolean("XFORMAPAGO");
    compactLines= row.getBoolean("AHORRAR");
    discountFormat= row.getBoolean("COMADECIMAL");
    showDueDates= row.getBoolean("XVENCIMIENTO");
    language= row.getObject("ARTIDIOMA");
    footerNote= row.getString("OBSERV");
    // Null unless XCBARRAS is set. The discount label follows XDESCUENTO the same way, and a null
    // discountLabel leaves the DESCUENTO column out.
    barcodeLabel= row.getBoolean("XCBARRAS") ? row.getString("CBARRAS") : null;
    discountLabel= row.getBoolean("XDESCUENTO") ? row.getString("DESCUENTO") : null;
    carryForwardLabel= row.getString("SUMAYSIGUE");
    grossLabel= row.getString("BRUTO");
    commercialDiscountLabel= row.getString("DTOCOM");
    specialDiscountLabel= row.getString("DTOESP");
    earlyPaymentDiscountLabel= row.getString("DTOPPAG");
    shippingLabel= row.getString("PORTES");
    packagingLabel= row.getString("EMBALAJES");
    totalMobLabel= row.getString("TOTALMOB");
    dueDateLabel= row.getString("VENCIMIENTO");
    cutMarks= row.getString("COPIA");
    // Due-date format. The FECHA column gets its own format from FFECHA, and both use the row's
    // LENGUAJE.
    dateFormat= new DateFormatter(row.getString("FFECHAVTO"), row.getString("LENGUAJE"));

    addressCell.setBorderWidths(1, 1, 1, 1);
    addressCell.setPadding(4, 7, 4, 7);
    letterhead(row, first ? addressCell : null);

    infoTable= new PageLayout();
    infoTable.setFramed(true);
    infoTable.addColumn("DOCUMENTO", row.getString("DOCUMENTO"), "2004-WW.123456", Alignment.CENTER);
    infoTable.addColumn("FECHA", row.getString("FECHA"), "00/00/0000", Alignment.CENTER);
    infoTable.setDateFormat("FECHA", new DateFormatter(row.getString("FFECHA"), row.getString("LENGUAJE")));
    // Reads XDNICIF and XTELEFONO. Each column is added only when its flag is set, and is headed
    // by the label of the same name.
    for (String name : new String[] { "DNICIF", "TELEFONO" })
      if (row.getBoolean("X" + name))
        infoTable.addColumn(name, FontStyle.CODE, row.getString(name), new TextFormat(15));
    infoTable.addColumn("PAGINA", row.getString("PAGINA"), "123  /  123", Alignment.CENTER);
    // Height is 1 + 2 * row height, so rows 10 high give 21.
    content.add(infoTable, 1 + 2 * infoTable.getRowHeight());
    content.addGap();

    itemsTable= new PageLayout(FontStyle.TABLE);
    itemsTable.setRuled(row.getBoolean("PAUTADO"));
    itemsTable.setFramed(true);
    column(row, "ARTICULO", new TextFormat(15));
    itemsTable.addColumn("NOMBRE", row.getString("CONCEPTO"), -1);
    column(row, "CAJAS", new IntColumnFormat(6));
    column(row, "UNICAJA", number(4, -1, false));
    column(row, "UNIDADES", number(8, -1, false));
    // The measure column needs both the units flag and the measure flag. Its width comes from the
    // context's measure length.
    if (row.getBoolean("XUNIDADES") && row.getBoolean("XMEDIDA"))
      itemsTable.addColumn("MEDIDA", FontStyle.CODE, row.getString("MEDIDA"), new TextFormat(report.context.getMeasureLength()));
    column(row, "PRECIO", number(8, -1, true));
    if (discountLabel != null)
      itemsTable.addColumn("DESCUENTO", discountLabel, "10+20+30", Alignment.RIGHT);
    column(row, "NETO", number(8, -1, true));
    column(row, "IMPORTE", amountFormat);
    column(row, "IVAPOR", percentFormat);
    content.add(itemsTable, -1);
    // Each footer text that is not null adds a gap of 1 and a 19-high block under the lines table.
    for (String foot : new String[] { row.getString("PIE1"), row.getString("PIE2") })
      if (foot != null) {
        content.addSpace(1);
        content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
      }
    // Arranged here, before the body canvas is built and before getTableArea is read below,
    // because the closing band is placed inside the lines table's area.
    content.arrange();
    ReportJob.applyFormat(itemsTable, FontParser.parse(row.getString("FONTOBSERV")));
    body= new FormCanvas(new Rectangle(pageSize));
    // An IF.IMAGEN background, when present, is added to the canvas ahead of the content.
    ByteSource background= image(row, "IF.IMAGEN");
    if (background != null)
      body.add(new ImageBox(new Rectangle(pageSize), background));
    body.add(content.build());

    // The closing band, 110 high at the foot of the lines table: the extra fields, the acceptance
    // signature and the totals (tax table and total box, or gross, retention and net).
    for (String name : new String[] { "FORMAPAGO", "REFERENCIA", "REPRESENTANTE" })
      if (row.getBoolean("X" + name))
        extraFields.addField(name, row.getString(name) + ":");
    LayoutBox foot= new LayoutBox(false);
    foot.add(extraFields, -2);
    foot.addGap();
    LayoutBox signature= new LayoutBox(true);
    // The signature label shows only with XFIRMA. The acceptance label is always added, after an
    // empty item.
    if (row.getBoolean("XFIRMA"))
      signature.add(new TextBlock(row.getString("FIRMA"), FontStyle.LABEL), 12);
    signature.add(new LayoutItem(), -1);
    signature.add(new TextBlock(row.getString("ACEPTADO"), FontStyle.LABEL), 12);
    foot.add(signature, -1);
    foot.addGap();
    LayoutBox totals= new LayoutBox(true);
    taxTable= new PageLayout(FontStyle.TABLE);
    taxTable.setFramed(true);
    taxTable.addColumn("BASE", row.getString("BASE"), amountFormat);
    taxTable.addColumn("IVAPOR", row.getString("IVAPOR"), percentFormat);
    taxTable.addColumn("IVAIMP", row.getString("IVAIMP"), amountFormat);
    taxTable.addColumn("RECPOR", row.getString("RECPOR"), percentFormat);
    taxTable.addColumn("RECIMP", row.getString("RECIMP"), amountFormat);
    totals.add(taxTable, -1);
    LayoutBox sums= new LayoutBox(false);
    LayoutItem total= new LayoutItem();
    sums.add(total, -1);
    totals.add(sums, 24);
    foot.add(totals, -3);
    LayoutBox footArea= new LayoutBox(itemsTable.getTableArea(), true);
    footArea.addSpace(-1);
    footArea.add(foot, 110);
    footArea.arrange();
    closingBand= new FormCanvas(new Rectangle(pageSize));
    closingBand.add(foot.build());
    // total has its bounds only after footArea.arrange, so the box is read here and not earlier.
    Rectangle box= total.getBounds();
    totalBox= box;
    plainFooter= new FormCanvas(new Rectangle(pageSize));
    // Without a retention, one TOTAL label sits in the 12 units just above the total box.
    plainFooter.add(new TextBlock(new Rectangle(box.x, box.y - 12, box.width, 12), row.getString("TOTAL"), FontStyle.TOTAL));
    // With a retention the total box is split: gross, the retention tables, and the net.
    int fifth= box.width / 5;
    grossTotalBox= new Rectangle(box.x, box.y, fifth, box.height);
    netTotalBox= new Rectangle(box.x + 4 * fifth, box.y, box.width - 4 * fifth, box.height);
    retentionBaseTable= retentionTable(box.x + fifth, box, "RETBASE", row.getString("RETBASE"), amountFormat);
    retentionRateTable= retentionTable(box.x + 2 * fifth, box, "RETPOR", row.getString("RETPOR"), percentFormat);
    retentionAmountTable= retentionTable(box.x + 3 * fifth, box, "RETIMP", row.getString("RETIMP"), amountFormat);
    retentionFooter= new FormCanvas(new Rectangle(pageSize));
    retentionFooter.add(new TextBlock(new Rectangle(box.x, box.y - 12, fifth, 12), row.getString("TOTAL"), FontStyle.LABEL));
    retentionFooter.add(new TextBlock(new Rectangle(netTotalBox.x, box.y - 12, netTotalBox.width, 12), row.getString("TOTPAG"), FontStyle.LABEL));
    // Only duplex formats keep a blank back page; the others leave it null.
    blankPage= row.getBoolean("DUPLEX") ? new ReportPage(pageSize, margins) : null;
  }

  private PageLayout retentionTable(int x, Rectangle box, String key, String header, ColumnFormat format)
  {
    // Each retention table is one fifth of the box wide. It starts 12 above the box and is 12
    // taller, so it also covers the strip above the box.
    PageLayout table= new PageLayout(x, box.y - 12, box.width / 5, box.height + 12, FontStyle.TABLE);
    table.addColumn(key, header, format);
    return table;
  }

  private void column(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    // Every lines column except NOMBRE, MEDIDA and DESCUENTO is added through here, together with
    // the format row.
    addLineColumn(itemsTable, row, name, format);
  }

  private DecimalFormatter number(int length, int decimals, boolean trailing)
  {
    DecimalFormatter format= new DecimalFormatter(length, decimals, trailing);
    // COMADECIMAL, held in discountFormat, switches these quantity and price formats to a decimal
    // comma.
    format.setDecimalComma(discountFormat);
    return format;
  }

  /** A page of the format with its frame (letterhead, tables and background). */
  ReportPage newPage()
  {
    // Every page shares the one body canvas built in the constructor; only the page object is new.
    ReportPage page= new ReportPage(pageSize, margins);
    page.add(body);
    return page;
  }
}
