/*
 * Checks the layout rules that listings rely on: column placement and row filling in TableBuilder,
 * splitting of the page into boxes in PageLayout and LayoutBox, and the number and date
 * formatters. It also paints the invoice QR block into an image and decodes it with ZXing to prove
 * it carries its text unchanged.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The layout rules the listings rest on, and the invoice QR code read back from its pixels. */
class ReportLayoutTest
{
  @Test
  void templateColumnsShareTheWidthAndPagesFillRowByRow()
  {
    // The area starts at x 10, yet the code column is expected at x 0, so column bounds are
    // measured from the table's own left edge.
    TableBuilder template= new TableBuilder(new Rectangle(10, 20, 400, 100), FontStyle.NORMAL);
    template.addColumn("CODIGO", "Código", new IntColumnFormat(6));
    template.addGap(10);
    // Negative widths are weights of the width left over: -1 and -3 split it 1:3.
    template.addColumn("NOMBRE", "Nombre", -1);
    template.addColumn("NOTA", "Nota", -3);
    template.endGroup();
    template.addColumn("TOTAL", 0, 100, Alignment.RIGHT);
    ArrayList<String> rows= new ArrayList<>(java.util.List.of("CODIGO", "NOMBRE", "NOTA"));
    template.addColumns(rows);

    Rectangle code= template.getColumnBounds("CODIGO");
    Rectangle name= template.getColumnBounds("NOMBRE");
    Rectangle note= template.getColumnBounds("NOTA");
    // The code column comes first, its width taken from its six-digit integer format.
    assertEquals(0, code.x);
    assertEquals(code.width + 10, name.x, "gap after the code");
    assertEquals(name.x + name.width, note.x);
    // The flexible columns split what is left 1:3 and reach the right edge.
    assertEquals(400, note.x + note.width, 1);
    // A tolerance of 3 allows for rounding when the leftover width is split into quarters.
    assertEquals(3 * name.width, note.width, 3);

    // Each page copies the template, so filling a page never changes the template's used height.
    TableBuilder page= new TableBuilder(template);
    int afterHeader= page.getUsedHeight();
    assertTrue(afterHeader > 0, "each page starts with the column headers of the last layout line");
    int lines= page.remainingLines();
    page.setValue("NOMBRE", "uno");
    page.setValue("NOMBRE", "dos");  // a second value for the same column prints the first row
    // One line used: the second value for the same column printed the row holding the first.
    assertEquals(lines - 1, page.remainingLines());
    page.newLine();
    // newLine prints the pending row and uses another line.
    assertEquals(lines - 2, page.remainingLines());
    // The template is not touched by its pages.
    assertEquals(0, template.getUsedHeight());
    assertEquals(afterHeader, new TableBuilder(template).getUsedHeight());
    // An unknown column throws with setValue, while setIfPresent ignores it.
    assertThrows(IllegalArgumentException.class, () -> page.setValue("NO_EXISTE", 1));
    page.setIfPresent("NO_EXISTE", 1);
  }

  /** The document layout of the invoices: a page box split into a header, the line table and a
   * footer, the line table's titles drawn once and its rows written below them. */
  @Test
  void documentBoxSplitsThePageAndTheLineTableFillsBelowItsTitles()
  {
    PageLayout lines= new PageLayout(FontStyle.TABLE);
    lines.addColumn("ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(15));
    lines.addColumn("NOMBRE", "Concepto", -1);
    lines.addColumn("IMPORTE", "Importe", new DecimalFormatter(8, 2));
    LayoutItem header= new LayoutItem();
    LayoutBox side= new LayoutBox(false);
    LayoutItem left= new LayoutItem();
    LayoutItem right= new LayoutItem();
    side.add(left, -1);
    side.add(right, -3);
    LayoutBox page= new LayoutBox(new Rectangle(0, 0, 500, 700), true);
    page.add(header, 100);
    page.addGap();
    page.add(lines, -1);
    page.add(side, 60);
    // Vertically, the header takes 100 and the side box 60 at the bottom (700 - 60 = 640). The gap
    // takes 6, so the flexible table runs from 106 to 640.
    page.arrange();

    assertEquals(new Rectangle(0, 0, 500, 100), header.getBounds());
    assertEquals(new Rectangle(0, 640, 500, 60), side.getBounds());
    Rectangle table= lines.getBounds();
    assertEquals(106, table.y, "under the header and the gap");
    assertEquals(640, table.y + table.height);
    // The horizontal side box splits 500 in the ratio 1:3, giving 125 and 375.
    assertEquals(125, left.getBounds().width);
    assertEquals(375, right.getBounds().width);

    Rectangle body= lines.getTableArea();
    assertTrue(body.y > table.y, "the rows start under the titles");
    int count= lines.getLineCount();
    // The line count is the body height divided by the row height, rounded down by integer
    // division.
    assertEquals(body.height / lines.getRowHeight(), count);
    Rectangle amount= lines.getColumnArea("IMPORTE");
    assertEquals(500, amount.x + amount.width, 1);

    TableBuilder rows= lines.createTable();
    // A table created from the layout starts with no used height, because the titles are drawn by
    // the layout itself.
    assertEquals(0, rows.getUsedHeight(), "titles are not repeated in the rows");
    for (int i= 0; i < count; i++) {
      rows.setValue("NOMBRE", "línea " + i);
      rows.setValue("IMPORTE", BigDecimal.ONE);
      rows.newLine();
    }
    // Filling exactly the counted lines leaves none remaining.
    assertEquals(0, rows.remainingLines());
    assertEquals(rows.getTableBounds().y, body.y);
  }

  @Test
  void amountsDatesAndCodesAreFormattedTheSpanishWay()
  {
    DecimalFormatter amount= new DecimalFormatter(10, 2);
    // Dots group thousands and a comma marks decimals, and the value is cut to two decimals:
    // 1234567.891 gives 1.234.567,89.
    assertEquals("1.234.567,89", amount.format(new BigDecimal("1234567.891")));
    assertEquals("-0,50", amount.format(new BigDecimal("-0.5")));
    // A null amount prints as an empty string rather than failing.
    assertEquals("", amount.format(null));
    amount.setDecimalComma(false);
    assertEquals("1,234.50", amount.format(new BigDecimal("1234.5")));
    DecimalFormatter units= new DecimalFormatter(8, 3);
    units.setMinDecimals(0);
    // With minDecimals 0, trailing zeros are dropped: 12.000 gives 12 and 12.500 gives 12,5.
    assertEquals("12", units.format(new BigDecimal("12.000")));
    assertEquals("12,5", units.format(new BigDecimal("12.500")));
    assertEquals("7", new IntColumnFormat(6).format(7L));
    // The date prints as two-digit day, month and year separated by slashes.
    assertEquals("05/01/24", new DateFormatter(true).format(new lib.util.XDate(20240105)));
  }

  @Test
  void invoiceQrCodeReadsBackItsText() throws Exception
  {
    String url= "https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQR?nif=B12345678&numserie=2024-A.15&fecha=05-01-2024&importe=121.00";
    // A white background painted under black marks gives the binarizer dark modules on a light
    // field.
    BufferedImage image= new BufferedImage(300, 360, BufferedImage.TYPE_INT_RGB);
    Graphics2D g= image.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 300, 360);
    g.setColor(Color.black);
    new QrCodeBlock(0, 0, 300, 360, "QR tributario:", "VERI*FACTU", url).paint(g);
    g.dispose();
    // A scansize of 300 equals the image width, so pixels is laid out row by row, as
    // RGBLuminanceSource expects.
    int[] pixels= image.getRGB(0, 0, 300, 360, null, 0, 300);
    BinaryBitmap bitmap= new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 360, pixels)));
    assertEquals(url, new QRCodeReader().decode(bitmap).getText());
  }
}
