package app.sales;

import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The layout of a sales order print format (a FORVENPED row with its logo and letterhead), for the
 * first page of each copy (with the client block) or for the rest: the letterhead, the order info
 * box and the lines table that every page of the format has, and footer, the fields, the signature
 * and the total box that the last page of a copy shows at the foot of the lines, footerSpec high.
 */
class OrderTemplate extends DocumentFormat
{
  private final FormCanvas frame;
  PageLayout addressLayout, headerLayout, itemsLayout;
  final FormCanvas footer;
  final PaddedBox totalLayout= new PaddedBox();
  final FieldListSpec extrasLayout= new FieldListSpec(FontStyle.TABLE);
  /** The back page left blank between copies in duplex printing, or null. */
  final ReportPage blankPage;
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
    super(paper, row);
    numberFormat= row.getBoolean("COMADECIMAL");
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

    addressLayout= letterhead(row, first);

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
    frame= frame(row, itemsLayout);

    // The fields, the signature and the total box, at the foot of the lines table.
    footerSpec= 6 * itemsLayout.getRowHeight();
    footer= foot(row, itemsLayout, extrasLayout,
      new String[] { "CONTACTO", "REFERENCIA", "REPRESENTANTE", "TPORTES", "FORMAPAGO" }, false, totalLayout, "TOTPEDIDO");

    blankPage= row.getBoolean("DUPLEX") ? new ReportPage(pageSize, margins) : null;
  }

  private void addDateColumn(ResultSet row, String name) throws SQLException
  {
    headerLayout.addColumn(name, row.getString(name), "00/00/0000", Alignment.CENTER);
    headerLayout.setDateFormat(name, new DateFormatter(row.getString("F" + name), row.getString("LENGUAJE")));
  }

  private void addLineColumn(ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    addLineColumn(itemsLayout, row, name, format);
  }

  /** A page of the format, with its margins, the letterhead, the info box and the lines frame. */
  ReportPage newPage()
  {
    ReportPage page= new ReportPage(pageSize, margins);
    page.add(frame);
    return page;
  }
}
