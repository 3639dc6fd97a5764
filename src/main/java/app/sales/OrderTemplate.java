package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The layout of a sales order print format (a FORVENPED row with its logo and letterhead), for the
 * first page of each copy (with the client block) or for the rest: the letterhead, the order info
 * box and the lines table that every page of the format has, and footer, the fields, the signature
 * and the total box that the last page of a copy shows at the foot of the lines, footerSpec high.
 */
class OrderTemplate
{
  private final Dimension pageSize;
  private final Insets margins;
  private final FormCanvas frame;
  PageLayout addressLayout, headerLayout, itemsLayout;
  final FormCanvas footer;
  final PaddedBox totalLayout= new PaddedBox();
  final FieldListSpec extrasLayout= new FieldListSpec(FontStyle.TABLE);
  /** The back page left blank between copies in duplex printing, or null. */
  final ReportPage blankPage;
  final DecimalFormatter amountFormat, percentFormat;
  /** Whether numbers print with a decimal comma. */
  final boolean numberFormat;
  final boolean compactLines, ivaIncluded;
  final String barcodeLabel, seriesLabel, referenceLabel, discountLabel, carryForwardLabel, totalLabel,
    commercialDiscountLabel, specialDiscountLabel, earlyPaymentLabel, shippingLabel, packagingLabel, extraText,
    copyLabel;
  final Object language;
  final int footerSpec;

  OrderTemplate(SalesOrderCardsReport owner, Rectangle paper, ResultSet row, boolean first) throws SQLException
  {
    numberFormat= row.getBoolean("COMADECIMAL");
    amountFormat= new DecimalFormatter(10, 2, true);
    amountFormat.setDecimalComma(numberFormat);
    percentFormat= new DecimalFormatter(5, -1, false);
    percentFormat.setDecimalComma(numberFormat);
    barcodeLabel= row.getBoolean("XCBARRAS") ? row.getString("CBARRAS") : null;
    seriesLabel= row.getBoolean("XARTSERIE") && !row.getBoolean("YARTSERIE") ? row.getString("ARTSERIE") : null;
    referenceLabel= row.getBoolean("XSUREFERENCIA") && !row.getBoolean("YSUREFERENCIA")
      ? row.getString("SUREFERENCIA") : null;
    discountLabel= row.getBoolean("XDESCUENTO") ? row.getString("DESCUENTO") : null;
    carryForwardLabel= row.getString("SUMAYSIGUE");
    totalLabel= row.getString("TOTAL");
    commercialDiscountLabel= row.getBoolean("XDTOCOM") ? row.getString("DTOCOM") : null;
    specialDiscountLabel= row.getBoolean("XDTOESP") ? row.getString("DTOESP") : null;
    earlyPaymentLabel= row.getBoolean("XDTOPPAG") ? row.getString("DTOPPAG") : null;
    shippingLabel= row.getString("PORTES");
    packagingLabel= row.getString("EMBALAJES");
    language= row.getObject("ARTIDIOMA");
    compactLines= row.getBoolean("AHORRAR");
    ivaIncluded= row.getBoolean("IVAINCL");
    extraText= row.getString("OBSERV");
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
      addressLayout= new PageLayout(FontStyle.NORMAL);
      addressLayout.setTitled(false);
      addressLayout.addColumn("TEXTO", null, -1);
      top.add(addressLayout, -1);
    }
    content.add(top, 110);
    content.addGap();

    headerLayout= new PageLayout();
    headerLayout.setFramed(true);
    headerLayout.addColumn("PEDIDO", row.getString("PEDIDO"), "2004-WW.123456", Alignment.CENTER);
    addDateColumn(row, "FECHAP");
    if (row.getBoolean("XFECHAS"))
      addDateColumn(row, "FECHAS");
    if (row.getBoolean("XPROVEEDOR"))
      headerLayout.addColumn("PROVEEDOR", row.getString("PROVEEDOR"), "0000000000", Alignment.CENTER);
    if (row.getBoolean("XTELEFONO"))
      headerLayout.addColumn("TELEFONO", row.getString("TELEFONO"), "000 000 000", Alignment.CENTER);
    if (row.getBoolean("XFAX"))
      headerLayout.addColumn("FAX", row.getString("FAX"), "000 000 000", Alignment.CENTER);
    if (row.getBoolean("XDNICIF"))
      headerLayout.addColumn("DNICIF", row.getString("DNICIF"), "00000000-X", Alignment.CENTER);
    headerLayout.addColumn("PAGINA", row.getString("PAGINA"), "123  /  123", Alignment.CENTER);
    content.add(headerLayout, 1 + 2 * headerLayout.getRowHeight());
    content.addGap();

    itemsLayout= new PageLayout(FontStyle.TABLE);
    itemsLayout.setRuled(row.getBoolean("PAUTADO"));
    itemsLayout.setFramed(true);
    if (row.getBoolean("XSUREFERENCIA") && row.getBoolean("YSUREFERENCIA"))
      itemsLayout.addColumn("SUREFERENCIA", FontStyle.CODE, row.getString("SUREFERENCIA"), new TextFormat(15));
    addLineColumn(row, "ARTICULO", new TextFormat(15));
    if (row.getBoolean("XARTSERIE") && row.getBoolean("YARTSERIE"))
      itemsLayout.addColumn("ARTSERIE", FontStyle.CODE, row.getString("ARTSERIE"), new TextFormat(15));
    addLineColumn(row, "UBICACION", new TextFormat(10));
    itemsLayout.addColumn("NOMBRE", row.getString("CONCEPTO"), -1);
    addLineColumn(row, "CAJAS", new IntColumnFormat(6));
    addLineColumn(row, "UNICAJA", new DecimalFormatter(6, -1, false));
    addLineColumn(row, "UNIDADES", new DecimalFormatter(8, -1, false));
    if (row.getBoolean("XUNIDADES"))
      addLineColumn(row, "MEDIDA", new TextFormat(owner.managementParams.getMeasureLength()));
    addLineColumn(row, "PRECIO", new DecimalFormatter(8, -1, true));
    if (row.getBoolean("XDESCUENTO"))
      itemsLayout.addColumn("DESCUENTO", row.getString("DESCUENTO"), "10+20+30", Alignment.RIGHT);
    addLineColumn(row, "NETO", new DecimalFormatter(8, -1, true));
    addLineColumn(row, "IMPORTE", amountFormat);
    addLineColumn(row, "IVAPOR", new TextFormat(9));
    ReportJob.applyFormat(itemsLayout, FontParser.parse(row.getString("FONTOBSERV")));
    content.add(itemsLayout, -1);
    for (String foot : new String[] { row.getString("PIE1"), row.getString("PIE2") })
      if (foot != null) {
        content.addSpace(1);
        content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
      }
    content.arrange();
    frame= new FormCanvas(new Rectangle(pageSize));
    frame.add(content.build());

    // The fields, the signature and the total box, at the foot of the lines table.
    for (String name : new String[] { "CONTACTO", "REFERENCIA", "REPRESENTANTE", "TPORTES", "FORMAPAGO" })
      if (row.getBoolean("X" + name))
        extrasLayout.addField(name, row.getString(name) + ":");
    LayoutBox foot= new LayoutBox(false);
    foot.add(extrasLayout, -2);
    foot.addGap();
    LayoutBox signature= new LayoutBox(true);
    signature.add(new TextBlock(row.getString("FIRMA"), FontStyle.LABEL), 12);
    signature.add(new LayoutItem(), -1);
    foot.add(signature, -1);
    foot.addGap();
    LayoutBox total= new LayoutBox(true);
    total.add(new TextBlock(row.getString("TOTPEDIDO"), FontStyle.TOTAL), 15);
    totalLayout.setBorderWidths(1, 1, 1, 1);
    totalLayout.setPadding(2, 4, 2, 4);
    total.add(totalLayout, 24);
    foot.add(total, -1);
    footerSpec= 6 * itemsLayout.getRowHeight();
    LayoutBox footArea= new LayoutBox(itemsLayout.getTableArea(), true);
    footArea.addSpace(-1);
    footArea.add(foot, footerSpec);
    footArea.arrange();
    footer= new FormCanvas(new Rectangle(pageSize));
    footer.add(foot.build());

    blankPage= row.getBoolean("DUPLEX") ? new ReportPage(pageSize, margins) : null;
  }

  private void addDateColumn(ResultSet row, String name) throws SQLException
  {
    headerLayout.addColumn(name, row.getString(name), "00/00/0000", Alignment.CENTER);
    headerLayout.setDateFormat(name, new DateFormatter(row.getString("F" + name), row.getString("LENGUAJE")));
  }

  private void addLineColumn(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    if (row.getBoolean("X" + name))
      itemsLayout.addColumn(name, row.getString(name), format);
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
