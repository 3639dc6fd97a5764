/*
 * Prints payment receipts from a single query that runs when the section is constructed. The
 * constructor builds the SQL from whichever search criteria are present and then binds them in the
 * same order. getPage walks the result set, filling the configured number of receipt slots per
 * page and repeating each receipt for the configured number of copies. The private draw helpers
 * read columns from the current row of the shared result set, so they only run after a successful
 * next().
 */
package app.sales;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Sección de impresión de documentos de pagos. */
class ReceiptPrintSection extends ReportSection2 {

  private PreparedStatement st;
  private ResultSet queryResult;
  /**
   * Slots already used by the current receipt; it starts at the copy count so the first slot
   * fetches the first row.
   */
  private int rowsInPage;

  final ReceiptReportState report;

  /** <code>ReceiptPrintSection</code> usa la transacción para ejecutar la consulta
    de los recibos que se van a imprimir. */
  ReceiptPrintSection(ReceiptReportState report,
         Rectangle units, Connection transaction, DataRow searchCriteria)
        throws SQLException {
    super(units);
    this.report = report;
    rowsInPage = report.copiesPerReceipt;
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT CODIGO,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,");
    sql.append("CLAUSULAS,CLIENTE,CX.NOMBREF,CX.NOMBREC,CX.CPOSTAL,");
    sql.append("CX.DOMICILIO,CX.DOMICILIO2,CX.POBLACION,CX.PROVINCIA,");
    sql.append("CX.PAIS,M.SIMBOLO,M.NOMBRE,");
    sql.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA,");
    sql.append("B.NOMBRE,B.DOMICILIO,B.DOMICILIO2,");
    sql.append("B.CPOSTAL,B.POBLACION,B.PROVINCIA ");
    sql.append("FROM RECIBOS,CLIENTES C,CONTACTOS CX,");
    sql.append("MONEDAS M,CLICUBAN B ");
    sql.append("WHERE CLIENTE=C.CODIGO ");
    sql.append("AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO ");
    sql.append("AND C.MONEDA=M.CODIGO ");
    // The *= conditions join the bank table in outer-join style, so bank columns can come back
    // null; the draw helpers below check for that.
    sql.append("AND CLIENTE*=B.CLIENTE AND C.CUEBAN*=B.CODIGO ");
    // Each optional filter adds one placeholder. The binding block below tests the same criteria
    // in the same order, so the parameter indexes line up.
    if (!searchCriteria.isNull("DOCUMENTO"))
      sql.append("AND DOCUMENTO=? ");
    if (!searchCriteria.isNull("ANYO"))
      sql.append("AND ANYO=? ");
    if (!searchCriteria.isNull("SERIE"))
      sql.append("AND SERIE=? ");
    if (!searchCriteria.isNull("NUMERO"))
      sql.append("AND NUMERO=? ");
    sql.append("ORDER BY CLIENTE,FECHAVEN,CODIGO");
    // The INDEX clause follows ORDER BY. A CODIGO criterion only counts when CLIENTE is also set,
    // and then adds FECHAVEN and CODIGO placeholders as well.
    if (!searchCriteria.isNull("CLIENTE")) {
      sql.append(" INDEX CLIENTE=?");
      if (!searchCriteria.isNull("CODIGO"))
        sql.append(",FECHAVEN=?,CODIGO=?");
    }
    // Indexes start at 1 and advance once per bound value; with DOCUMENTO and CLIENTE set,
    // DOCUMENTO goes to 1 and CLIENTE to 2.
    int param = 1;
    st = transaction.prepareStatement(sql.toString());
    if (!searchCriteria.isNull("DOCUMENTO"))
      st.setObject(param++, searchCriteria.getValue("DOCUMENTO"));
    if (!searchCriteria.isNull("ANYO"))
      st.setObject(param++, searchCriteria.getValue("ANYO"));
    if (!searchCriteria.isNull("SERIE"))
      st.setObject(param++, searchCriteria.getValue("SERIE"));
    if (!searchCriteria.isNull("NUMERO"))
      st.setObject(param++, searchCriteria.getValue("NUMERO"));
    if (!searchCriteria.isNull("CLIENTE")) {
      st.setObject(param++, searchCriteria.getValue("CLIENTE"));
      if (!searchCriteria.isNull("CODIGO")) {
        st.setObject(param++, searchCriteria.getValue("FECHAVEN"));
        st.setObject(param++, searchCriteria.getValue("CODIGO"));
      }
    }
    // If execution fails, the statement is closed here, because the section is never returned and
    // getPage would not close it.
    try {
      queryResult = st.executeQuery();
    } catch (SQLException e) {
      st.close();
      throw e;
    }
  }

  @Override
  public ReportPage getPage(int pageIndex) throws SQLException {
    ReportPage p = newPage();
    // With blankEvenPages set, every even page index gets an empty page and consumes no rows.
    if (report.layout.blankEvenPages && pageIndex%2 == 0)
      return p;
    for (int i = 0; i < report.layout.receiptsPerPage; i++) {
      // A new receipt is fetched only after the current one has filled copiesPerReceipt slots.
      // With 2 copies and 3 slots per page, the first page gets A, A, B and the next gets B, C, C.
      if (rowsInPage >= report.copiesPerReceipt) {
        // isClosed is tested first so a later page never calls next() on a set closed here. When
        // rows run out, the set and statement are closed and the remaining slots stay empty.
        if (queryResult.isClosed() || !queryResult.next()) {
          queryResult.close();
          st.close();
          break;
        }
        rowsInPage = 0;
        // Counter and helper are updated once per receipt, not once per copy.
        report.printedCount++;
        report.helper.add(
          queryResult.getObject("CODIGO"));
      }
      rowsInPage++;
      CellRow row = report.layout.row(i);
      p.add(row);
      drawField(row, report.layout.documentArea, queryResult.getString("DOCUMENTO"));
      drawAmount(row);
      drawAmountInWords(row);
      drawFormattedField(row, report.layout.issueDateArea, "FECHADOC");
      drawFormattedField(row, report.layout.dueDateArea, "FECHAVEN");
      drawClauses(row);
      drawAccountNumber(row);
      drawClientCode(row);
      drawBankAddress(row);
      drawCustomerAddress(row);
    }
    // A page with no slot drawn yields null rather than an empty page.
    return p.hasContent() ? p : null;
  }

  private void drawField(CellRow row, Rectangle column, String text) {
    // Text is inset by padding on the left and right, and its height shrinks by the same offset it
    // moves down, so it stays inside the box.
    final int padding = 4;
    // Deja sitio en la parte superior para el título del recuadro.
    int offset = 1 + (FontStyle.label.getAscent() + FontStyle.label.getDescent())/2;
    row.add(new TextBlock(column.x + padding, column.y + offset,
      column.width - 2*padding, column.height - offset,
      text, FontStyle.body, null, Color.black));
  }

  private void drawAmount(CellRow row) throws SQLException {
    BigDecimal amount = queryResult.getBigDecimal("IMPORTE");
    // Only positive amounts get the highlight background; zero and negative amounts get none.
    Color bgColor =
      amount.signum() > 0 ? FontFactory.highlightColor() : null;
    // This block draws the bordered box with its label; drawField below writes the value over it.
    TextBlock amountField = new TextBlock(
      report.layout.amountArea, report.layout.amountLabel,
      FontStyle.label,
      bgColor,
      Color.black,
      FontFactory.defaultBorder());
    amountField.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    row.add(amountField);
    StringBuilder amountStr = new StringBuilder();
    // The value is formatted and followed by the currency symbol, then framed with stars to fill
    // the box width.
    amountStr.append(report.layout.amountFormat.format(amount));
    amountStr.append(" ");
    amountStr.append(queryResult.getString("M.SIMBOLO"));
    drawField(row, report.layout.amountArea,
      padWithStars(amountStr.toString(), report.layout.amountArea.width));
  }

  private void drawAmountInWords(CellRow row) throws SQLException {
    // Rounds to cents first and then spells out the absolute value. For example, -1234.567 becomes
    // 1234.57 and splits into 1234 and the fraction .57. The fraction, scaled by Amounts.HUNDRED,
    // is added after 'con' only when it is nonzero, and the negative title is used.
    BigDecimal amount = queryResult.getBigDecimal("IMPORTE")
      .setScale(2, RoundingMode.HALF_UP);
    boolean isNegative = amount.signum() < 0;
    if (isNegative)
      amount = amount.negate();
    BigDecimal integerPart = amount.setScale(0, RoundingMode.DOWN);
    amount = amount.subtract(integerPart)
      .multiply(Amounts.HUNDRED);
    StringBuilder amountWords = new StringBuilder();
    amountWords.append(NumberWords.toWords(integerPart.intValue()));
    amountWords.append(' ');
    amountWords.append(queryResult.getString("M.NOMBRE"));
    if (amount.signum() != 0) {
      amountWords.append(" con ");
      amountWords.append(NumberWords.toWords(amount.intValue()));
      amountWords.append(" céntimos");
    }
    String amountTitle =
      isNegative ? report.layout.negativeAmountWordsLabel : report.layout.amountWordsLabel;
    TextBlock amountBlock = new TextBlock(
      report.layout.amountWordsArea, amountTitle,
      FontStyle.label,
      null,
      Color.black,
      FontFactory.defaultBorder());
    amountBlock.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    row.add(amountBlock);
    drawField(row, report.layout.amountWordsArea,
      padWithStars(amountWords.toString(), report.layout.amountWordsArea.width));
  }

  private String padWithStars(String text, int width) {
    double textWidth = FontStyle.body.stringWidth(text);
    if (textWidth < width) {
      // Stars per side equal the free width times 10 divided by the width of 20 stars, which is
      // half the gap measured in stars. A box of 200 with text of 120 and 20 stars measuring 80
      // gives 800/80 = 10 stars on each side. Text as wide as the box or wider is returned
      // unchanged.
      int nStars = (int)((width - textWidth)*10/FontStyle.body.stringWidth("********************"));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < nStars; i++)
        sb.append('*');
      sb.append(' ');
      sb.append(text);
      sb.append(' ');
      for (int i = 0; i < nStars; i++)
        sb.append('*');
      text = sb.toString();
    }
    return text;
  }

  private void drawFormattedField(CellRow row, Rectangle column,
      String columnName) throws SQLException {
    drawField(row, column,
      report.layout.dateFormat.format(queryResult.getObject(columnName)));
  }

  private void drawClauses(CellRow row) throws SQLException {
    // Clauses are drawn only when the layout has an area for them. A row without clauses falls
    // back to the layout default, and nothing is drawn when both are null.
    if (report.layout.clausesArea != null) {
      String clauses = queryResult.getString("CLAUSULAS");
      if (clauses == null)
        clauses = report.layout.defaultClauses;
      if (clauses != null)
        drawField(row, report.layout.clausesArea, clauses);
    }
  }

  private void drawAccountNumber(CellRow row) throws SQLException {
    if (report.layout.accountArea != null) {
      String account = queryResult.getString("B.IBAN");
      String insti = queryResult.getString("B.ENTIDAD");
      // A missing IBAN counts as empty. When the IBAN has at most 4 characters and an entity
      // exists, the domestic parts are appended with hyphens. IBAN 'ES00' with entity E, branch S,
      // check D and account C gives 'ES00-E-S-D-C'; an empty IBAN gives 'E-S-D-C'.
      if (account == null)
        account = "";
      if (account.length() <= 4 && insti != null) {
        if (account.length() > 0)
          account += "-";
        account +=
          insti + "-" +
          queryResult.getString("B.SUCURSAL") + "-" +
          queryResult.getString("B.DCONTROL") + "-" +
          queryResult.getString("B.CUENTA");
      }
      if (!account.isEmpty())
        drawField(row, report.layout.accountArea, account);
    }
  }

  private void drawClientCode(CellRow row) throws SQLException {
    if (report.layout.customerArea != null) {
      drawField(row, report.layout.customerArea,
        queryResult.getObject("CLIENTE").toString());
    }
  }

  private void drawBankAddress(CellRow row) throws SQLException {
    // A null bank name means no bank row matched, so the whole bank block is skipped.
    String name = queryResult.getString("B.NOMBRE");
    if (name == null)
      return;
    String addr1 = queryResult.getString("B.DOMICILIO");
    String addr2 = queryResult.getString("B.DOMICILIO2");
    String postCode = queryResult.getString("B.CPOSTAL");
    String city = queryResult.getString("B.POBLACION");
    String province = queryResult.getString("B.PROVINCIA");
    TextCell cell = report.layout.bankAddressCell.copy();
    row.add(cell);
    cell.addLine((Object) name);
    if (addr1 != null)
      cell.addLine((Object) addr1);
    if (addr2 != null)
      cell.addLine((Object) addr2);
    // Postal code and city share one line, two spaces apart, when both exist; otherwise whichever
    // is present gets its own line.
    if (postCode != null && city != null)
      cell.addLine((Object) (postCode + "  " + city));
    else {
      if (postCode != null)
        cell.addLine((Object) postCode);
      if (city != null)
        cell.addLine((Object) city);
    }
    if (province != null)
      cell.addLine((Object) province);
  }

  private void drawCustomerAddress(CellRow row) throws SQLException {
    String name = queryResult.getString("CX.NOMBREF");
    String name2 = queryResult.getString("CX.NOMBREC");
    String addr1 = queryResult.getString("CX.DOMICILIO");
    String addr2 = queryResult.getString("CX.DOMICILIO2");
    String postCode = queryResult.getString("CX.CPOSTAL");
    String city = queryResult.getString("CX.POBLACION");
    String province = queryResult.getString("CX.PROVINCIA");
    String country = queryResult.getString("CX.PAIS");
    TextCell cell = report.layout.customerAddressCell.copy();
    row.add(cell);
    // Unlike the bank block, every customer line is optional, so the cell can stay empty.
    if (name != null)
      cell.addLine((Object) name);
    if (name2 != null)
      cell.addLine((Object) name2);
    if (addr1 != null)
      cell.addLine((Object) addr1);
    if (addr2 != null)
      cell.addLine((Object) addr2);
    if (postCode != null && city != null)
      cell.addLine((Object) (postCode + "  " + city));
    else {
      if (postCode != null)
        cell.addLine((Object) postCode);
      if (city != null)
        cell.addLine((Object) city);
    }
    // Province and country go through append instead of addLine, and are joined by '  -  ' only
    // when both exist.
    if (province != null) {
      cell.append(province);
      if (country != null)
        cell.append("  -  ");
    }
    if (country != null)
      cell.append(country);
  }

}
