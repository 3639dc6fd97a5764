package app.sales;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.swing.BoxLayout;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;
import lib.io.XlsxFileOutput;

/** Una ejecución de un ReportJob: construye el informe con los parámetros dados y lo manda al
 * destino elegido ("Pantalla", "Impresora", "PDF", "PDF separados" o "Excel"). Los ganchos
 * (createQuery, createPrintable, createDefaultPage, createStreamWriter) van por defecto al
 * proceso, o a su documento (ReportTemplate) si lo tiene. */
public class JobRunner implements Runnable
{
  protected final ReportJob owner;
  protected final DataRow params;
  private Dimension pageSize;
  private Insets margins;
  private ReportTemplate template;
  private SQLQuery query;
  private final List<AutoCloseable> queries= new ArrayList<>();
  private final List<JobFrame> frames= new ArrayList<>();

  public JobRunner(ReportJob owner, DataRow params)
  {
    this(owner, params, owner.pageSize, owner.margins);
  }

  public JobRunner(ReportJob owner, DataRow params, Dimension pageSize, Insets margins)
  {
    this.owner= owner;
    this.params= params;
    this.pageSize= new Dimension(pageSize);
    this.margins= (Insets) margins.clone();
  }

  public Dimension getPageSize()
  {
    return new Dimension(pageSize);
  }

  /** El área imprimible de la página, con el origen en su esquina. */
  public Rectangle getPageArea()
  {
    return new Rectangle(0, 0, pageSize.width - margins.left - margins.right,
      pageSize.height - margins.top - margins.bottom);
  }

  /** Registra la consulta del informe, que se cierra al terminar. */
  public void registerQuery(SQLQuery value)
  {
    query= value;
    queries.add(value);
  }

  /** La consulta creada por createQuery o registrada por la sección, o null. */
  public SQLQuery getQuery()
  {
    return query;
  }

  /** Quita una ventana del informe cuando se cierra. */
  public static void removeFrame(JobRunner runner, JobFrame frame)
  {
    runner.frames.remove(frame);
  }

  public SQLQuery createQuery(Connection con, DataRow params)
  {
    return template != null ? template.createQuery(con, params) : owner.createQuery(con, params);
  }

  public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params)
    throws SQLException
  {
    return template != null ? template.render(area, con, params) : owner.createPrintable(area, con, params);
  }

  public ReportSection2 createDefaultPage(Rectangle area, Connection con, DataRow params)
  {
    return template != null ? template.createSheet(area, con, params) : owner.createDefaultPage(area, con, params);
  }

  public RowReader createStreamWriter(OutputChannel out, Connection con, DataRow params)
    throws IOException, SQLException
  {
    return template != null ? template.renderToFile(out, con, params) : owner.createStreamWriter(out, con, params);
  }

  /** Ejecuta el informe en su propio hilo. */
  public void start()
  {
    new Thread(this, owner.getTitle()).start();
  }

  @Override
  public void run()
  {
    try {
      String destination= owner.getDestinationName();
      saveDocument("PDF".equals(destination) || "PDF separados".equals(destination) || "Excel".equals(destination));
    }
    catch (Throwable ex) {
      owner.reportError(ex);
    }
    finally {
      for (AutoCloseable q : queries)
        try { q.close(); } catch (Exception ignored) { }
      queries.clear();
    }
  }

  /** Genera el informe en el destino elegido.
   * @param save true si el destino es un fichero (PDF o Excel). */
  protected void saveDocument(boolean save)
  {
    try {
      template= owner.createDocument(params);
      if (template != null) {
        pageSize= template.getPageSize();
        margins= template.getPageMargins();
        // Los PDF de cada documento ("PDF separados", correo) tienen la página del documento.
        template.setDocumentFactory(file -> {
          PdfDocument pdf= new PdfDocument((File) file, null, null, true);
          pdf.setPageSize(pageSize);
          pdf.setMargins(margins);
          return pdf;
        });
      }
      Connection con= owner.getOwner().getConnection();
      query= createQuery(con, params);
      // La consulta del proceso se ejecuta antes que sus páginas o filas, que pueden leerla o
      // pedir al procedimiento los criterios de esta última llamada.
      if (query != null) {
        registerQuery(query);
        query.run();
      }
      String destination= owner.getDestinationName();
      if ("Excel".equals(destination))
        exportRows(con);
      else if ("File".equals(destination))
        writeFile(con);
      else
        printPages(con, destination);
    }
    catch (RuntimeException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /** Escribe las filas del informe en una hoja de cálculo y la abre. */
  void exportRows(Connection con) throws IOException, SQLException
  {
    File file= File.createTempFile(owner.getDocumentName(params) + "_", ".xlsx");
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      RowReader rows= createStreamWriter(out, con, params);
      while (rows.nextRow())
        ;
    }
    open(file);
  }

  /** Destino "File" (ReportJob.setFileTarget): el proceso escribe su fichero en el que se elija. */
  void writeFile(Connection con) throws IOException, SQLException
  {
    FileChooser chooser= owner.createMessage(params);
    if (!chooser.showSaveDialog(owner.getFrame()))
      return;
    FileWriter writer= owner.createFileWriter(chooser.getFile(), con, params);
    if (writer != null)
      writer.close();
  }

  private void printPages(Connection con, String destination) throws Exception
  {
    Rectangle area= getPageArea();
    ReportSection2 sheet= createDefaultPage(area, con, params);
    ReportSection2 body= createPrintable(sheet == null ? area : sheet.getBounds(), con, params);
    try {
      if ("PDF separados".equals(destination) || "Mail".equals(destination)) {
        writeSeparatePdfs(sheet, body);
        return;
      }
      List<ReportPage[]> pages= collectPages(sheet, body);
      if ("Impresora".equals(destination))
        print(pages);
      else if ("PDF".equals(destination)) {
        File file= File.createTempFile(owner.getDocumentName(params) + "_", ".pdf");
        writePdf(new PdfDocument(file, null, null, true), pages);
        open(file);
      }
      else
        preview(pages);
    }
    finally {
      body.dispose();
    }
  }

  /** Todas las páginas del informe, cada una con su marco; el marco ya conoce el total. */
  List<ReportPage[]> collectPages(ReportSection2 sheet, ReportSection2 body) throws SQLException
  {
    List<ReportPage> bodies= new ArrayList<>();
    for (ReportPage page; (page= body.getPage(bodies.size() + 1)) != null; )
      bodies.add(page);
    if (sheet != null)
      sheet.pageCount= bodies.size();
    List<ReportPage[]> pages= new ArrayList<>();
    for (int n= 1; n <= bodies.size(); n++)
      pages.add(new ReportPage[] { sheet == null ? null : sheet.getPage(n), bodies.get(n - 1) });
    return pages;
  }

  private static void paint(Graphics2D g, ReportPage[] page)
  {
    for (ReportPage part : page)
      if (part != null)
        PagePainter.paint(RenderOptions.defaults(), g, part);
  }

  void writePdf(PdfDocument pdf, List<ReportPage[]> pages)
  {
    try (pdf) {
      pdf.setPageSize(pageSize);
      pdf.setMargins(margins);
      for (ReportPage[] page : pages) {
        Graphics2D g= pdf.createGraphics();
        paint(g, page);
        g.dispose();
      }
    }
  }

  /** Un PDF por documento ("PDF separados", o "Mail", que envía cada uno): la sección crea el PDF
   * y, tras cada página, lo envía y da otro cuando termina un documento (attachAndSend); null acaba. */
  private void writeSeparatePdfs(ReportSection2 sheet, ReportSection2 body) throws IOException, SQLException
  {
    PdfDocument pdf= body.createTempPdf();
    for (int n= 1; pdf != null; n++) {
      ReportPage page= body.getPage(n);
      if (page == null) {
        pdf.close();
        break;
      }
      Graphics2D g= pdf.createGraphics();
      paint(g, new ReportPage[] { sheet == null ? null : sheet.getPage(n), page });
      g.dispose();
      pdf= body.attachAndSend(pdf);
    }
  }

  /** Imprime en la impresora del proceso (setMode), o en la que se elija si se pide el diálogo. */
  private void print(List<ReportPage[]> pages) throws PrinterException
  {
    PrinterJob job= PrinterJob.getPrinterJob();
    job.setJobName(owner.getTitle());
    if (owner.mode != null) {
      PrintService service= Printing.findPrinter(owner.mode);
      if (service == null)
        throw new PrinterException("No se encuentra la impresora \"" + owner.mode + "\".");
      job.setPrintService(service);
    }
    Paper paper= new Paper();
    paper.setSize(pageSize.width, pageSize.height);
    paper.setImageableArea(margins.left, margins.top, pageSize.width - margins.left - margins.right,
      pageSize.height - margins.top - margins.bottom);
    PageFormat format= new PageFormat();
    format.setPaper(paper);
    job.setPrintable((Graphics g, PageFormat pf, int index) -> {
      if (index >= pages.size())
        return Printable.NO_SUCH_PAGE;
      Graphics2D g2= (Graphics2D) g.create();
      g2.translate(pf.getImageableX(), pf.getImageableY());
      paint(g2, pages.get(index));
      g2.dispose();
      return Printable.PAGE_EXISTS;
    }, format);
    if (owner.showPreview && !GraphicsEnvironment.isHeadless() && !job.printDialog())
      return;
    for (int copy= 0; copy < Math.max(1, owner.rowCount); copy++)
      job.print();
  }

  /** Vista previa en una ventana del programa: las páginas una bajo otra. */
  private void preview(List<ReportPage[]> pages)
  {
    SwingUtilities.invokeLater(() -> {
      JPanel list= new JPanel();
      list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
      for (ReportPage[] page : pages) {
        JPanel sheet= new JPanel() {
          @Override
          protected void paintComponent(Graphics g)
          {
            super.paintComponent(g);
            Graphics2D g2= (Graphics2D) g.create();
            g2.translate(margins.left, margins.top);
            JobRunner.paint(g2, page);
            g2.dispose();
          }
        };
        sheet.setBackground(java.awt.Color.white);
        sheet.setPreferredSize(pageSize);
        sheet.setMaximumSize(pageSize);
        list.add(sheet);
      }
      JInternalFrame frame= new JInternalFrame(owner.getTitle(), true, true, true, true);
      frame.getContentPane().add(new JScrollPane(list));
      frame.setSize(pageSize.width + 40, Math.min(pageSize.height + 60, 700));
      frame.setVisible(true);
      owner.getOwner().addFrame(frame);
    });
  }

  /** Opens the file written in the desktop's program for it; where there is none, the status line tells where it is. */
  private void open(File file) throws IOException
  {
    if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
        && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
      Desktop.getDesktop().open(file);
    else
      owner.getOwner().showStatus(owner.getTitle() + ": " + file);
  }
}
