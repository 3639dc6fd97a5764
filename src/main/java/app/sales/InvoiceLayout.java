/*
 * Builds the fixed geometry of one invoice page from a single query row. The constructor first
 * reads labels, flags and number formats. It then assembles the letterhead, header table, line
 * table, footer notes and optional tax block into pageLayout, and places the payment block and the
 * tax totals into bottomLayout along the foot of the line table. Each LayoutBox is arranged before
 * any bounds are read from it, so areas such as the totals rectangle and the side block exist only
 * after their arrange calls. Images are shared through the owning report's styleMap, and page
 * builders later read createPage, headerFields and the colour flags.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

public class InvoiceLayout 
{
  /**
   * Set in createContentBox and passed to every ReportPage made by createPage.
   */
  private Dimension pageSize;
  private Insets margins;
  FontStyle observationFont;
  String verifactuLabel, invoiceNumber, mailText, discount, dueDate, carryForward,
    rectifiedDate, rectifiedReason, insuranceDueDate, sum, commercialDiscount,
    specialDiscount, paymentDiscount, financialCharges,
    carriage, packaging, observations, copies;
  boolean rectified, hasDeliveryNote, hasDeliveryNoteRef, duplex, originalColor,
    copyColor, groupTotal, saveMode, boxTotal, unitsTotal, jobRef,
    hasPaymentMethod, decimalComma, jobFinished;
  DateFormatter dateValue,
    deliveryNoteDate;
  DecimalFormatter percentFormat, amountFormat, baseFormat;
  /**
   * Stays null when the row has no background image; that choice also decides whether the margins
   * go into the content origin or into the ReportPage.
   */
  private ImageBox background;
  PaddedBox headerBox;
  PageLayout headerTable, lineTable, totalsTable, retentionBaseTable,
  	retentionPercentTable, retentionAmountTable;
  FieldListSpec paymentInfo;
  FormCanvas pageLayout, bottomLayout, sumPanel, taxPanel;
  CellRow headerFields;
  private Rectangle logoArea;
  private Dimension logoSize;
  Rectangle invoiceNumberArea, dateArea, totalArea, dueDateArea,
    sumArea, leftTaxArea, rightTaxArea, qrCode;
  PaddedBox contactBox;
  FieldListSpec contactInfo;
  /**
   * Supplies the styleMap image cache, the context used for measure and quantity formats, and
   * rowHeight.
   */
  final InvoiceReport3 owner;

  protected InvoiceLayout(InvoiceReport3 report, Rectangle pageArea,
    SQLQuery query, boolean isOfficial, boolean standardLogo)
  {
    owner= report;
    // loadFields must run first: initHeaderTable reads invoiceNumber and dateValue, and
    // initLineTable reads discount, amountFormat and percentFormat.
    loadFields(query);
    // Must precede createContentBox, because the content origin depends on whether a background
    // was loaded.
    loadBackground(pageArea, query);
    initHeaderTable(query);
    initLineTable(query);
    initPaymentInfo(query);
    LayoutBox contentBox= createContentBox(pageArea, query);

    LayoutItem logoBox= null;
    // The official header is a 110-point row; the 85-point logo slot exists only for proformas or
    // when standardLogo is set, and its bounds later become qrCode.
    if (isOfficial)
    {
      initHeaderBox();
      LayoutBox header= new LayoutBox(false);
      if (report.isProforma() || standardLogo)
      {
        logoBox= new LayoutItem();
        header.add(logoBox, 85);
        header.addGap();
      }
      header.add(createLetterhead(query, false), -1);
      header.addGap();
      header.add(headerBox, -1);
      contentBox.add(header, 110);
      contentBox.addGap();
    }

    LayoutItem contactArea= new LayoutItem();
    LayoutBox sideArea= new LayoutBox(false);
    sideArea.add(paymentInfo, -7);
    sideArea.add(contactArea, -8);

    // The header table gets room for exactly two rows plus one point.
    contentBox.add(headerTable, 1 + 2* headerTable.getRowHeight());
    contentBox.addGap();
    contentBox.add(lineTable, -1);
    addFooterNotes(contentBox, query);

    LayoutItem taxArea= null;
    // The optional tax block takes its gap and height from the row, converted to points by
    // FontFactory.toPoints.
    if (query.getBoolean("F.RESGUARDO"))
    {
      taxArea= new LayoutItem();
      contentBox.addSpace(FontFactory.toPoints(query.getInt("F.RESMARGEN")));
      contentBox.add(taxArea, FontFactory.toPoints(query.getInt("F.RESALTURA")));
    }
    // Arranging fixes every child's bounds; lineTable, contactArea and taxArea are read after
    // this, so nothing below may move above it.
    contentBox.arrange();
    ReportJob.applyFormat(lineTable, observationFont);
    // Without a background, the content box itself becomes the page canvas; with one, the image is
    // added first so the content is drawn over it.
    if (background == null)
      pageLayout= (FormCanvas)contentBox.build();
    else
    {
      pageLayout= new FormCanvas(pageArea);
      pageLayout.add(background);
      pageLayout.add(contentBox.build());
    }

    // The space is added first, so sideArea, report.rowHeight tall, follows it inside the line
    // table's area.
    LayoutBox bottomBox=
      new LayoutBox(lineTable.getTableArea(), true);
    bottomBox.addSpace(-1);
    bottomBox.add(sideArea, report.rowHeight);
    bottomBox.arrange();
    bottomLayout= new FormCanvas(pageLayout.getBounds());
    bottomLayout.add(sideArea.build());
    // Needs the contactArea bounds fixed by bottomBox.arrange and adds its tables to bottomLayout,
    // so it must come after both.
    initTotals(query, contactArea.getBounds());

    // Receives null when F.RESGUARDO was off, in which case no side block is built.
    initSideBlock(query, taxArea);
    if (logoBox != null)
      qrCode= logoBox.getBounds();
  }

  private void loadFields(SQLQuery query)
  {
    verifactuLabel= query.getString("F.VRFTQR");
    invoiceNumber= query.getString("F.FACTURA");
    mailText= query.getString("F.MAILTEXT");
    // discount stays null unless F.XDESCUENTO is set, and initLineTable then leaves out the
    // DESCUENTO column.
    if (query.getBoolean("F.XDESCUENTO"))
      discount= query.getString("F.DESCUENTO");
    dueDate= query.getString("F.VENCIMIENTO");
    carryForward= query.getString("F.SUMAYSIGUE");

    hasDeliveryNote= query.getBoolean("F.XALBARAN");
    hasDeliveryNoteRef= query.getBoolean("F.XALBARANREF");
    jobRef= query.getBoolean("F.XTRABAJOREF");
    hasPaymentMethod= query.getBoolean("F.XFORMAPAGO");
    rectified= query.getBoolean("F.XRECTIF");
    rectifiedDate= query.getString("F.RECTIFD");
    rectifiedReason= query.getString("F.RECTIFM");
    if (query.getBoolean("F.XVENSEGURO"))
      insuranceDueDate= query.getString("F.VENSEGURO");
    sum= query.getString("F.SUMA");
    commercialDiscount= query.getString("F.DTOCOM");
    specialDiscount= query.getString("F.DTOESP");
    paymentDiscount= query.getString("F.DTOPPAG");
    financialCharges= query.getString("F.GASTOSF");
    carriage= query.getString("F.PORTES");
    packaging= query.getString("F.EMBALAJES");
    dateValue= createDateValue(query, "FFECHA");
    deliveryNoteDate= createDateValue(query, "FFECHALB");
    jobFinished= query.getBoolean("F.TRABAJOFFIN");
    saveMode= query.getBoolean("F.AHORRAR");
    decimalComma= query.getBoolean("F.COMADECIMAL");
    // Percent values use length 2 and decimals -1 without trailing decimals; amounts use length 8
    // and bases length 9, both with 2 trailing decimals.
    percentFormat= createNumberFormat(query, 2, -1, false);
    amountFormat= createNumberFormat(query, 8, 2, true);
    baseFormat= createNumberFormat(query, 9, 2, true);

    observationFont= 
      FontParser.parse(query.getString("F.FONTOBSERV"));
    observations= query.getString("F.OBSERV");
    copies= query.getString("F.COPIA");
    duplex= query.getBoolean("F.DUPLEX");
    originalColor= query.getBoolean("F.COLORORG");
    copyColor= query.getBoolean("F.COLORCOP");
  }

  private void loadBackground(Rectangle pageArea, SQLQuery query)
  {
    ByteSource bgImage=
      loadImage(query, "F.IMAGENFONDO", "IF.IMAGEN");
    if (bgImage != null)
      background= new ImageBox(pageArea, bgImage);
  }

  /**
   * Example: a 595x842 page with margins of 20 top, 30 left, 20 bottom and 30 right gives a
   * 535x802 content area. Its origin stays at 0,0 without a background, because createPage then
   * hands the margins to the ReportPage. With a background the origin moves to 30,20 inside the
   * full-page canvas.
   */
  private LayoutBox createContentBox(Rectangle pageArea, SQLQuery query)
  {
    pageSize= new Dimension(pageArea.width, pageArea.height);
    margins= new Insets(FontFactory.toPoints(query.getInt("F.PAGMARSUP")),
      FontFactory.toPoints(query.getInt("F.PAGMARIZQ")),
      FontFactory.toPoints(query.getInt("F.PAGMARINF")),
      FontFactory.toPoints(query.getInt("F.PAGMARDER")));

    Rectangle contentArea= new Rectangle(pageSize);
    if (background != null)
    {
      contentArea.x= margins.left;
      contentArea.y= margins.top;
    }
    contentArea.width -= margins.left + margins.right;
    contentArea.height-= margins.top + margins.bottom;
    return new LayoutBox(contentArea, true);
  }

  /**
   * With forReport, the logo comes from F.RESLOGOTIPO and the RL alias, and the texts from
   * RM.MEMBRETN and RM.MEMBRETR. A title is read only in the normal case and only when F.XTITULO
   * is set.
   */
  private LayoutItem createLetterhead(SQLQuery query, boolean forReport)
  {
    String logoField= forReport? "RESLOGOTIPO": "LOGOTIPO";
    String alias= forReport? "R": "";
    ByteSource logoImage=
      loadImage(query, "F."+ logoField, alias+ "L."+ "IMAGEN");
    String title= null;
    if (!forReport)
    {
      if (query.getBoolean("F.XTITULO"))
      {
        title= query.getString("F.TITULO");
      }
    }
    String headerText=
      query.getString(alias+ "M."+ "MEMBRETN");
    String footerText=
      query.getString(alias+ "M."+ "MEMBRETR");
    return new LetterheadBlock(headerText, footerText, logoImage, title);
  }

  /**
   * Returns null when the id column is null. Otherwise the first ByteSource built for an id is
   * kept in owner.styleMap and reused for that id in every later layout, so the bytes column is
   * read only on a cache miss.
   */
  private ByteSource loadImage(SQLQuery query, String indexName,
    String bytesName)
  {
    Integer imageId= query.getInteger(indexName);
    if (imageId == null)
      return null;
    // images are cached by id in the report
    ByteSource image= (ByteSource)owner.styleMap.get(imageId);
    if (image == null)
    {
      image= new ByteSource((byte[])query.get(bytesName));
      owner.styleMap.put(imageId, image);
    }
    return image;
  }

  private void initHeaderBox()
  {
    // Draws a 2-point border on all sides with 4 points of vertical and 7 points of horizontal
    // padding.
    headerBox= new PaddedBox();
    headerBox.setBorderWidths(2, 2, 2, 2);
    headerBox.setPadding(4, 7, 4, 7);
    headerBox.setMargins(10, 10);
    headerBox.setBorderStyle(FontFactory.boxStyle());
  }

  private void initHeaderTable(SQLQuery query)
  {
    headerTable= new PageLayout();
    // The sample strings passed here size the column, so widths come from "2004-WW.123456" and
    // "123  /  123" rather than from real data.
    headerTable.addColumn("FACTURA", invoiceNumber, "2004-WW.123456",
      Alignment.CENTER, VerticalAlignment.CENTER);
    // The width argument is the negated length of the F.FFECHA date pattern.
    headerTable.addColumn("FECHA", query.getString("F.FECHA"),
      -query.getString("F.FFECHA").length(),
      Alignment.CENTER, VerticalAlignment.CENTER);
    headerTable.setDateFormat("FECHA", dateValue);

    if (query.getBoolean("F.XFECHAOPE"))
    {
      headerTable.addColumn("FECHAOPE", query.getString("F.FECHAOPE"),
        -query.getString("F.FFECHAOPE").length(),
        Alignment.CENTER, VerticalAlignment.CENTER);
      headerTable.setDateFormat("FECHAOPE", createDateValue(query, "FFECHAOPE"));
    }
    if (query.getBoolean("F.XPROVEEDOR"))
    {
      headerTable.addColumn("PROVEEDOR", FontStyle.CODE,
        query.getString("F.PROVEEDOR"),
        new TextFormat(15), Alignment.CENTER, VerticalAlignment.CENTER);
    }
    if (query.getBoolean("F.XDNICIF"))
    {
      headerTable.addColumn("DNICIF", FontStyle.CODE, query.getString("F.DNICIF"),
        new TextFormat(20), Alignment.CENTER, VerticalAlignment.CENTER);
    }
    headerTable.addColumn("PAGINA", FontStyle.TABLE, query.getString("F.PAGINA"),
      "123  /  123", Alignment.CENTER, VerticalAlignment.CENTER);
  }

  /**
   * Columns print in the order they are added, so the hooks addExtraRows and addExtraColumns fall
   * just before PRECIO and IMPORTE. NOMBRE and IMPORTE are always present.
   */
  private void initLineTable(SQLQuery query)
  {
    lineTable= new PageLayout(FontStyle.TABLE);
    lineTable.setRuled(query.getBoolean("F.PAUTADO"));
    lineTable.setFramed(true);

    if (query.getBoolean("F.XARTICULO"))
      lineTable.addColumn("ARTICULO", FontStyle.CODE, query.getString("F.ARTICULO"),
        new TextFormat(15));
    lineTable.addColumn("NOMBRE", query.getString("F.CONCEPTO"), -1);
    // Serial and reference columns need both their X and Y flags.
    if (query.getBoolean("F.XARTSERIE") && query.getBoolean("F.YARTSERIE"))
      lineTable.addColumn("ARTSERIE", FontStyle.CODE, query.getString("F.ARTSERIE"),
        new TextFormat(15));
    if (query.getBoolean("F.XSUREFERENCIA") &&
      query.getBoolean("F.YSUREFERENCIA"))
    {
      lineTable.addColumn("SUREFERENCIA", FontStyle.CODE,
        query.getString("F.SUREFERENCIA"), new TextFormat(15));
    }
    if (query.getBoolean("F.XGRUPO"))
    {
      addOptionalLineField(query, "GRUPO", new IntColumnFormat(4));
      // groupTotal, boxTotal and unitsTotal stay false unless their column is shown.
      groupTotal= query.getBoolean("F.XTOTGRUPO");
    }
    if (query.getBoolean("F.XCAJAS"))
    {
      addOptionalLineField(query, "CAJAS", new IntColumnFormat(6));
      boxTotal= query.getBoolean("F.XTOTCAJAS");
    }
    if (query.getBoolean("F.XUNICAJA"))
      addOptionalLineField(query, "UNICAJA", createUnitFormat(query, 4));
    if (query.getBoolean("F.XUNIDADES"))
    {
      addOptionalLineField(query, "UNIDADES", createUnitFormat(query, 6));
      unitsTotal= query.getBoolean("F.XTOTUNIDADES");
    }
    // MEDIDA is shown only together with UNIDADES, and its width comes from the context's measure
    // length.
    if (query.getBoolean("F.XUNIDADES") && query.getBoolean("F.XMEDIDA"))
      lineTable.addColumn("MEDIDA", FontStyle.CODE, query.getString("F.MEDIDA"),
        new TextFormat(owner.context.getMeasureLength()));

    addExtraRows(query, lineTable);
    addOptionalLineField(query, "PRECIO", createNumberFormat(query, 6, -1, true));
    if (discount != null)
      lineTable.addColumn("DESCUENTO", query.getString("F.DESCUENTO"), "10+20+30",
        Alignment.RIGHT);
    addOptionalLineField(query, "NETO", createNumberFormat(query, 7, 2, true));
    addExtraColumns(query, lineTable);
    lineTable.addColumn("IMPORTE", query.getString("F.IMPORTE"), amountFormat);
    addOptionalLineField(query, "IVAPOR", percentFormat);
  }

  /**
   * The column name doubles as the flag and label key: "GRUPO" checks F.XGRUPO and labels the
   * column with F.GRUPO.
   */
  protected void addOptionalLineField(SQLQuery query, String name,
    ColumnFormat format)
  {
    if (query.getBoolean("F.X"+ name))
    {
      lineTable.addColumn(name, query.getString("F."+ name),
        format);
    }
  }

  /**
   * Up to six labelled fields, each added only when its F.X flag is set, in the order listed.
   */
  private void initPaymentInfo(SQLQuery query)
  {
    paymentInfo= new FieldListSpec(FontStyle.TABLE);

    addPaymentField(query, paymentInfo, "FORMAPAGO");
    addPaymentField(query, paymentInfo, "DFPAGO");
    addPaymentField(query, paymentInfo, "BANCO");
    addPaymentField(query, paymentInfo, "REPRESENTANTE");
    addPaymentField(query, paymentInfo, "ATRANSPORTE");
    addPaymentField(query, paymentInfo, "BULTOS");
  }

  /**
   * Shared with initSideBlock, so a flag such as F.XFORMAPAGO turns the field on in both lists.
   */
  private void addPaymentField(SQLQuery query, FieldListSpec info, String name)
  {
    if (query.getBoolean("F.X"+ name))
      info.addField(name, query.getString("F."+ name)+ ":");
  }

  private void initTotals(SQLQuery query, Rectangle area)
  {
    int x= area.x;
    int y= area.y;
    int width= area.width;
    int height= area.height;
    // The bottom 31 points of the area hold the retention row under the main totals table.
    int footOffset= 31;
    // Example: an area at 40,700 sized 500x80 gives a 500x49 totals table at 40,700 and retention
    // tables at y 749, 31 points tall.
    totalsTable= new PageLayout(x, y, width, height- footOffset,
      FontStyle.TABLE);
    totalsTable.setTitled(false);

    totalsTable.addColumn("BASE", query.getString("F.BASE"), baseFormat);
    totalsTable.addColumn("IVAPOR", query.getString("F.IVAPOR"), percentFormat);
    totalsTable.addColumn("IVAIMP", query.getString("F.IVAIMP"), amountFormat);
    totalsTable.addColumn("RECPOR", query.getString("F.RECPOR"), percentFormat);
    totalsTable.addColumn("RECIMP", query.getString("F.RECIMP"), amountFormat);
    totalsTable.layoutColumns();
    bottomLayout.add(totalsTable.buildTable());

    // retention rows sit below the matching tax columns
    Rectangle baseCell= totalsTable.getColumnArea("BASE");
    // Column areas are relative to the totals table, so adding x lines each retention table up
    // under BASE, IVAPOR or IVAIMP.
    retentionBaseTable= new PageLayout(x+ baseCell.x, y+ height- footOffset, 
      baseCell.width, footOffset, FontStyle.TABLE);
    retentionBaseTable.addColumn("RETBASE", query.getString("F.RETBASE"), baseFormat);
    retentionBaseTable.layoutColumns();
    bottomLayout.add(retentionBaseTable.buildTable());

    Rectangle ivaPorCell= totalsTable.getColumnArea("IVAPOR");
    retentionPercentTable= new PageLayout(x+ ivaPorCell.x, y+ height- footOffset, 
      ivaPorCell.width, footOffset, FontStyle.TABLE);
    retentionPercentTable.addColumn("RETPOR", query.getString("F.RETPOR"), percentFormat);
    retentionPercentTable.layoutColumns();
    bottomLayout.add(retentionPercentTable.buildTable());

    Rectangle ivaImpCell= totalsTable.getColumnArea("IVAIMP");
    retentionAmountTable= new PageLayout(x+ ivaImpCell.x, y+ height- footOffset, 
      ivaImpCell.width, footOffset, FontStyle.TABLE);
    retentionAmountTable.addColumn("RETIMP", query.getString("F.RETIMP"), amountFormat);
    retentionAmountTable.layoutColumns();
    bottomLayout.add(retentionAmountTable.buildTable());

    // The total boxes start at the RECPOR column on the retention row and take the rest of the
    // width; with RECPOR at x 350 in a 500-wide area, the width becomes 150.
    int originX= x+ totalsTable.getColumnArea("RECPOR").x;
    int originY= y+ height- footOffset;
    width= width- totalsTable.getColumnArea("RECPOR").x;
    String headerText= " "+ query.getString("F.TOTALF")+ " ";
    String footerText= " "+ query.getString("F.TOTPAG")+ " ";

    sumPanel= new FormCanvas(bottomLayout.getBounds());
    int rowHeight= totalsTable.getRowHeight();
    // sumPanel holds a filled title bar from F.TOTALF and, below it, a white value box one point
    // taller than a row; sumArea records that box.
    TextBlock sumText= new TextBlock(originX, originY, width,
      rowHeight, headerText, FontStyle.TOTAL);
    sumPanel.add(new FillRect(sumText.getBounds(), FontFactory.fillColor(),
      FontFactory.borderStyle()));
    sumPanel.add(sumText);

    sumArea= new Rectangle(originX, originY+ rowHeight, width, rowHeight+1);
    sumPanel.add(new FillRect(sumArea, Color.white, FontFactory.borderStyle()));

    // taxPanel splits the same width into two titled boxes, F.TOTALF on the left and F.TOTPAG on
    // the right. For width 150 the left box is 150/2+1 = 76 and the right box is 150-75-1 = 74, so
    // they meet exactly.
    taxPanel= new FormCanvas(bottomLayout.getBounds());
    TextBlock leftText= new TextBlock(originX, originY,
      width/ 2+ 1, rowHeight, headerText, FontStyle.TOTAL_SPLIT);
    TextBlock rightText= new TextBlock(originX+ width/ 2+ 1, originY,
      width- width/ 2- 1, rowHeight, footerText, FontStyle.TOTAL_SPLIT);
    taxPanel.add(new FillRect(leftText.getBounds(), FontFactory.fillColor(),
      FontFactory.borderStyle()));
    taxPanel.add(new FillRect(rightText.getBounds(), FontFactory.fillColor(),
      FontFactory.borderStyle()));
    taxPanel.add(leftText);
    taxPanel.add(rightText);

    leftTaxArea= new Rectangle(originX, originY+ rowHeight, width/ 2+ 1,
      rowHeight+1);
    rightTaxArea= new Rectangle(originX+ width/ 2+ 1, originY+ rowHeight,
      width- width/ 2- 1, rowHeight+1);
    taxPanel.add(new FillRect(leftTaxArea, Color.white, FontFactory.borderStyle()));
    taxPanel.add(new FillRect(rightTaxArea, Color.white, FontFactory.borderStyle()));
  }

  /**
   * Each non-null footer line adds a 1-point gap and a 19-point row to the content box; the second
   * line is also filled with FontFactory.fillColor().
   */
  private void addFooterNotes(LayoutBox contentBox, SQLQuery query)
  {
    String foot1= query.getString("F.PIE1");
    if (foot1 != null)
    {
      TextBlock footer= new TextBlock(foot1, FontStyle.FOOTER);
      contentBox.addSpace(1);
      contentBox.add(footer, 19);
    }
    String foot2= query.getString("F.PIE2");
    if (foot2 != null)
    {
      TextBlock footer= new TextBlock(foot2, FontStyle.FOOTER,
        FontFactory.fillColor());
      contentBox.addSpace(1);
      contentBox.add(footer, 19);
    }
  }

  /**
   * Returning early leaves headerFields, logoArea and logoSize null, so InvoicePageBuilder adds no
   * side block.
   */
  private void initSideBlock(SQLQuery query, LayoutItem taxArea)
  {
    if (taxArea == null)
      return;
    Rectangle area= taxArea.getBounds();
    logoArea= area;
    logoSize= new Dimension();
    // The side block is 136 points tall, and its width keeps the tax area's aspect ratio. For a
    // 500x100 area, 500*136/100 = 680. The multiplication happens before the integer division, so
    // less is lost to truncation.
    logoSize.height= 68*2;
    logoSize.width= logoArea.width* logoSize.height/ logoArea.height;
    headerFields= new CellRow(logoArea, logoSize);

    LayoutItem letterhead= createLetterhead(query, true);
    LayoutItem invoiceItem= new LayoutItem();
    LayoutItem dateItem= new LayoutItem();
    LayoutItem totalItem= new LayoutItem();
    LayoutItem dueDateItem= new LayoutItem();

    // Same border and margins as headerBox, but with tighter padding: 1 point on top and none at
    // the bottom.
    contactBox= new PaddedBox();
    contactBox.setBorderWidths(2, 2, 2, 2);
    contactBox.setPadding(1, 7, 0, 7);
    contactBox.setMargins(10, 10);
    contactBox.setBorderStyle(FontFactory.boxStyle());

    contactInfo= new FieldListSpec();
    addPaymentField(query, contactInfo, "TELEFONO");
    addPaymentField(query, contactInfo, "CLIENTE");
    addPaymentField(query, contactInfo, "FORMAPAGO");
    addPaymentField(query, contactInfo, "REPRESENTANTE");
    addPaymentField(query, contactInfo, "COMISION");
    addPaymentField(query, contactInfo, "ATRANSPORTE");

    LayoutBox leftBox= new LayoutBox(false);
    LayoutBox rightBox= new LayoutBox(false);
    LayoutBox outerBox= new LayoutBox(true);
    leftBox.add(invoiceItem, -1);
    leftBox.add(dateItem, -2);
    leftBox.add(totalItem, -1);
    rightBox.add(contactBox, -1);
    rightBox.addSpace(5);
    rightBox.add(contactInfo, -1);
    outerBox.add(leftBox, 25);
    outerBox.add(dueDateItem, 25);
    outerBox.addSpace(5);
    outerBox.add(rightBox, -1);
    // The side box is laid out at 0,0, so the label areas read after arrange are relative to the
    // side block, not to the page.
    LayoutBox sideBox= new LayoutBox(0, 0, logoSize.width,
      logoSize.height, false);
    sideBox.add(letterhead, 80);
    sideBox.addSpace(5);
    sideBox.add(outerBox, -1);

    // Must precede the getBounds calls below, which feed addHeaderLabel.
    sideBox.arrange();
    invoiceNumberArea= invoiceItem.getBounds();
    dateArea= dateItem.getBounds();
    totalArea= totalItem.getBounds();
    dueDateArea= dueDateItem.getBounds();

    addHeaderLabel(invoiceNumberArea, query, "FACTURA");
    addHeaderLabel(dateArea, query, "FECHA");
    addHeaderLabel(totalArea, query, "TOTPAG");
    addHeaderLabel(dueDateArea, query, "VENCIMIENTO");
    headerFields.add(sideBox.build());
  }

  /**
   * Draws the F.<name> label in black, aligned top-left, into headerFields; this needs
   * headerFields to exist, so it works only inside initSideBlock.
   */
  private void addHeaderLabel(Rectangle textArea, SQLQuery query, String name)
  {
    TextBlock textBlock= new TextBlock(textArea, query.getString("F."+name), 
      FontStyle.LABEL, null, Color.black, FontFactory.borderStyle());
    textBlock.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    headerFields.add(textBlock);
  }

  /**
   * Returns a new CellRow with the same geometry as headerFields; both arguments are null when
   * there was no tax block.
   */
  final CellRow createHeaderFields()
  {
    return new CellRow(logoArea, logoSize);
  }

  private DecimalFormatter createNumberFormat(SQLQuery query, int length,
    int decimals, boolean trailingDecimals)
  {
    DecimalFormatter format= new DecimalFormatter(length, decimals,
      trailingDecimals);
    // Reads the same F.COMADECIMAL flag stored in decimalComma, so every number format follows one
    // setting.
    format.setDecimalComma(query.getBoolean("F.COMADECIMAL"));
    return format;
  }

  protected DecimalFormatter createUnitFormat(SQLQuery query,
    int columnLength)
  {
    // The quantity format depends on the column length and on the report context.
    DecimalFormatter format=
      ArticleCodeField.quantityFormat(columnLength, owner.context);
    format.setDecimalComma(query.getBoolean("F.COMADECIMAL"));
    return format;
  }

  /**
   * Combines the pattern in F.<name> with the language in F.LENGUAJE.
   */
  private DateFormatter createDateValue(SQLQuery query, String name)
  {
    return new DateFormatter(query.getString("F."+ name),
      query.getString("F."+ "LENGUAJE"));
  }

  /**
   * Margins go to the ReportPage only when there is no background; otherwise createContentBox has
   * already offset the content inside the full-size canvas.
   */
  final ReportPage createPage()
  {
    return (background == null)?
      new ReportPage(pageSize, margins):
      new ReportPage(pageSize);
  }

  protected void addExtraRows(SQLQuery query, PageLayout lineTable)
  // hook for subclasses, invoked before the price column is added
  {
  }

  protected void addExtraColumns(SQLQuery query, PageLayout lineTable)
  // hook for subclasses, invoked before the amount column is added
  {
  }

}
