/*
 * Writes a PDF with the com.lowagie library, drawing one page per Graphics2D. The first
 * createGraphics call opens the document and each later call starts a new page; close finishes the
 * file. When a key is given or printing is not allowed, the pages go to a temporary file. close
 * then rewrites that file through a PdfStamper, signing and/or encrypting it, and moves the result
 * over the target. Otherwise the pages are written straight to the target. The page size must be
 * set before the first createGraphics call, because later calls change only the size of the
 * Graphics2D, not the page.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

/** Documento PDF que se escribe dibujando cada página en un Graphics2D (createGraphics). Al
 * cerrarlo se firma con la clave y el certificado dados, y si no se permite imprimir se protege con
 * esos permisos. */
public class PdfDocument implements AutoCloseable
{
  private final File file;
  private final PrivateKey key;
  private final X509Certificate certificate;
  private final boolean allowPrinting;
  private Dimension pageSize= FontFactory.getPageSize();
  private Insets margins= FontFactory.getMargins();
  private File rawFile;
  private OutputStream stream;
  private Document document;
  private PdfWriter writer;
  private boolean closed;

  public PdfDocument(File file, PrivateKey key, X509Certificate certificate, boolean allowPrinting)
  {
    this.file= file;
    this.key= key;
    this.certificate= certificate;
    this.allowPrinting= allowPrinting;
  }

  public void setPageSize(Dimension value)
  {
    // The value is copied, so later changes to the caller's Dimension do not affect this document.
    pageSize= new Dimension(value);
  }

  public void setMargins(Insets value)
  {
    margins= (Insets) value.clone();
  }

  public File getFile()
  {
    return file;
  }

  /** Empieza una página nueva y devuelve su Graphics2D, en puntos, con el origen en la esquina del
   * área imprimible. Hay que liberarlo (dispose) antes de pedir la página siguiente. */
  public Graphics2D createGraphics()
  {
    try {
      if (document == null) {
        // A second pass must read this output and write another file, so it cannot be the target
        // itself.
        rawFile= signed() ? File.createTempFile("pdf_", ".tmp") : file;
        stream= new FileOutputStream(rawFile);
        // The document margins are zero because the margins are applied by translating the
        // Graphics2D instead.
        document= new Document(new Rectangle(pageSize.width, pageSize.height), 0, 0, 0, 0);
        writer= PdfWriter.getInstance(document, stream);
        document.open();
      }
      else
        document.newPage();
      PdfContentByte content= writer.getDirectContent();
      Graphics2D g= content.createGraphics(pageSize.width, pageSize.height, new DefaultFontMapper());
      // With left and top margins of 36, a point drawn at (0,0) lands 36 points in from the
      // top-left corner of the page.
      g.translate(margins.left, margins.top);
      return g;
    }
    catch (DocumentException | IOException ex) {
      // DocumentException is wrapped, so callers only have to handle UncheckedIOException.
      throw new UncheckedIOException(ex instanceof IOException ? (IOException) ex : new IOException(ex));
    }
  }

  private boolean signed()
  {
    // True whenever a second pass is needed, which also covers print protection with no signature.
    return key != null || !allowPrinting;
  }

  @Override
  public void close()
  {
    try {
      finish();
    }
    catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void finish() throws IOException
  {
    if (closed)
      return;
    // The flag is set before any work, so a second close, or a close after a failure, does
    // nothing.
    closed= true;
    if (document == null)
      createGraphics().dispose();  // Un PDF necesita al menos una página.
    document.close();
    stream.close();
    if (!signed())
      return;
    PdfReader reader= null;
    File result= null;
    try {
      reader= new PdfReader(rawFile.getPath());
      result= File.createTempFile("pdf_", ".tmp");
      try (OutputStream out= new FileOutputStream(result)) {
        // '\0' keeps the PDF version of the file that was read.
        PdfStamper stamper= key != null ? PdfStamper.createSignature(reader, out, '\0')
          : new PdfStamper(reader, out);
        if (!allowPrinting) {
          // The user password is null, so the file opens without one. The owner password is random
          // and is not kept anywhere.
          byte[] owner= new byte[16];
          new SecureRandom().nextBytes(owner);
          // Only copying and screen readers are granted; printing is left out.
          stamper.setEncryption(null, owner, PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_SCREENREADERS,
            PdfWriter.ENCRYPTION_AES_128);
        }
        if (key != null) {
          PdfSignatureAppearance appearance= stamper.getSignatureAppearance();
          appearance.setCrypto(key, new Certificate[] { certificate }, null, PdfSignatureAppearance.WINCER_SIGNED);
        }
        stamper.close();
      }
      Files.move(result.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (DocumentException ex) {
      throw new IOException(ex);
    }
    finally {
      if (reader != null)
        reader.close();
      if (result != null)
        result.delete();
      // In the signed case rawFile is the temporary first-pass file. After a successful move,
      // result no longer exists, so deleting it does nothing.
      rawFile.delete();
    }
  }
}
