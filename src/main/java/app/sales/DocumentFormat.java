package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What the order and offer print formats read alike from their format row: the page and its margins,
 * the number formats, the letterhead with the address block of the first page, the sheet frame that
 * closes the lines table with the foot texts, and the foot with the fields, the signature and the
 * total box that the last page of a copy shows at the foot of the lines.
 */
abstract class DocumentFormat
{
  final Dimension pageSize;
  final Insets margins;
  final DecimalFormatter amountFormat, percentFormat;
  /** The sheet, inside the margins, that the format fills from the top. */
  final LayoutBox content;

  DocumentFormat(Rectangle paper, ResultSet row) throws SQLException
  {
    amountFormat= new DecimalFormatter(10, 2, true);
    amountFormat.setDecimalComma(row.getBoolean("COMADECIMAL"));
    percentFormat= new DecimalFormatter(5, -1, false);
    percentFormat.setDecimalComma(row.getBoolean("COMADECIMAL"));
    pageSize= new Dimension(paper.width, paper.height);
    margins= new Insets(FontFactory.toPoints((Number) row.getObject("PAGMARSUP")),
      FontFactory.toPoints((Number) row.getObject("PAGMARIZQ")),
      FontFactory.toPoints((Number) row.getObject("PAGMARINF")),
      FontFactory.toPoints((Number) row.getObject("PAGMARDER")));
    content= new LayoutBox(new Rectangle(0, 0,
      paper.width - margins.left - margins.right, paper.height - margins.top - margins.bottom), true);
  }

  /** Adds the letterhead to the sheet and, on the first page, the address block under it, which it returns. */
  PageLayout letterhead(ResultSet row, boolean first) throws SQLException
  {
    PageLayout address= null;
    if (first) {
      address= new PageLayout(FontStyle.NORMAL);
      address.setTitled(false);
      address.addColumn("TEXTO", null, -1);
    }
    letterhead(row, address);
    return address;
  }

  /** Adds the letterhead to the sheet, with the address block under it when one is given. */
  void letterhead(ResultSet row, LayoutItem address) throws SQLException
  {
    LayoutBox top= new LayoutBox(false);
    String title= row.getBoolean("XTITULO") ? row.getString("TITULO") : null;
    top.add(new LetterheadBlock(row.getString("M.MEMBRETN"), row.getString("M.MEMBRETR"),
      image(row, "L.IMAGEN"), title), -1);
    if (address != null) {
      top.addGap();
      top.add(address, -1);
    }
    content.add(top, 110);
    content.addGap();
  }

  /** Adds the lines table and the foot texts to the sheet and returns the sheet as a page frame. */
  FormCanvas frame(ResultSet row, PageLayout lines) throws SQLException
  {
    ReportJob.applyFormat(lines, FontParser.parse(row.getString("FONTOBSERV")));
    content.add(lines, -1);
    for (String foot : new String[] { row.getString("PIE1"), row.getString("PIE2") })
      if (foot != null) {
        content.addSpace(1);
        content.add(new TextBlock(foot, FontStyle.FOOTER), 19);
      }
    content.arrange();
    FormCanvas frame= new FormCanvas(new Rectangle(pageSize));
    frame.add(content.build());
    return frame;
  }

  /**
   * The foot of the lines, 6 lines high: the fields named that the format shows, the signature (with its
   * image and the agreement text where the format has them) and the total box under the title column.
   */
  FormCanvas foot(ResultSet row, PageLayout lines, FieldListSpec fields, String[] names, boolean signed,
    PaddedBox totalBox, String totalTitle) throws SQLException
  {
    for (String name : names)
      if (row.getBoolean("X" + name))
        fields.addField(name, row.getString(name) + ":");
    LayoutBox foot= new LayoutBox(false);
    foot.add(fields, -2);
    foot.addGap();
    LayoutBox signature= new LayoutBox(true);
    signature.add(new TextBlock(row.getString("FIRMA"), FontStyle.LABEL), 12);
    ByteSource signatureImage= signed ? image(row, "F.IMAGEN") : null;
    signature.add(signatureImage == null ? new LayoutItem() : new ImageBox(signatureImage), -1);
    if (signed && row.getBoolean("XCONFORME"))
      signature.add(new TextBlock(row.getString("CONFORME"), FontStyle.LABEL), 12);
    foot.add(signature, -1);
    foot.addGap();
    LayoutBox total= new LayoutBox(true);
    total.add(new TextBlock(row.getString(totalTitle), FontStyle.TOTAL), 15);
    totalBox.setBorderWidths(1, 1, 1, 1);
    totalBox.setPadding(2, 4, 2, 4);
    total.add(totalBox, 24);
    foot.add(total, -1);
    LayoutBox footArea= new LayoutBox(lines.getTableArea(), true);
    footArea.addSpace(-1);
    footArea.add(foot, 6 * lines.getRowHeight());
    footArea.arrange();
    FormCanvas canvas= new FormCanvas(new Rectangle(pageSize));
    canvas.add(foot.build());
    return canvas;
  }

  /** Adds the column of the lines named to the table where the format shows it. */
  static void addLineColumn(PageLayout lines, ResultSet row, String name, ColumnFormat format) throws SQLException
  {
    if (row.getBoolean("X" + name))
      lines.addColumn(name, row.getString(name), format);
  }

  /** The image of a logo column, or null. */
  static ByteSource image(ResultSet row, String column) throws SQLException
  {
    byte[] bytes= row.getBytes(column);
    return bytes == null ? null : new ByteSource(bytes);
  }
}
