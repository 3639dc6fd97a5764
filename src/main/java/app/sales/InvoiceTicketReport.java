/*
 * Prints a POS ticket as an invoice in two queries. render reads the ticket with its till, VAT
 * rates, customer, contact, TicketBAI code and currency symbol into row, then reads the format row
 * and builds a Layout from it, and finally hands this object to a new InvoiceReport. The fields
 * db, layout and row are only set by render, so they are null until it has run. Layout builds,
 * once per render, the page frame that every page shares and a separate totals band.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * The invoice of a POS sale of type F (INF_TPVFACTURA), printed by InvoiceReport on the till's
 * invoice format (FORVENFAC): the ticket with its customer, the till's invoice series (IVASFAC), the
 * day's VAT rates of the till (CAJASPVH), its TicketBAI code and the customer's currency.
 */
public class InvoiceTicketReport extends ReportTemplate {
  final ManagementParams app;
  AccountingParams db;
  Layout layout;
  /** The ticket's header row, read by the columns named below. */
  SQLQuery row;
  final DataRow rowFactory= new DataRow("ARTICULO", "NOMBRE", "SUREFERENCIA", "CAJAS", "UNIDADES", "MEDIDA",
    "PRECIO", "IMPORTE", "IVAPOR", "TITULO");
  /** The output page where the first copy starts. */
  int copyStartPage= Integer.MAX_VALUE;

  InvoiceTicketReport(ManagementParams app) {
    this.app= app;
  }

  @Override
  public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
    // A new AccountingParams is built on the current connection on each render.
    db= new AccountingParams(getConnection());
    // The *= joins are outer joins, so S.TBAI, B.TBAI and CM.SIMBOLO can be null. The other joins
    // are inner: without a CAJASPVH row for the same warehouse, till and date, or without a
    // customer and contact, no row is returned. Parameter 1 is the ticket code and parameter 2 is
    // the format code.
    row= createQuery("SELECT CODIGO,ANYO,NUMERO,FECHA,CLIENTE,F.XTOTUNIDADES,P.IVASFAC,S.TBAI,"
      + "H.IVAPOR1,H.IVAPOR2,H.IVAPOR3,H.IVAPOR4,H.IVAPOR5,C.NCOPIASF,C.PROVEEDOR,"
      + "CX.NOMBREF,CX.NOMBREC,CX.DOMICILIO,CX.DOMICILIO2,CX.CPOSTAL,CX.POBLACION,CX.PROVINCIA,CX.PAIS,"
      + "CX.DNICIF,B.TBAI,CM.SIMBOLO "
      + "FROM TICKETS,FORVENFAC F,CAJASPV P,IVASREP S,CAJASPVH H,CLIENTES C,CONTACTOS CX,TBAITPV B,MONEDAS CM "
      + "WHERE CODIGO=? AND ?=F.CODIGO AND ALMACEN=P.ALMACEN AND CAJA=P.NUMERO AND P.IVASFAC*=S.CODIGO "
      + "AND ALMACEN=H.ALMACEN AND CAJA=H.NUMERO AND FECHA=H.FECHA "
      + "AND CLIENTE=C.CODIGO AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO "
      + "AND CODIGO*=B.CODIGO AND C.MONEDA*=CM.CODIGO");
    row.set(1, params.get("CODIGO"));
    row.set(2, params.get("FORMATO"));
    row.run();
    // try-with-resources closes the statement, and with it its ResultSet, after the Layout has
    // read the row.
    try (PreparedStatement format= prepare("SELECT PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COMADECIMAL,"
      + "XTITULO,TITULO,FACTURA,FECHA,FFECHA,LENGUAJE,XPROVEEDOR,PROVEEDOR,XDNICIF,DNICIF,PAGINA,PAUTADO,"
      + "XARTICULO,ARTICULO,CONCEPTO,XSUREFERENCIA,SUREFERENCIA,XCAJAS,CAJAS,XUNIDADES,UNIDADES,XMEDIDA,"
      + "MEDIDA,XPRECIO,PRECIO,IMPORTE,XIVAPOR,IVAPOR,FONTOBSERV,PIE1,PIE2,SUMA,SUMAYSIGUE,OBSERV,COPIA,"
      + "BASE,IVAIMP,TOTALF,L.IMAGEN,M.MEMBRETN,M.MEMBRETR "
      + "FROM FORVENFAC,LOGOTIPOS L,MEMBRETES M WHERE CODIGO=? AND LOGOTIPO*=L.CODIGO AND MEMBRETE*=M.CODIGO")) {
      format.setObject(1, params.get("FORMATO"));
      ResultSet rs= format.executeQuery();
      // An unknown format code stops the render with an SQLException that names the code.
      if (!rs.next())
        throw new SQLException("No existe el formato de factura " + params.get("FORMATO") + ".");
      // Layout reads from rs, so it must be built while the statement is still open.
      layout= new Layout(area, rs, app);
    }
    return new InvoiceReport(this, area);
  }

  /**
   * The pages of the format: the letterhead with the address block, the invoice data table, the
   * lines table with its foot texts, and the totals band (VAT table and total box) under the lines.
   */
  static class Layout extends DocumentFormat {
    /**
     * Both cells are created empty here and only given borders and padding; nothing in this class
     * fills them.
     */
    final PaddedBox addressCell= new PaddedBox(), totalCell= new PaddedBox();
    final PageLayout invoiceTable, linesTable, vatTable;
    final String pageHeaderTitle, pageFooterTitle, footerText, fillStyle;
    final FontStyle textFont;
    final FormCanvas totalsFrame;
    private final FormCanvas body;

    /**
     * rs must be positioned on the format row; the superclass reads it first, and the rest of the
     * constructor continues from the same row.
     */
    Layout(Rectangle paper, ResultSet row, ManagementParams app) throws SQLException {
      super(paper, row);
      pageHeaderTitle= row.getString("SUMA");
      pageFooterTitle= row.getString("SUMAYSIGUE");
      footerText= row.getString("OBSERV");
      fillStyle= row.getString("COPIA");
      textFont= FontParser.parse(row.getString("FONTOBSERV"));

      addressCell.setBorderWidths(1, 1, 1, 1);
      addressCell.setPadding(4, 7, 4, 7);
      letterhead(row, addressCell);

      invoiceTable= new PageLayout();
      invoiceTable.setFramed(true);
      invoiceTable.addColumn("FACTURA", row.getString("FACTURA"), "2004-WW.123456", Alignment.CENTER);
      invoiceTable.addColumn("FECHA", row.getString("FECHA"), "00/00/0000", Alignment.CENTER);
      invoiceTable.setDateFormat("FECHA", new DateFormatter(row.getString("FFECHA"), row.getString("LENGUAJE")));
      addLineColumn(invoiceTable, row, "PROVEEDOR", new TextFormat(15));
      addLineColumn(invoiceTable, row, "DNICIF", new TextFormat(20));
      invoiceTable.addColumn("PAGINA", row.getString("PAGINA"), "123  /  123", Alignment.CENTER);
      // One point plus two rows of height, for the caption row and the value row.
      content.add(invoiceTable, 1 + 2 * invoiceTable.getRowHeight());
      content.addGap();

      linesTable= new PageLayout(FontStyle.TABLE);
      linesTable.setRuled(row.getBoolean("PAUTADO"));
      linesTable.setFramed(true);
      addLineColumn(linesTable, row, "ARTICULO", new TextFormat(15));
      linesTable.addColumn("NOMBRE", row.getString("CONCEPTO"), -1);
      addLineColumn(linesTable, row, "SUREFERENCIA", new TextFormat(15));
      addLineColumn(linesTable, row, "CAJAS", new IntColumnFormat(6));
      // The quantity format comes from ArticleCodeField.quantityFormat, and the decimal comma is
      // then applied from COMADECIMAL.
      DecimalFormatter units= ArticleCodeField.quantityFormat(6, app);
      units.setDecimalComma(row.getBoolean("COMADECIMAL"));
      addLineColumn(linesTable, row, "UNIDADES", units);
      // MEDIDA needs both XUNIDADES and XMEDIDA, so a measure is never printed without its
      // quantity column.
      if (row.getBoolean("XUNIDADES") && row.getBoolean("XMEDIDA"))
        linesTable.addColumn("MEDIDA", FontStyle.CODE, row.getString("MEDIDA"), new TextFormat(app.getMeasureLength()));
      DecimalFormatter price= new DecimalFormatter(6, -1, true);
      price.setDecimalComma(row.getBoolean("COMADECIMAL"));
      addLineColumn(linesTable, row, "PRECIO", price);
      linesTable.addColumn("IMPORTE", row.getString("IMPORTE"), amountFormat);
      addLineColumn(linesTable, row, "IVAPOR", percentFormat);
      content.add(linesTable, -1);
      for (String foot : new String[] { row.getString("PIE1"), row.getString("PIE2") })
        if (foot != null) {
          content.addSpace(1);
          content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
        }
      content.addGap();
      // totalsArea is an empty placeholder that reserves one point plus four line rows for the
      // totals band.
      LayoutItem totalsArea= new LayoutItem();
      content.add(totalsArea, 1 + 4 * linesTable.getRowHeight());
      // After arrange, totalsArea has real bounds, which the band below reads.
      content.arrange();
      ReportJob.applyFormat(linesTable, textFont);
      body= new FormCanvas(new Rectangle(pageSize));
      body.add(content.build());

      // The totals band, shown on the last page only: the VAT table and the total box.
      vatTable= new PageLayout(FontStyle.TABLE);
      vatTable.setFramed(true);
      vatTable.addColumn("BASE", row.getString("BASE"), amountFormat);
      vatTable.addColumn("IVAPOR", row.getString("IVAPOR"), percentFormat);
      vatTable.addColumn("IVAIMP", row.getString("IVAIMP"), amountFormat);
      // The band is placed in the bounds reserved by totalsArea, so it lines up under the lines
      // and the foot texts.
      LayoutBox band= new LayoutBox(totalsArea.getBounds(), false);
      band.add(vatTable, -3);
      band.addGap();
      LayoutBox total= new LayoutBox(true);
      // A total label 15 high sits above the 24-high bordered cell that takes the amount.
      total.add(new TextBlock(row.getString("TOTALF"), FontStyle.TOTAL), 15);
      totalCell.setBorderWidths(1, 1, 1, 1);
      totalCell.setPadding(2, 4, 2, 4);
      total.add(totalCell, 24);
      band.add(total, -1);
      band.arrange();
      // The band gets its own canvas, kept off body, so pages from newPage do not carry it.
      totalsFrame= new FormCanvas(new Rectangle(pageSize));
      totalsFrame.add(band.build());
    }

    /** A page of the format with its frame (letterhead, tables and foot texts). */
    ReportPage newPage() {
      // Every page gets the same body canvas and never totalsFrame.
      ReportPage page= new ReportPage(pageSize, margins);
      page.add(body);
      return page;
    }
  }
}
