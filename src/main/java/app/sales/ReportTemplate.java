package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.Procedure;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * Generador de informes.
 *
 * <p>Los parámetros del informe se obtienen de una {@link DataRow} mediante
 * {@link #getParameters(DataRow)}. La implementación debe generar el informe
 * en {@link #render(Rectangle,XMap)}; opcionalmente puede crear una consulta
 * con {@link #createQuery(Connection,XMap)}, escribir el informe mediante
 * {@link #renderToFile(lib.io.OutputChannel,XMap)} o crear un adjunto con
 * {@link #createAttachment(XMap,byte[],byte[])}.</p>
 */
public abstract class ReportTemplate extends Procedure {
  /** Nombre y título de la hoja. */
  private String sheetName, sheetTitle;
  /** Consulta asignada, o {@code null} si no tiene consulta. */
  private SQLQuery query;
  /** Función que crea un documento a partir de un fichero. */
  private Function documentFactory;
  /** Indica si el informe es imprimible. */
  private boolean printable = true;
  /** Indica si se desea ajustar al tamaño de página (por defecto, sí). */
  private boolean fitToPage = true;
  /** Tamaño de página, expresado en puntos. */
  private Dimension pageSize = FontFactory.getPageSize();
  /** Margen de página, expresado en puntos. */
  private Insets pageMargins = FontFactory.getMargins();
  /** Margen nulo. */
  private static final Insets NO_MARGINS = new Insets(0, 0, 0, 0);

  /**
   * Establece el tamaño disponible para el renderizado.
   * @param width ancho en puntos
   * @param height alto en puntos
   */
  public void setPageSize(int width, int height) {
    pageSize = new Dimension(width, height);
  }

  /**
   * Establece el margen usable para el renderizado.
   * @param top margen superior en puntos
   * @param left margen izquierdo en puntos
   * @param bottom margen inferior en puntos
   * @param right margen derecho en puntos
   */
  public void setPageMargins(int top, int left, int bottom, int right) {
    pageMargins = new Insets(top, left, bottom, right);
  }

  /**
   * Devuelve el tamaño de página.
   */
  public Dimension getPageSize() {
    return new Dimension(pageSize);
  }

  /**
   * Devuelve el margen de página.
   */
  public Insets getPageMargins() {
    return new Insets(pageMargins.top, pageMargins.left,
                      pageMargins.bottom, pageMargins.right);
  }

  /**
   * Devuelve el área imprimible.
   */
  public Rectangle getPrintableArea() {
    return new Rectangle(0, 0,
      pageSize.width - pageMargins.left - pageMargins.right,
      pageSize.height - pageMargins.top - pageMargins.bottom);
  }

  /**
   * Restablece los márgenes a su valor nulo.
   */
  public void resetPageMargins() {
    pageMargins = NO_MARGINS;
  }

  /**
   * Indica si el informe es imprimible.
   */
  public boolean isPrintable() {
    return printable;
  }

  /**
   * Pide que se ajuste el informe al tamaño de página.
   * Por defecto, sí.
   */
  public void setFitToPage(boolean fitToPage) {
    this.fitToPage = fitToPage;
  }

  /**
   * Indica si el informe está pedido que se ajuste al tamaño de página.
   * Por defecto, sí.
   */
  public boolean isFitToPage() {
    return fitToPage;
  }

  /**
   * Indica el título para la hoja generada.
   */
  public void setSheetTitle(String title) {
    this.sheetTitle = title;
  }

  /**
   * Indica el nombre para la hoja generada.
   */
  public void setSheetName(String name) {
    this.sheetName = name;
  }

  /**
   * Devuelve el nombre de la hoja generada.
   */
  public String getSheetName() {
    return sheetName;
  }

  /**
   * La implementación puede construir la consulta a ejecutar antes de generar
   * el informe.
   * @param connection conexión con la que se creará la consulta
   * @param parameters parámetros de configuración
   * @return {@code null} si no hay consulta.
   */
  public SQLQuery createQuery(Connection connection,
                              XMap parameters) {
    return null;
  }

  /**
   * Crea la consulta a partir de los parámetros de la fila.
   */
  public SQLQuery createQuery(Connection connection,
                              DataRow row) {
    return createQuery(connection, getParameters(row));
  }

  /**
   * Establece la consulta.
   * @param query consulta o {@code null}
   */
  public void setQuery(SQLQuery query) {
    this.query = query;
  }

  /**
   * Devuelve la consulta asignada.
   * @return consulta asignada o {@code null}
   */
  public SQLQuery getQuery() {
    return query;
  }

  /**
   * Genera el informe.
   * @param inputArea tamaño de página
   * @param parameters parámetros del informe
   * @throws SQLException ya sea por excepción de la conexión subyacente o por
   * error lógico de la aplicación
   */
  public abstract ReportSection2 render(Rectangle inputArea, XMap parameters)
    throws SQLException;

  /**
   * Genera el informe con los parámetros de la fila, usando la conexión dada.
   * @param inputArea tamaño de página
   * @param connection conexión a usar
   * @param row fila con datos
   * @throws SQLException ya sea por excepción de la conexión subyacente o por
   * error lógico de la aplicación
   */
  public final ReportSection2 render(Rectangle inputArea, Connection connection,
      DataRow row) throws SQLException {
    if (getConnection() != connection) setConnection(connection);
    return render(inputArea, getParameters(row));
  }

  public ReportSection2 createSheet(Rectangle inputArea, XMap parameters) {
    return new DefaultPage(inputArea, sheetName, sheetTitle);
  }

  public final ReportSection2 createSheet(Rectangle inputArea,
                                          Connection connection, DataRow row) {
    if (getConnection() != connection) setConnection(connection);
    return createSheet(inputArea, getParameters(row));
  }

  /**
   * Escribe el informe en un fichero.
   * @throws IOException error de acceso al dispositivo
   */
  public RowReader renderToFile(lib.io.OutputChannel file, XMap parameters)
    throws IOException, SQLException {
    return null;
  }

  /**
   * Escribe el informe en un fichero.
   * @throws IOException error de acceso al dispositivo
   */
  public RowReader renderToFile(lib.io.OutputChannel file,
      Connection connection, DataRow row)
      throws IOException, SQLException {
    if (getConnection() != connection) setConnection(connection);
    return renderToFile(file, getParameters(row));
  }

  /**
   * Genera un mapa con los parámetros del informe a partir de la fila.
   * @param row fila con datos
   * @return los parametros como pares clave-valor
   */
  public XMap getParameters(DataRow row) {
    return row.toMap();
  }

  /**
   * Devuelve el servicio de envío de e-mail.
   * @return el servicio, o {@code null} si no está configurado
   */
  public SmtpMailer createMailer() {
    return null;
  }

  /**
   * Establece la función de composición.
   */
  public void setDocumentFactory(Function factory) {
    this.documentFactory = factory;
  }

  /**
   * Crea un documento PDF a partir de un fichero.
   */
  protected final PdfDocument toDocument(File buffer) {
    return (PdfDocument)documentFactory.apply(buffer);
  }

  /**
   * Crea un fichero adjunto.
   */
  public File createAttachment(XMap parameters, byte[] documentHash,
      byte[] vatHash) throws IOException, SQLException {
    return null;
  }

  /**
   * Se invoca tras enviar el informe y su adjunto.
   */
  public void onSent(File pdf, File attachment) throws IOException, SQLException {
  }

  /**
   * Cierra la consulta asignada.
   */
  @Override
  public void close() {
    closeQuietly((AutoCloseable)query);
    query = null;
  }
}
