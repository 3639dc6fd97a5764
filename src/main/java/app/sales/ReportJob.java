package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XArray;

/** Clase base de los procesos que generan informes impresos o documentos
 * (generalmente con el contenido de una consulta SQL).
 */
public abstract class ReportJob
{
  /**
   * The context is held weakly, so this job does not keep it alive; once it is collected, getOwner
   * returns null and every method that calls through it throws NullPointerException.
   */
  private WeakReference owner;
  String title;
  JobFrame frame;
  DataDialog dialog;
  String mode;
  boolean showPreview= true;
  boolean keepOpen= true;
  boolean threaded= true;
  boolean hasOwner;
  int columnCount= 1;
  int rowCount= 1;
  Rectangle bounds;
  Dimension pageSize= FontFactory.getPageSize();
  Insets margins= FontFactory.getMargins();
  boolean portrait= true;
  /**
   * This is one shared instance, so after resetMargins, changing the fields of margins would
   * change them for every job that was reset.
   */
  private static final Insets NO_MARGINS= new Insets(0, 0, 0, 0);
  String destinationName;
  private ValueSource destination= new ValueHolder("Pantalla");
  private String fileName;
  private String fileExtension;

  public ReportJob(AppContext2 owner, String title)
  {
    this.owner= new WeakReference(owner);
    this.title= title;
    // This is fixed at construction and does not follow later changes to the parent context.
    this.hasOwner= owner.getParentContext() != null;
  }

  public void resetMargins() {
    margins= NO_MARGINS;
  }

  public void setPortrait(boolean value) {
    // The XOR swaps only on a real change, so repeated calls with the same value keep the page as
    // it is. For example, 210x297 becomes 297x210 on the first setPortrait(false) and stays that
    // way on the second.
    if (portrait ^ value) {
       portrait= value;

       // Intercambiar ancho y alto de la página.
       int v= pageSize.width;
       pageSize.width= pageSize.height;
       pageSize.height= v;
    }
  }

  public boolean isPortrait() {
    return portrait;
  }

  /** Indica si se debe mostrar un diálogo para la configuración de la
   * impresión antes de generar el informe.
   * @param value Si es true (valor por defecto), se muestra el diálogo.
   */
  public void setShowPreview(boolean value)
  {
    showPreview= value;
  }

  /** Fija el número de columnas reales de la página a imprimir.
   */
  public void setColumnCount(int value)
  {
    columnCount= value;
  }

  public void setRowCount(int value)
  {
    rowCount= value;
  }

  /** Indica si se debe mantener abierto el diálogo de impresión.
   * Sólo es posible si el proceso se ejecuta en un hilo separado.
   */
  public void setKeepOpen(boolean value)
  {
    keepOpen= value;
    // keepOpen requires threaded. setThreaded(false) followed by setKeepOpen(true) fails here when
    // assertions are enabled.
    assert !value || threaded;
  }

  /** Indica si el proceso se debe ejecutar en un hilo separado.
   */
  public void setThreaded(boolean value)
  {
    // Turning threading off also clears keepOpen, so keepOpen never stays true without threaded.
    if (!value)
      keepOpen= false;
    threaded= value;
  }

  public void setMode(String value)
  {
    mode= value;
  }

  public ValueSource createDestinationAccessor()
  {
    // The returned model reads and writes the mode field, not the destination model.
    return new OwnerAccessor(this);
  }

  public void setDestination(Object value)
  {
    // "Mail" is kept outside the destination model, so it never becomes a combo item. Any other
    // value clears it and goes into the model.
    if ("Mail".equals(value))
      destinationName= "Mail";
    else
    {
      destinationName= null;
      destination.setObject(value);
    }
  }

  public String getDestinationName()
  {
    // A name set through setDestination takes precedence over the model's value. The model's value
    // must be a String.
    return (destinationName != null) ? destinationName : (String) destination.getObject();
  }

  /** Crea la lista de destinos por defecto:
  * <ol>
  * <li>Pantalla</li>
  * <li>Impresora</li>
  * <li>PDF</li>
  * </ol>
 */
  public static ComboBox createDefaultDestinations()
  {
    return buildDestinations(false, false);
  }

  private static ComboBox buildDestinations(boolean pdfSeparated, boolean xls)
  {
    ComboBox destination= new ComboBox(false);
    destination.clear();
    destination.addItem("Pantalla");
    destination.addItem("Impresora");
    destination.addItem("PDF");
    if (pdfSeparated) {
      destination.addItem("PDF separados");
    }
    if (xls) {
      destination.addItem("Excel");
    }
    return destination;
  }

  public ComboBox getDestinationOptions()
  {
    // The first call replaces the default model with a combo through prepareOptions. Later calls
    // return that same combo.
    return (destination instanceof ComboBox) ? ((ComboBox)destination) : createOptions(false);
  }

/** Devuelve el ComboBox del destino después de inicializarlo.
  * @param import_ Si es true, se añade el destino "Excel".
 */
  public ComboBox createOptions(boolean import_)
  {
    return prepareOptions(false, import_);
  }

  public ComboBox prepareOptions(boolean pdfSeparated, boolean import_)
  {
    // Options can be prepared only once. buildPanel and createPanel always come through here, so
    // calling either of them twice, or after getDestinationOptions, throws.
    if (destination instanceof ComboBox)
      throw new AssertionError("El campo destino sólo se puede crear una vez.");

    // The current choice is read before the model is replaced, so a value set earlier with
    // setDestination carries over into the combo.
    String destinationName= getDestinationName();
    destination= buildDestinations(pdfSeparated, import_);
    // If setFileTarget runs after this, it adds the file option itself, so the option is added
    // exactly once either way.
    if (fileName != null) {
      ((ComboBox) destination).addOption(fileName, "File");
    }
    destination.setObject(destinationName);
    return (ComboBox) destination;
  }

  public JPanel createDestinationPanel()
  {
    FormPanel panel= new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow("Destino:", getDestinationOptions());
    return panel;
  }

  public JPanel createPanel(boolean import_)
  {
    return buildPanel(false, import_);
  }

  /** Crea un panel que permite elegir dónde generar el informe.
   */
  public JPanel buildPanel(boolean pdfSeparated, boolean import_)
  {
    prepareOptions(pdfSeparated, import_);
    return createDestinationPanel();
  }

  /** Añade la opción de dirigir el informe a un fichero.
   * @param fileExtension Extensión adecuada a los informes de este proceso.
   */
  public void setFileTarget(String fileName, String fileExtension)
  {
    if (fileName == null || fileExtension == null) {
      throw new NullPointerException();
    }
    // Only one file target is allowed per job.
    if (this.fileName != null) {
      throw new AssertionError("Ya se añadió el destino fichero.");
    }
    this.fileName= fileName;
    this.fileExtension= fileExtension;
    if (destination instanceof ComboBox) {
      ((ComboBox) destination).addOption(fileName, "File");
    }
  }

  /** Realiza el proceso asociado a una ventana si la hay o directamente en
   * caso contrario.
   */
  public void execute()
    throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    // A frame and a dialog are never both set. With neither, the job runs at once with null
    // parameters.
    if (frame != null) {
      assert dialog == null;
      frame.showFrame();
    }
    else if (dialog != null) {
      assert frame == null;
      dialog.open();
    }
    else {
      assert frame == null && dialog == null;
      launch(null);
    }
  }

  /** Realiza el proceso con los parámetros especificados.
   */
  public void execute(DataRow params)
    throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    launch(params);
  }

  void launch(DataRow params)
    throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    JobRunner runner= createRunner(params);
    // A threaded run starts the runner on its own thread. Otherwise the runner is run through the
    // owner's runTask.
    if (threaded) {
      runner.start();
    }
    else {
      setParameter(runner::run);
    }
  }

  /** Devuelve la ventana asociada o null si no la hay. */
  public JobFrame getFrame()
  {
    return frame;
  }

  public AppContext2 getOwner()
  {
    return (AppContext2) owner.get();
  }

  public String getOwnerName()
  {
    return getOwner().getName();
  }

  /** Cambia el título de la ventana.
   * @param value El nuevo título.
   */
  public void setTitle(String value)
  {
    title= value;
    if (frame != null) {
      assert dialog == null;
      frame.setTitle(value);
    }
    else if (dialog != null) {
      assert frame == null;
      dialog.setTitle(value);
    }
  }

  /** Devuelve el título de la ventana. */
  public String getTitle()
  {
    return title;
  }

  /** Define el nombre del documento a imprimir, por si éste difiere del
   * título de la ventana.
   * @param params Los parámetros que especificó el usuario.
   */
  public String getDocumentName(DataRow params)
  {
    return "documento";
  }

  /** Añade al generador el contenido de los campos.
   * @param query La consulta con los parámetros.
   * @param prefixLength Nº de caracteres del prefijo de los campos en el formulario.
   * @param fields Los campos a añadir.
   */
  public static void fillQueryParams(SQLQuery query, int prefixLength,
    ArrayList fields, TableBuilder builder)
  {
    // Every entry must be a String. The first prefixLength characters are removed to get the query
    // column; with prefixLength 2, "p_FECHA" reads "FECHA". A name shorter than the prefix throws
    // StringIndexOutOfBoundsException.
    for (String fieldName : (ArrayList<String>) fields) {
      builder.setValue(fieldName, query.get(fieldName.substring(prefixLength)));
    }
    builder.addFields(fields);
  }

  /** Añade al generador el contenido de los campos.
   * @param query La consulta con los parámetros.
   * @param fields Los campos a añadir.
   */
  public static void fillQueryParams(SQLQuery query, ArrayList fields,
    TableBuilder builder)
  {
    fillQueryParams(query, 0, fields, builder);
  }

  /** Establece el modelo de datos para este proceso.
   * @param con La conexión activa.
   * @param params Parámetros introducidos por el usuario en el formulario si
   * lo tiene.
   * @return Una consulta.
   */
  public SQLQuery createQuery(Connection con, DataRow params)
  {
    return null;
  }

  /** Construye el documento solicitado.
   * @param layout Dimensiones de la página.
   * @param con Conexión a la base de datos.
   * @param params Valores introducidos por el usuario en el formulario.
   * @return El documento con los valores obtenidos de la base de datos.
   */
  public ReportSection2 createPrintable(Rectangle layout, Connection con, DataRow params)
    throws SQLException
  {
    // Subclasses that produce a printable document must override this.
    throw new UnsupportedOperationException();
  }

  /** La página básica de este proceso.
   */
  public ReportSection2 createDefaultPage(Rectangle layout, Connection con,
    DataRow params)
  {
    return new DefaultPage(layout, getOwnerName(), getTitle());
  }

  /** Crea un objeto que permite escribir secuencialmente en el Stream.
   * @param stream El stream de salida indicado.
   * @param con La conexión con la base de datos si es necesario.
   * @param params Los parámetros introducidos por el usuario.
   */
  public RowReader createStreamWriter(lib.io.OutputChannel stream, Connection con,
    DataRow params)
    throws IOException, SQLException
  {
    return null;
  }

  public FileWriter createFileWriter(File file, Connection connection, DataRow params)
    throws FileNotFoundException, SQLException
  {
   return null;
  }

  /**
   * Crear el documento para escribir el informe. Por defecto no hay documento.
   * @return el documento asociado con el proceso.
   */
  public ReportTemplate createDocument()
  {
    return null;
  }

  public ReportTemplate createDocument(DataRow params)
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    return createDocument();
  }

  public JobRunner createRunner(DataRow params)
    throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
  {
    return new JobRunner(this, params);
  }

/** Crea el diálogo para enviar el documento generado por correo electrónico.
 */
  public FileChooser createMessage(DataRow params)
  {
    // This expects setFileTarget to have run first. Without it, fileName and fileExtension are
    // null and string concatenation writes them as "null".
    final String mailTitle= title + " - " + fileName;
    FileChooser messageDialog= new FileChooser();
    messageDialog.setTitle(mailTitle);
    messageDialog.setFileName(getDocumentName(params)+ '.' + fileExtension);
    messageDialog.setExtension(fileExtension);
    return messageDialog;
  }

  /** Define el tamaño y la posición de la ventana.
   * @param x Posición horizontal de la ventana en pixeles.
   * @param y Posición vertical de la ventana en pixeles.
   * @param width Ancho de la ventana en pixeles.
   * @param height Alto de la ventana en pixeles.
   */
  public void setBounds(int x, int y, int width, int height)
  {
    bounds= new Rectangle(x, y, width, height);
  }

  /** Devuelve el tamaño y la posición de la ventana. */
  public Rectangle getBounds()
  {
    return bounds;
  }

  /** Indica si hay que ir al salto de página antes de imprimir nuevas líneas.
   * @param dflt El formato predeterminado.
   * @param alt El formato alternativo que se utiliza en las páginas
   *  siguientes.
   * @param viewText Observaciones que se van a imprimir.
   */
  public static boolean needsSeparator(PageLayout dflt, PageLayout alt, XArray viewText)
  {
    final int size= viewText.size();
    // The result is false when nothing has been written yet or when the last entry is already a
    // separator, so separators are never doubled.
    if (size == 0 || viewText.get(size - 1) == null)
      return false;

    // Nº de líneas del formato por defecto.
    final int v1= dflt.getLineCount();

    // Nº de líneas en una página con el formato alternativo.
    final int v2= alt.getLineCount();
    // The result is true unless the text ends exactly on a page boundary. With 40 default lines
    // and 50 alternative lines, sizes 40 and 90 give false, while 30 and 95 give true. An
    // alternative layout with zero lines throws ArithmeticException once size reaches v1.
    return (size < v1 || ((size - v1) % v2 > 0));
  }

  /** Devuelve el nº de líneas que faltan para completar la página actual.
   * @param dflt El formato predeterminado.
   * @param alt El formato alternativo que se utiliza en las páginas siguientes.
   * @param viewText Observaciones que se van a imprimir.
   */
  public static int countPagesBetween(PageLayout dflt, PageLayout alt, XArray viewText)
  {
    int size= viewText.size();
    // Nº de líneas del formato por defecto.
    final int v1= dflt.getLineCount();

    // Nº de líneas en una página con el formato alternativo.
    final int v2= alt.getLineCount();
    // This returns lines, not pages. A page that is just complete counts as a full new page. With
    // v1=40 and v2=50: size 30 gives 10, size 40 gives 50, and size 95 gives 45.
    return (size < v1) ? v1 - size : v2 - ((size - v1) % v2);
  }

  // Líneas que ocupan las observaciones con el formato "FMT_OBSERV".
  private static int countPages(PageLayout layout, XArray viewText)
  {
    if (viewText.isEmpty())
      return 0;
    final int v1= layout.getLineCount();
    final int v2= layout.getFormatLineCount("FMT_OBSERV");
    // When both line counts match, each text line takes one line. Otherwise the observation format
    // must have more lines than the default.
    if (v1 == v2)
      return viewText.size();
    assert v1 < v2;
    int nPages= viewText.size()*v1/v2;
    // The integer division truncates. One line is added when the count, converted back through the
    // font heights, falls short of the text size.
    if (nPages*FontStyle.DEFAULT.getHeight()/layout.getFormat("FMT_OBSERV").getHeight() < viewText.size())
      ++nPages;
    return nPages;
  }

  /** Añade a un array las líneas que forman un bloque de texto en una página
   *  impresa.
   * @param dflt Formato predeterminado.
   * @param alt Formato alternativo que se utiliza en las páginas siguientes.
   * @param textType Tipo de bloque: Observaciones, Resumen, Fecha...
   * @param viewText Las líneas ya utilizadas para observaciones.
   * @param text El texto a añadir al array.
   * @param avoidBlanks Si es true, antes de añadir el texto se comprueba si
   * hay que ir al salto de página.
   */
  public static void addLines(PageLayout dflt, PageLayout alt, String textType,
    XArray viewText, String text, boolean avoidBlanks)
  {
    if (text == null)
      return;
    if (avoidBlanks) {  // Observaciones.
      // ¿Hay que ir al salto de página antes de imprimir nuevos extractos?
      if (needsSeparator(dflt, alt, viewText))
        viewText.add(null);
    }

    int size;  // Líneas ya usadas.
    final int v1= dflt.getLineCount();
    final int v2= alt.getLineCount();
    for (String line : dflt.splitLines(textType, text)) {
      size= viewText.size();

      // A partir de la primera página, no se imprimen líneas en blanco
      // si no coincide justo con el fin de la página.
      if (line.length() == 0 && size >= v1 && (size <= v1 || ((size - v1) % v2) <= 0))
        continue;

      viewText.add(line);
    }
  }

  /** Fija las posiciones en las que debe aparecer cierta fila.
   * @param layout Modelo de las filas.
   * @param rows El array de filas.
   * @param shortRows Las líneas a añadir.
   * @param rowsIndex Las observaciones.
   * @param lineTypeIx Tipo de información que debe contener la línea.
   */
  public static void addRows(PageLayout layout, XArray rows, XArray shortRows,
      XArray rowsIndex, int lineTypeIx)
  {
      layoutRows(layout, layout, rows, shortRows, rowsIndex, lineTypeIx);
  }

  /** Fija las posiciones en las que debe aparecer cierta fila.
   * @param dflt Formato predeterminado.
   * @param alt Formato alternativo.
   * @param rows El array de filas.
   * @param shortRows Las líneas a añadir.
   * @param rowsIndex Las observaciones.
   * @param lineTypeIx Tipo de información que debe contener la línea.
   */
  public static void layoutRows(PageLayout dflt, PageLayout alt, XArray rows,
    XArray shortRows, XArray rowsIndex, int lineTypeIx)
  {
    // A separator is added only when there are rows to add.
    if (!shortRows.isEmpty() && needsSeparator(dflt, alt, rows))
      rows.add(null);

    final PageLayout currentPage;
    int pageRow;
    if (rows.size() < dflt.getLineCount()) {
      currentPage= dflt;
      pageRow= rows.size();
    }
    else {
      currentPage= alt;
      // After the first page, the position comes from the alternative layout. With 40 and 50
      // lines, 95 rows gives pageRow 5.
      pageRow= (rows.size() - dflt.getLineCount()) % alt.getLineCount();
    }

    // Líneas de esta página.
    final int pageRowCount= currentPage.getLineCount();

    // Líneas aceptables para este tipo de línea.
    final int lineCount= currentPage.getAvailableLines(lineTypeIx);

    // Líneas restantes en esta página prescindiendo de la transición.
    int restRows= pageRowCount - pageRow;

    // Líneas restantes aceptables para este tipo de línea.
    int transitionRows= lineCount - pageRow;
    int blankLineCount= 0;

    // Líneas aceptables en la página intermedia.
    final int v= currentPage.getAvailableLines(lineTypeIx - currentPage.getOffset());

    // Líneas necesarias para los comentarios.
    final int obsPages= countPages(currentPage, rowsIndex);

    // Si hay comentarios, se añade una línea más.
    final int pages= obsPages == 0 ? obsPages : obsPages + 1;

    // En caso de discrepancia de formato, necesito líneas blancas intermedias.
    if (shortRows.size() < pageRowCount && restRows < shortRows.size()) {

      // Saltar de página.
      while (pageRow++ < pageRowCount)
        rows.add(null);

      // Usar el formato alternativo.
      restRows= alt.getLineCount();
      transitionRows= alt.getAvailableLines(lineTypeIx);
    }

    // Padding pushes the block down toward the end of the acceptable lines, leaving room for the
    // comment lines. With transitionRows 20, 5 rows and pages 4, 11 blanks are added. In the
    // fallback branch, restRows 30 and 5 rows give 25 blanks. Otherwise no padding is added.
    if (transitionRows >= shortRows.size() + pages)  // Si cabemos en esta página...
      blankLineCount= transitionRows - shortRows.size() - pages;
    else if (restRows > shortRows.size() && pages - 1 <= v)  // Si cabemos en las intermedias...
      blankLineCount= restRows - shortRows.size();
    while (blankLineCount-- > 0)  // Añadir líneas en blanco.
      rows.add(null);
    rows.addAll(shortRows);
  }

  /** Calcula el número de páginas que abarca un registro.
   */
  public static int countRowPages(PageLayout dflt, XArray rows, XArray shortRows, int lineTypeIx)
  {
    return countRowPages(dflt, dflt, rows, shortRows, lineTypeIx);
  }

  public static int countRowPages(PageLayout dflt, PageLayout alt, XArray rows,
    XArray shortRows, int lineTypeIx)
  {
    final PageLayout layout;
    final int pageRow;
    if (rows.size() < dflt.getLineCount()) {
      layout= dflt;
      pageRow= rows.size();
    }
    else {
      layout= alt;
      // Adding one alternative page keeps the division below counting the first page. With 40 and
      // 50 lines, 95 rows gives 105, which is 2 full pages and line 5.
      pageRow= rows.size() - dflt.getLineCount() + alt.getLineCount();
    }
    final int pageRowCount= layout.getLineCount();
    final int lineCount= layout.getAvailableLines(lineTypeIx);

    // Líneas necesarias para los comentarios.
    int obsLineCount= countPages(layout, shortRows);

    // Más una línea si hay comentarios.
    final int totalRowCount= obsLineCount == 0 ? 0 : obsLineCount + 1;

    final int offset= layout.getOffset();

    // Líneas que caben en una página completa.
    final int pageRestLineCount= layout.getAvailableLines(-offset);

    // Líneas aceptables en la última página.
    final int intermediateLineCount= layout.getAvailableLines(lineTypeIx - offset);

    int pages= pageRow/pageRowCount;
    final int line= pageRow%pageRowCount;

    if (totalRowCount == 0) {  // No hay comentarios...
      // Without comments, the row takes one page if it falls within the acceptable lines, and
      // otherwise spills onto the next page.
      return (line <= lineCount) ? pages + 1 : pages + 2;
    }

    if (line > 0)
    {
      ++pages;
      if (line + totalRowCount <= pageRowCount)
        return (line + totalRowCount <= lineCount) ? pages : pages + 1;

      // Menos las líneas que caben en la página actual.
      obsLineCount-= pageRowCount - line - 1;
      assert obsLineCount > 0;
    }

    final int obsPages= pages + obsLineCount/pageRestLineCount;
    // Full pages are counted first. The remainder needs one more page, or two when it exceeds the
    // lines acceptable on the last page.
    return (obsLineCount%pageRestLineCount <= intermediateLineCount) ? obsPages + 1 : obsPages + 2;
  }

  public static void applyFormat(PageLayout layout, FontStyle format)
  {
    layout.setFormat("FMT_OBSERV", format);
    layout.update();
    layout.setEnabled("FMT_OBSERV", false);
  }

  public static LinkedList getFormats(PageLayout layout, String text)
  {
    return layout.splitLines("FMT_OBSERV", text);
  }

  public static int getFormatCount(PageLayout layout)
  {
    return layout.getCount("FMT_OBSERV");
  }

  /** Rellena el resto de la página con material del formato de observaciones.
   * @param builder Constructor de tablas.
   * @param viewTextIx Índice de la primera observación por imprimir.
   * @return El índice de la siguiente observación por imprimir.
   */
  public static int printRows(TableBuilder builder, XArray rows, int rowIx,
    XArray viewText, int viewTextIx)
  {
    // Filling starts only after every row has been printed, and only when the page still has room
    // in the observation format.
    if (rowIx < rows.size() || builder.remainingLines("FMT_OBSERV") < 1)
      return viewTextIx;
    int y= builder.getCurrentY();
    // If only the header has been used, filling restarts at the top of the table.
    if (builder.getUsedHeight() == builder.getHeaderHeight())
    {
      y= 0;
      builder.setCurrentY(0);
    }
    final Rectangle table= builder.getTableBounds();
    // The area below y is painted white when the page is fresh or text remains to be printed.
    if (y == 0 || viewTextIx < viewText.size())
      builder.addRect(new FillRect(0, y, table.width, table.height - y,
        Color.white, FontFactory.getFillStyle()));
    if (viewTextIx >= viewText.size())
      return viewTextIx;
    if (y > 0) {
      builder.newLine();
    }
    // Filling stops at the end of the page, and the returned index lets the next page continue
    // from that point. Null separators are passed to setValue as they are.
    while (builder.remainingLines("FMT_OBSERV") > 0 && viewTextIx < viewText.size()) {
      builder.setValue("FMT_OBSERV", viewText.get(viewTextIx++));
      builder.newLine();
    }
    return viewTextIx;
  }

  // Determina si hay espacio suficiente para otro bloque.
  public static boolean hasSpace(TableBuilder builder, int n)
  {
    final Rectangle table= builder.getTableBounds();
    // The result is true when at least n units of table height remain.
    return (table.height - builder.getUsedHeight() < n ? false : true);
  }

  /** Escribe BORRADOR sobre la página.
   */
  public static void printDraft(TableBuilder builder)
  {
    printBanner(builder, "BORRADOR");
  }

  /** Imprime un llamativo rótulo sobre la página.
   */
  public static void printBanner(TableBuilder builder, String text)
  {
    // Todo el ancho.
    Rectangle r= new Rectangle(builder.getTableBounds());
    r.x= 0;

    // Justo bajo la separación.
    r.y= builder.getHeaderHeight();
    r.height= 100;
    builder.addText(r, text, FontStyle.BANNER, false);
  }

  /** Escribe en el pié de página un texto con el formato indicado.
   */
  public static void printFooter(TableBuilder builder, int nRows, String footerText)
  {
    final Rectangle r= new Rectangle(builder.getTableBounds());

    // Todo el ancho.
    r.y= 0;
    r.x= 0;

    // En el pié de página (el espacio ya reservado).
    r.height-= nRows;
    builder.addLabel(r, footerText, FontStyle.FOOTER);
  }

  /** Crea un bloque de texto.
   */
  public static TextBlock createTextBlock(Rectangle bounds, String draft,
    FontStyle format)
  {
    final TextBlock block= new TextBlock(bounds, draft, format, null, FontFactory.getTextStyle());
    block.setMultiline(true);
    return block;
  }

  /** Devuelve el flujo de salida del programa.
    */
  public PrintStream getOutStream()
  {
    return getOwner().getLogStream();
  }

  /** Devuelve el flujo de error del programa.
   * @see #getOutStream*/
  public PrintStream getErrStream()
  {
    return getOwner().getErrorStream();
  }

  public void setParameter(lib.util.Callback task)
    throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, SocketException
  {
    // The task runs through the owner, so the owner must still be reachable.
    getOwner().execute(task);
  }

  public void reportError(Throwable error)
  {
    getOwner().handleError(error);
  }
}
