/*
 * Builds, from one FORVENALB query row, everything needed to print a delivery note page: the flags
 * and labels read from the F.* columns, number and date formatters, and a laid-out sheet. The
 * sheet holds the letterhead, the note header, the lines table and, on the last page, a footer
 * block anchored to the bottom of the table area. All layout is done in the constructor in a fixed
 * order. Flags must be read before formatters are made, and each box is arranged before its item
 * bounds are copied into the Rectangle and TextCell fields. PageEntry then stamps sheet, and
 * copyMark for copies, onto pages from newPage.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * The layout of a sales delivery note print format (the F.* columns of a FORVENALB row with its
 * logo L.IMAGEN and letterhead M.*), for the first page of a note (first, with the address block)
 * or for the rest. A sheet format prints the tables and frames; any other fills boxes of a
 * preprinted form. sheet is what the blank form page shows; newPage gives a page to fill.
 */
class PageFormat
{
  private final Dimension pageSize;
  private final Insets margins;
  final PageLayout layout;
  PageLayout recordTable, vatTable;
  TextCell textCells, totalCell;
  final FieldListSpec footerFields= new FieldListSpec(), totalsFields= new FieldListSpec();
  LayoutItem signatureArea;
  Rectangle albaranBox, dateBox, clientBox, pageBox, baseBox, vatBox, surchargeBox, totalBox;
  final FormCanvas sheet, footerBlock;
  final PageItem copyMark;
  final boolean sheetFormat, hasValues, pricesIncludeVat, useFpObservations, singleLine, reusePage,
    decimalComma, showPhone, showReference, showRoute, showAgency, showCarriage, showPackages,
    showWeight, showVolume;
  /** Running totals of GRUPO, CAJAS and UNIDADES. */
  final boolean totalGroups, totalBoxes, totalUnits;
  final String albaranLabel, dateLabel, clientLabel, pageLabel, phoneLabel, referenceLabel, routeLabel,
    agencyLabel, carriageLabel, packagesLabel, weightLabel, volumeLabel, fiscalNameLabel,
    discountNoteLabel, orderLabel, groupMode, groupTitle, totalRowLabel, commercialDiscountLabel,
    specialDiscountLabel, paymentDiscountLabel, shippingLabel, packagingLabel, baseLabel, vatLabel,
    surchargeLabel, grandTotalLabel, observations, footerText, mailText;
  final FontStyle observationsFont;
  final DecimalFormatter amountFormat, percentFormat, decimalFormat;
  final DateFormatter dateFormat;
  /** The height kept free under the lines of the last page for the footer block. */
  final int bodyHeight;

  PageFormat(PrintLineReport owner, Rectangle paper, SQLQuery q, boolean first)
  {
    // Any F.TIPO other than "P" counts as a sheet format, including a null value, because equals
    // is called on the literal.
    sheetFormat= !"P".equals(q.getString("F.TIPO"));
    hasValues= q.getBoolean("F.XIMPORTE");
    pricesIncludeVat= q.getBoolean("F.IVAINCL");
    useFpObservations= q.getBoolean("F.XFPOBSERV");
    singleLine= q.getBoolean("F.AHORRAR");
    reusePage= q.getBoolean("F.DUPLEX");
    decimalComma= q.getBoolean("F.COMADECIMAL");
    showPhone= q.getBoolean("F.XTELEFONO");
    showReference= q.getBoolean("F.XREFERENCIA");
    showRoute= q.getBoolean("F.XRUTA");
    showAgency= q.getBoolean("F.XAGENCIA");
    showCarriage= q.getBoolean("F.XTPORTES");
    showPackages= q.getBoolean("F.XBULTOS");
    showWeight= q.getBoolean("F.XPESO");
    showVolume= q.getBoolean("F.XVOLUMEN");
    // A running total needs both the column flag and its total flag; for example, XGRUPO true with
    // XTOTGRUPO false gives totalGroups false.
    totalGroups= q.getBoolean("F.XGRUPO") && q.getBoolean("F.XTOTGRUPO");
    totalBoxes= q.getBoolean("F.XCAJAS") && q.getBoolean("F.XTOTCAJAS");
    totalUnits= q.getBoolean("F.XUNIDADES") && q.getBoolean("F.XTOTUNIDADES");
    albaranLabel= q.getString("F.ALBARAN");
    dateLabel= q.getString("F.FECHA");
    clientLabel= q.getString("F.CLIENTE");
    pageLabel= q.getString("F.PAGINA");
    phoneLabel= q.getString("F.TELEFONO");
    referenceLabel= q.getString("F.REFERENCIA");
    routeLabel= q.getString("F.RUTA");
    agencyLabel= q.getString("F.AGENCIA");
    carriageLabel= q.getString("F.TPORTES");
    packagesLabel= q.getString("F.BULTOS");
    weightLabel= q.getString("F.PESO");
    volumeLabel= q.getString("F.VOLUMEN");
    // These two labels are null when their X flag is off; a null discountNoteLabel later keeps the
    // DESCUENTO column out of the lines table.
    fiscalNameLabel= q.getBoolean("F.XDIRFISCAL") ? q.getString("F.DIRFISCAL") : null;
    discountNoteLabel= q.getBoolean("F.XDESCUENTO") ? q.getString("F.DESCUENTO") : null;
    orderLabel= q.getString("F.PEDIDOS");
    String mode= q.getString("F.PEDIDOSPOS");
    // A null or blank F.PEDIDOSPOS becomes null, and any other value is trimmed, so " A " is
    // stored as "A".
    groupMode= mode == null || mode.trim().isEmpty() ? null : mode.trim();
    groupTitle= q.getString("F.SUMAYSIGUE");
    totalRowLabel= q.getString("F.SUMA");
    commercialDiscountLabel= q.getString("F.DTOCOM");
    specialDiscountLabel= q.getString("F.DTOESP");
    paymentDiscountLabel= q.getString("F.DTOPPAG");
    shippingLabel= q.getString("F.PORTES");
    packagingLabel= q.getString("F.EMBALAJES");
    baseLabel= q.getString("F.BASE");
    vatLabel= q.getString("F.IVAIMP");
    surchargeLabel= q.getString("F.RECIMP");
    grandTotalLabel= q.getString("F.TOTALB");
    observations= q.getString("F.OBSERV");
    footerText= q.getString("F.COPIA");
    mailText= q.getString("F.MAILTEXT");
    observationsFont= FontParser.parse(q.getString("F.FONTOBSERV"));
    // These calls must stay after decimalComma is assigned above, since number() reads that field;
    // moving them earlier would build every formatter with the field still false.
    amountFormat= number(10, 2, true);
    percentFormat= number(5, -1, false);
    decimalFormat= number(8, -1, false);
    dateFormat= new DateFormatter(q.getString("F.FFECHA"), q.getString("F.LENGUAJE"));

    pageSize= new Dimension(paper.width, paper.height);
    // The page margins come from the F.PAGMAR* columns converted with FontFactory.toPoints, in the
    // Insets order top, left, bottom, right.
    margins= new Insets(FontFactory.toPoints(q.getInt("F.PAGMARSUP")), FontFactory.toPoints(q.getInt("F.PAGMARIZQ")),
      FontFactory.toPoints(q.getInt("F.PAGMARINF")), FontFactory.toPoints(q.getInt("F.PAGMARDER")));
    // The printable area starts at 0,0 and is the paper less its margins; for example, a paper 595
    // wide with left and right margins of 20 gives a width of 555.
    Rectangle area= new Rectangle(0, 0, paper.width - margins.left - margins.right,
      paper.height - margins.top - margins.bottom);
    LayoutBox content= new LayoutBox(area, true);
    LayoutBox top= new LayoutBox(false);
    byte[] logo= q.getBytes("L.IMAGEN");
    top.add(new LetterheadBlock(q.getString("M.MEMBRETN"), q.getString("M.MEMBRETR"),
      logo == null ? null : new ByteSource(logo), q.getBoolean("F.XTITULO") ? q.getString("F.TITULO") : null), -1);
    // The address item only enters the layout on a first page, and only then is textCells built
    // from its bounds.
    LayoutItem address= new LayoutItem();
    if (first) {
      top.addGap();
      top.add(address, -1);
    }
    content.add(top, 110);
    content.addGap();

    // header stays null for sheet formats, so the four header box rectangles are only filled for
    // preprinted forms.
    LayoutItem[] header= null;
    if (sheetFormat) {
      recordTable= new PageLayout();
      recordTable.setFramed(true);
      recordTable.addColumn("ALBARAN", albaranLabel, "2004-WW.123456", Alignment.CENTER);
      recordTable.addColumn("FECHA", dateLabel, "00/00/0000", Alignment.CENTER);
      recordTable.setDateFormat("FECHA", dateFormat);
      // Each of PROVEEDOR, DNICIF and TELEFONO becomes a code column only when its F.X flag is
      // set, headed by the matching F column.
      for (String name : new String[] { "PROVEEDOR", "DNICIF", "TELEFONO" })
        if (q.getBoolean("F.X" + name))
          recordTable.addColumn(name, FontStyle.CODE, q.getString("F." + name), new TextFormat(15));
      recordTable.addColumn("PAGINA", pageLabel, "123  /  123", Alignment.CENTER);
      // The record table gets one unit more than two of its rows.
      content.add(recordTable, 1 + 2 * recordTable.getRowHeight());
    }
    else
      content.add(boxRow(header= new LayoutItem[4]), 24);
    content.addGap();

    layout= new PageLayout(FontStyle.TABLE);
    layout.setRuled(q.getBoolean("F.PAUTADO"));
    layout.setFramed(true);
    // column() adds a lines column only when its F.X flag is set; the columns added directly below
    // need a second flag as well.
    column(q, "ARTICULO", new TextFormat(15));
    layout.addColumn("NOMBRE", q.getString("F.CONCEPTO"), -1);
    if (q.getBoolean("F.XARTSERIE") && q.getBoolean("F.YARTSERIE"))
      layout.addColumn("ARTSERIE", FontStyle.CODE, q.getString("F.ARTSERIE"), new TextFormat(15));
    column(q, "UBICACION", new TextFormat(10));
    if (q.getBoolean("F.XSUREFERENCIA") && q.getBoolean("F.YSUREFERENCIA"))
      layout.addColumn("SUREFERENCIA", FontStyle.CODE, q.getString("F.SUREFERENCIA"), new TextFormat(15));
    column(q, "GRUPO", new IntColumnFormat(4));
    column(q, "CAJAS", new IntColumnFormat(6));
    column(q, "UNICAJA", number(4, -1, false));
    column(q, "UNIDADES", number(8, -1, false));
    // MEDIDA needs both the UNIDADES and MEDIDA flags, and its width comes from the owner's print
    // options.
    if (q.getBoolean("F.XUNIDADES") && q.getBoolean("F.XMEDIDA"))
      layout.addColumn("MEDIDA", FontStyle.CODE, q.getString("F.MEDIDA"),
        new TextFormat(owner.printOptions.getMeasureLength()));
    column(q, "PRECIO", number(8, -1, true));
    if (discountNoteLabel != null)
      layout.addColumn("DESCUENTO", discountNoteLabel, "10+20+30", Alignment.RIGHT);
    column(q, "NETO", number(8, -1, true));
    column(q, "IMPORTE", amountFormat);
    column(q, "IVAPOR", percentFormat);
    content.add(layout, -1);
    // The bounds of address and of the header boxes are only known after arrange, which is why
    // they are read after this call.
    content.arrange();
    ReportJob.applyFormat(layout, observationsFont);
    if (first)
      textCells= new TextCell(address.getBounds(), FontStyle.NORMAL);
    if (header != null) {
      albaranBox= header[0].getBounds();
      dateBox= header[1].getBounds();
      clientBox= header[2].getBounds();
      pageBox= header[3].getBounds();
    }
    sheet= new FormCanvas(new Rectangle(pageSize));
    sheet.add(content.build());

    // The foot of the last page: fields, signature and totals, at the bottom of the lines table.
    for (String name : new String[] { "REFERENCIA", "REPRESENTANTE", "RUTA", "AGENCIA", "TPORTES", "BULTOS", "PESO", "VOLUMEN" })
      if (q.getBoolean("F.X" + name))
        footerFields.addField(name, q.getString("F." + name) + ":");
    if (q.getBoolean("F.XFORMAPAGO"))
      totalsFields.addField("FORMAPAGO", q.getString("F.FORMAPAGO") + ":");
    LayoutBox foot= new LayoutBox(false);
    LayoutBox fields= new LayoutBox(true);
    fields.add(footerFields, -1);
    fields.add(totalsFields, -1);
    foot.add(fields, -2);
    foot.addGap();
    LayoutBox signature= new LayoutBox(true);
    signature.add(new TextBlock(q.getString("F.RECIBIDO"), FontStyle.LABEL), 12);
    signatureArea= new LayoutItem();
    signature.add(signatureArea, -1);
    foot.add(signature, -1);
    foot.addGap();
    LayoutBox totals= new LayoutBox(true);
    LayoutItem[] boxes= null;
    LayoutItem totalArea= new LayoutItem();
    if (sheetFormat) {
      vatTable= new PageLayout(FontStyle.TABLE);
      vatTable.setFramed(true);
      vatTable.addColumn("BASE", baseLabel, amountFormat);
      vatTable.addColumn("IVAPOR", q.getString("F.IVAPOR"), percentFormat);
      vatTable.addColumn("IVAIMP", vatLabel, amountFormat);
      vatTable.addColumn("RECPOR", q.getString("F.RECPOR"), percentFormat);
      vatTable.addColumn("RECIMP", surchargeLabel, amountFormat);
      totals.add(vatTable, -1);
      totals.add(new TextBlock(grandTotalLabel, FontStyle.TOTAL), 15);
      totals.add(totalArea, 20);
    }
    else
      totals.add(boxRow(boxes= new LayoutItem[4]), -1);
    foot.add(totals, -3);
    // The foot is given six rows of the lines table; for example, a row height of 12 gives 72.
    bodyHeight= 6 * layout.getRowHeight();
    // The foot is laid over the table area, with a stretching space above it, so it sits at the
    // bottom of the lines table.
    LayoutBox footArea= new LayoutBox(layout.getTableArea(), true);
    footArea.addSpace(-1);
    footArea.add(foot, bodyHeight);
    // arrange must run before totalArea and the boxes are read below.
    footArea.arrange();
    footerBlock= new FormCanvas(new Rectangle(pageSize));
    // Only sheet formats put the built foot into footerBlock and get totalCell. Other formats
    // leave footerBlock empty and expose the four total box rectangles instead.
    if (sheetFormat) {
      footerBlock.add(footArea.build());
      totalCell= new TextCell(totalArea.getBounds(), FontStyle.TOTAL, Alignment.RIGHT);
    }
    else {
      baseBox= boxes[0].getBounds();
      vatBox= boxes[1].getBounds();
      surchargeBox= boxes[2].getBounds();
      totalBox= boxes[3].getBounds();
    }
    // The copy mark is placed relative to the printable area, not the paper.
    copyMark= copyMark(area);
  }

  /** A row of four equal boxes, whose items are put in boxes. */
  private static LayoutBox boxRow(LayoutItem[] boxes)
  {
    LayoutBox row= new LayoutBox(false);
    // A gap goes between boxes but not before the first one, so four boxes give box, gap, box,
    // gap, box, gap, box.
    for (int n= 0; n < boxes.length; n++) {
      if (n > 0)
        row.addGap();
      row.add(boxes[n]= new LayoutItem(), -1);
    }
    return row;
  }

  private void column(SQLQuery q, String name, ColumnFormat format)
  {
    if (q.getBoolean("F.X" + name))
      layout.addColumn(name, q.getString("F." + name), format);
  }

  private DecimalFormatter number(int length, int decimals, boolean trailing)
  {
    // Every formatter follows the format's decimal comma flag.
    DecimalFormatter format= new DecimalFormatter(length, decimals, trailing);
    format.setDecimalComma(decimalComma);
    return format;
  }

  /** The COPIA text at the foot of the copies. */
  private PageItem copyMark(Rectangle area)
  {
    FormCanvas mark= new FormCanvas(new Rectangle(pageSize));
    // Without footer text the canvas stays empty, so it can still be added to copies; otherwise
    // the text is a 12-point-high strip whose top is at area.height - 12.
    if (footerText != null)
      mark.add(new TextBlock(new Rectangle(0, area.height - 12, area.width, 12), footerText, FontStyle.FOOTER));
    return mark;
  }

  /** An empty page of the format, with its margins. */
  ReportPage newPage()
  {
    // Pages carry the full paper size together with the margins.
    return new ReportPage(pageSize, margins);
  }
}
