package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import lib.io.FileUtils;
import lib.util.SmtpMailer;
import lib.util.XMap;

/** Genera en el servidor el PDF de un documento (ReportTemplate) para enviarlo por correo o
 * guardarlo, con su adjunto (la factura electrónica). Se ejecuta dentro de otro procedimiento
 * (attach). */
public class ReportGenerator extends Procedure implements AutoCloseable
{
  private ReportTemplate template;
  private File output;

  /** Genera el PDF del documento con los parámetros dados.
   * @param provider Certificado del emisor, para el adjunto.
   * @param buyer Certificado del receptor, para el adjunto.
   * @param sign Si el adjunto se firma. */
  public void generate(ReportTemplate template, XMap params, byte[] provider, byte[] buyer, boolean sign)
    throws IOException, SQLException
  {
    deleteOutput();
    this.template= template;
    template.attach(this);
    SQLQuery query= template.createQuery(getConnection(), params);
    if (query != null && query != template.getQuery())
      template.setQuery(query);
    Rectangle area= template.getPrintableArea();
    ReportSection2 sheet= template.createSheet(new Rectangle(area.getSize()), params);
    ReportSection2 rows= template.render(sheet == null ? new Rectangle(area.getSize()) : sheet.getBounds(), params);
    output= File.createTempFile("doc_", ".pdf");
    try (PdfDocument pdf= new PdfDocument(output, null, null, true)) {
      pdf.setPageSize(template.getPageSize());
      pdf.setMargins(template.getPageMargins());
      for (int n= 1; ; n++) {
        ReportPage page= rows.getPage(n);
        if (page == null)
          break;
        Graphics2D g= pdf.createGraphics();
        if (sheet != null) {
          ReportPage frame= sheet.getPage(n);
          if (frame != null)
            PagePainter.paint(RenderOptions.defaults(), g, frame);
        }
        PagePainter.paint(RenderOptions.defaults(), g, page);
        g.dispose();
      }
    }
    finally {
      rows.dispose();
      if (sheet != null)
        sheet.dispose();
    }
  }

  /** El PDF generado. */
  public File getOutputFile()
  {
    return output;
  }

  /** El adjunto del documento (p.ej. la factura electrónica), o null. */
  public File createAttachment(XMap params, byte[] provider, byte[] buyer) throws IOException, SQLException
  {
    return template.createAttachment(params, provider, buyer);
  }

  public SmtpMailer createMailer()
  {
    return template.createMailer();
  }

  /** Tras enviar el documento. */
  public void onSent(File pdf, File attachment) throws IOException, SQLException
  {
    template.onSent(pdf, attachment);
  }

  private void deleteOutput()
  {
    if (output != null)
      FileUtils.deleteRecursively(output);
    output= null;
  }

  @Override
  public void close()
  {
    if (template != null)
      template.close();
    template= null;
  }
}
