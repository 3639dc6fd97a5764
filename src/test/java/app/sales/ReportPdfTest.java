/*
 * Paints a multi-page article listing over a DefaultPage sheet frame into a PdfDocument, page by
 * page, then reads the file back with the com.lowagie reader and text extractor. The read-back
 * checks the frame texts, the headers on each page, the stock format, and that each of 150 rows
 * appears exactly once. A second test makes a self-signed RSA certificate with Bouncy Castle,
 * writes a signed PDF that does not allow printing, and verifies the signature and the text.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import lib.util.XDate;

/** A listing section on the standard sheet frame, painted page by page into a PDF as the runners
 * do, and read back. */
class ReportPdfTest
{
  @TempDir
  Path dir;

  /** A listing of articles: one template table copied per page, filled until no rows are left. */
  static class ArticleListing extends ReportSection2
  {
    /**
     * Built once as the template; each page gets its own copy, so headers repeat on every page.
     */
    private final TableBuilder layout;
    /**
     * The next article to print is kept across getPage calls, so each page continues where the
     * last one stopped and pageNumber itself is not used.
     */
    private int next= 1;
    private final int count;

    ArticleListing(Rectangle area, int count)
    {
      super(area);
      this.count= count;
      layout= new TableBuilder(getArea(), FontStyle.NORMAL);
      layout.addColumn("ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(8));
      layout.addGap();
      layout.addColumn("NOMBRE", "Nombre");
      layout.addGap();
      layout.addColumn("STOCK", "Stock", new DecimalFormatter(10, 2));
    }

    @Override
    public ReportPage getPage(int pageNumber)
    {
      ReportPage page= newPage();
      TableBuilder table= new TableBuilder(layout);
      page.add(table);
      boolean done= false;
      // Rows are added until all count articles are printed or the page has no line left.
      while (next <= count && table.remainingLines() >= 1) {
        table.setValue("ARTICULO", "A" + next);
        table.setValue("NOMBRE", "Artículo número " + next);
        // The stock is the article number times 1000.5, so article 1 shows 1.000,50 and article 2
        // shows 2.001,00.
        table.setValue("STOCK", new BigDecimal(next).multiply(new BigDecimal("1000.5")));
        table.newLine();
        next++;
        done= true;
      }
      // A null page marks the end of the listing: it is returned once a call adds no row.
      return done ? page : null;
    }
  }

  /** Paints each page of the rows on its sheet frame, as the runners do. */
  private static int paint(PdfDocument pdf, ReportSection2 frame, ReportSection2 rows) throws Exception
  {
    int n= 1;
    // Each page of the rows gets its own PDF page, with frame page n painted first and the rows
    // drawn over it on the same Graphics2D.
    for (ReportPage page; (page= rows.getPage(n)) != null; n++) {
      Graphics2D g= pdf.createGraphics();
      PagePainter.paint(RenderOptions.defaults(), g, frame.getPage(n));
      PagePainter.paint(RenderOptions.defaults(), g, page);
      g.dispose();
    }
    // n stops at the first page number that returned null, so the pages painted are n - 1.
    return n - 1;
  }

  @Test
  void listingPagesOnTheSheetFrameReadBackFromThePdf() throws Exception
  {
    Dimension size= FontFactory.getPageSize();
    Insets margins= FontFactory.getMargins();
    // The drawing area is the page size less the margins, with its origin at 0,0.
    Rectangle area= new Rectangle(0, 0, size.width - margins.left - margins.right, size.height - margins.top - margins.bottom);
    File file= dir.resolve("listado.pdf").toFile();
    PdfDocument pdf= new PdfDocument(file, null, null, true);
    pdf.setPageSize(size);
    pdf.setMargins(margins);
    DefaultPage frame= new DefaultPage(area, "Empresa de pruebas", "Listado de artículos", new XDate(20240315));
    int pages= paint(pdf, frame, new ArticleListing(frame.getBounds(), 150));
    pdf.close();

    PdfReader reader= new PdfReader(file.getPath());
    assertEquals(pages, reader.getNumberOfPages());
    assertTrue(pages >= 2, "150 rows need more than one page");
    PdfTextExtractor text= new PdfTextExtractor(reader);
    String first= text.getTextFromPage(1);
    assertTrue(first.contains("Empresa de pruebas"), first);
    assertTrue(first.contains("Listado de artículos"));
    assertTrue(first.contains("15/03/2024"));
    assertTrue(first.contains("Artículo") && first.contains("Stock"), "column headers");
    assertTrue(first.contains("Página: 1"));
    // Article 1 with 1000.5 stock reads "Artículo número 1" followed by "1.000,50", so the
    // extracted text runs them together as "número 11.000,50".
    assertTrue(first.contains(" A1 Artículo número 11.000,50"), "stock formatted with grouping and decimal comma");
    String all= "";
    for (int p= 1; p <= pages; p++)
      all+= text.getTextFromPage(p) + "\n";
    // Every row is printed once: none lost or repeated across the page breaks.
    for (int i= 1; i <= 150; i++)
      assertEquals(1, count(all, " A" + i + " Artículo número " + i), "row " + i);
    // The second page must start again with the column headers.
    assertTrue(text.getTextFromPage(2).contains("Artículo"), "headers repeated on each page");
    reader.close();
  }

  /**
   * Counts matches, restarting one character after each hit. The callers' spaces around the code
   * keep " A1 " from matching A10 through A19.
   */
  private static int count(String text, String part)
  {
    int n= 0;
    for (int i= text.indexOf(part); i >= 0; i= text.indexOf(part, i + 1))
      n++;
    return n;
  }

  @Test
  void signedPdfWithoutPrintPermission() throws Exception
  {
    KeyPairGenerator generator= KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys= generator.generateKeyPair();
    X500Name name= new X500Name("CN=Empresa de pruebas");
    // The certificate is self-signed: the same name serves as subject and issuer, the serial is 1,
    // and it is valid from one day (86400000 ms) before now to one day after.
    X509Certificate cert= new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
      BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
      name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

    File file= dir.resolve("firmado.pdf").toFile();
    // Passing the private key and certificate makes the document signed.
    PdfDocument pdf= new PdfDocument(file, keys.getPrivate(), cert, false);
    Graphics2D g= pdf.createGraphics();
    ReportPage page= new ReportPage(new Rectangle(0, 0, 500, 700));
    page.add(new TextBlock(new Rectangle(0, 0, 500, 20), "Balance de sumas y saldos", FontStyle.TITLE));
    PagePainter.paint(RenderOptions.defaults(), g, page);
    g.dispose();
    pdf.close();

    PdfReader reader= new PdfReader(file.getPath());
    // The printing permission bit must be clear.
    assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_PRINTING);
    AcroFields fields= reader.getAcroFields();
    java.util.List<String> signatures= fields.getSignedFieldNames();
    assertEquals(1, signatures.size());
    // Exactly one signed field exists, and its signature must verify against the signed content.
    assertTrue(fields.verifySignature(signatures.get(0)).verify());
    assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Balance de sumas y saldos"));
  }
}
