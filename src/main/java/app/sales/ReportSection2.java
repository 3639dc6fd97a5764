package app.sales;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

/** Sección paginada de un informe: dentro de su área, entrega una página por cada número de
 * página (empezando por 1) hasta que devuelve null. */
public abstract class ReportSection2
{
  private final Rectangle area;
  int pageCount;

  protected ReportSection2(Rectangle area)
  {
    this.area= new Rectangle(area);
  }

  /** Devuelve la página indicada (desde 1), o null si no hay más. */
  public abstract ReportPage getPage(int pageNumber) throws SQLException;

  /** Una página en blanco del tamaño del área. */
  public ReportPage newPage()
  {
    return new ReportPage(area);
  }

  /** El área de la sección. */
  public Rectangle getArea()
  {
    return new Rectangle(area);
  }

  /** El área que queda para el cuerpo del informe: toda el área, salvo en las secciones que
   * dibujan el marco de la hoja. */
  public Rectangle getBounds()
  {
    return getArea();
  }

  /** Total de páginas del informe, o 0 mientras no se conoce. */
  public int getPageCount()
  {
    return pageCount;
  }

  /** Para enviar cada documento en su propio PDF ("PDF separados" o correo): el PDF en el que se
   * dibujan las páginas siguientes, o null si la sección no separa documentos. */
  public PdfDocument createTempPdf() throws IOException
  {
    return null;
  }

  /** Se llama tras cada página dibujada en el PDF de createTempPdf: devuelve el mismo PDF si el
   * documento sigue, otro nuevo si la sección ha terminado (y enviado) el anterior, o null. */
  public PdfDocument attachAndSend(PdfDocument document) throws IOException, SQLException
  {
    return document;
  }

  /** Libera lo que la sección tenga abierto. */
  public void dispose()
  {
  }
}
