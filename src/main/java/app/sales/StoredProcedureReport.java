/*
 * Runs a server procedure with the filters chosen in the window and turns its result into printed
 * pages or rows for a sheet. Window binds each filter control to a column of the job's parameter
 * row, and arguments() and describe() read those columns by the same names. Before the inherited
 * launch runs, every StoredOptions attached to the report saves its controls. runQuery writes a
 * CALL with one placeholder per argument: the twelve common values in a fixed order, then whatever
 * a subclass appends in addParameters. Pages reads the open query over successive page requests,
 * keeps the totals in its fields, and then prints the filter description.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.io.OutputChannel;
import lib.util.XArray;

/**
 * Informe por artículo de un procedimiento del servidor (INF_VENTAS_ARTICULOS...): la ventana pide
 * el periodo, el almacén, los artículos, la familia, la situación de facturación y los documentos
 * que se suman; el procedimiento recibe esos valores, uno por parámetro, y a continuación los que
 * añade cada informe (addParameters). Se imprime una fila por artículo (unidades, cajas y, si se
 * valora, importe) con el total y los filtros aplicados, o se exporta a una hoja.
 */
public class StoredProcedureReport extends ReportJob {

  final ManagementParams settings;
  final String procedure;
  /** Valorar: el informe lleva importes; las opciones de cada informe dependen de ella. */
  protected final CheckBox optionCheck = new CheckBox("Valorar");
  /**
   * StoredOptions constructors add themselves here, and launch saves each one before running.
   */
  final List<StoredOptions> storedOptions = new ArrayList<>();
  /** La columna del código de cada fila y su encabezado: el artículo, o la entidad (EntityReportApp). */
  String codeColumn = "ARTICULO", codeHeader = "Artículo";
  private ReportFrame window;

  public StoredProcedureReport(AppContext2 context, ManagementParams settings, String kind, String procedure) {
    super(context, "Informe de " + kind + " por artículo");
    this.settings = settings;
    this.procedure = procedure;
  }

  /** Los valores que el procedimiento recibe tras los comunes. */
  protected void addParameters(XArray array, DataRow row) {
  }

  /** Las pestañas propias del informe. */
  protected void addTabs(TabbedPane tabs) {
  }

  /** Vuelve a leer los filtros al refrescar la ventana. */
  protected void refreshFilters() {
  }

  /** Los filtros propios que se imprimen al final. */
  protected void describeFilters(FilterList filters, DataRow row) {
  }

  protected JComponent createOptionsPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(optionCheck);
    return panel;
  }

  /** La ventana se crea la primera vez que se pide, cuando los filtros de la subclase ya existen. */
  @Override
  public JobFrame getFrame() {
    // The Window constructor calls overridable hooks (addFields, createOptionsPanel, addTabs).
    // Building it in this class's constructor would run those hooks before the subclass's field
    // initializers.
    if (window == null) window = new Window();
    return super.getFrame();
  }

  @Override
  public void execute() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException,
      java.sql.SQLException {
    // Makes sure the window exists, and with it every binding of a filter control to the parameter
    // row, before the inherited execute runs.
    getFrame();
    super.execute();
  }

  @Override
  void launch(DataRow params) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException,
      java.sql.SQLException {
    // The options are saved before super.launch, so the stored values are the ones the report was
    // run with, even if the launch then fails.
    for (StoredOptions options : storedOptions) options.save();
    super.launch(params);
  }

  /** Los valores que recibe el procedimiento: los comunes, uno por parámetro, y los del informe. */
  XArray arguments(DataRow row) {
    XArray args = new XArray();
    // This order is the procedure's parameter order: FECHAINI is parameter 1 and TRABAJOS is
    // parameter 12. Values from addParameters come from 13 on, so renaming or reordering these
    // breaks the call.
    for (String name : new String[] { "FECHAINI", "FECHAFIN", "ALMACEN", "ARTINI", "ARTFIN", "FAMILIA", "SITUACION",
        "FACFECHAINI", "FACFECHAFIN", "ALBARANES", "TICKETS", "TRABAJOS" })
      args.add(row.getValue(name));
    addParameters(args, row);
    return args;
  }

  /** Los datos propios del informe, tras los comunes en la pestaña de datos. */
  void addFields(ReportFrame window, FormPanel data) {
  }

  SQLQuery runQuery(Connection connection, DataRow row) {
    XArray args = arguments(row);
    // One marker per argument. For example, three arguments give "(?,?,?)": i=0 appends "?", and
    // i=1 and i=2 each append ",?". With only the twelve common values the call has twelve
    // markers.
    StringBuilder call = new StringBuilder("CALL " + procedure + " (");
    for (int i = 0; i < args.size(); i++) call.append(i == 0 ? "?" : ",?");
    SQLQuery query = new SQLQuery(connection, call.append(")").toString());
    // Placeholders are numbered from 1, so argument i fills placeholder i + 1.
    for (int i = 0; i < args.size(); i++) query.set(i + 1, args.get(i));
    query.run();
    return query;
  }

  FilterList describe(DataRow row) {
    FilterList filters = new FilterList();
    filters.addRange("Fecha", row.getValue("FECHAINI"), row.getValue("FECHAFIN"));
    filters.addCode("Almacén", row.getValue("ALMACEN"), null);
    filters.addRange("Artículo", row.getValue("ARTINI"), row.getValue("ARTFIN"));
    filters.addCode("Familia", row.getValue("FAMILIA"), null);
    if (!row.isNull("SITUACION")) {
      filters.addText("Situación", "F".equals(row.getString("SITUACION")) ? "facturados" : "pendientes");
      filters.addRange("Fecha de factura", row.getValue("FACFECHAINI"), row.getValue("FACFECHAFIN"));
    }
    describeFilters(filters, row);
    filters.close();
    return filters;
  }

  @Override
  public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow row) {
    // The Valorar checkbox is read when the report is generated, so the Importe column and its
    // total follow its state at that moment.
    return new Pages(area, runQuery(connection, row), optionCheck.isSelected(), describe(row), codeColumn, codeHeader);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel stream, Connection connection, DataRow row) throws IOException {
    SQLQuery query = runQuery(connection, row);
    // Read once, so the header and every row agree on whether the Importe cell is present.
    boolean valued = optionCheck.isSelected();
    return new RowReader(stream) {
      {
        // The instance initializer writes the header row when the reader is created, before the
        // first nextRow call.
        addCell(codeHeader);
        addCell("Nombre");
        addCell("Unidades");
        addCell("Cajas");
        if (valued) addCell("Importe");
        endRow();
      }

      @Override
      public boolean nextRow() throws IOException {
        // Each call writes the current query row and then advances. It returns false once the
        // query has no more rows, which ends the stream.
        if (!query.hasNext()) return false;
        addCell(query.get(codeColumn));
        addCell(query.get("NOMBRE"));
        addCell(query.get("UNIDADES"));
        addCell(query.get("CAJAS"));
        if (valued) addCell(query.get("IMPORTE"));
        endRow();
        query.next();
        return true;
      }
    };
  }

  /** Una línea por artículo, el total y los filtros. */
  static class Pages extends ReportSection2 {
    private final SQLQuery query;
    private final boolean valued;
    private final FilterList filters;
    private final TableBuilder table;
    private final String code;
    private BigDecimal units = Amounts.ZERO, amount = Amounts.ZERO;
    private boolean totalDone;

    Pages(Rectangle area, SQLQuery query, boolean valued, FilterList filters, String code, String header) {
      super(area);
      this.code = code;
      this.query = query;
      this.valued = valued;
      this.filters = filters;
      // The template has three design lines: the data columns, a TOTAL label at a fixed position,
      // and a TEXTO note line for the filters.
      TableBuilder tb = table = new TableBuilder(getArea(), FontStyle.NORMAL);
      tb.addColumn(code, FontStyle.MONOSPACE, header, new TextFormat(15));
      tb.addGap();
      tb.addColumn("NOMBRE", "Nombre", -1);
      tb.addGap();
      tb.addColumn("UNIDADES", "Unidades", new DecimalFormatter(10, 2));
      tb.addGap();
      tb.addColumn("CAJAS", "Cajas", new IntColumnFormat(7));
      if (valued) {
        tb.addGap();
        tb.addColumn("IMPORTE", "Importe", new DecimalFormatter(10, 2));
      }
      // The data columns are taken before endGroup so that addColumns can put them on the last
      // design line. Page copies print the headers of that last line, so every page gets the data
      // column headers.
      ArrayList columns = tb.getColumns();
      tb.endGroup();
      Rectangle name = tb.getColumnBounds("NOMBRE");
      // The TOTAL label starts at x 0 and ends where the name column ends, right-aligned, so
      // "Total:" sits just left of the units.
      tb.addColumn("TOTAL", 0, name.x + name.width, Alignment.RIGHT);
      tb.endGroup();
      tb.addColumn("TEXTO", FontStyle.NOTE);
      tb.endGroup();
      tb.addColumns(columns);
    }

    @Override
    public ReportPage getPage(int page) {
      // Returns null to end the report once the total has been printed and the filter list reports
      // empty.
      if (totalDone && filters.isEmpty()) return null;
      ReportPage p = newPage();
      TableBuilder lines = new TableBuilder(table);
      p.add(lines);
      // Each page fills a fresh copy of the template. The units and amount totals live in fields,
      // so they accumulate across pages.
      while (query.hasNext() && lines.remainingLines() > 0) {
        lines.setValue(code, query.get(code));
        lines.setValue("NOMBRE", query.get("NOMBRE"));
        lines.setValue("UNIDADES", query.get("UNIDADES"));
        lines.setValue("CAJAS", query.get("CAJAS"));
        units = units.add(query.getBigDecimal("UNIDADES"));
        if (valued) {
          lines.setValue("IMPORTE", query.get("IMPORTE"));
          amount = amount.add(query.getBigDecimal("IMPORTE"));
        }
        lines.newLine();
        query.next();
      }
      // The total needs two free lines: the blank separator and the total row. Otherwise it moves
      // to the next page, which then holds no data rows.
      if (!query.hasNext() && !totalDone && lines.remainingLines() > 1) {
        lines.newLine();
        lines.setValue("TOTAL", (Object) "Total:");
        lines.setValue("UNIDADES", units);
        if (valued) lines.setValue("IMPORTE", amount);
        // The rule runs from UNIDADES to the last printed column: IMPORTE when valued, CAJAS
        // otherwise.
        lines.underline("UNIDADES", valued ? "IMPORTE" : "CAJAS");
        lines.newLine();
        totalDone = true;
      }
      // Filter lines fill whatever space is left, and any remaining lines continue on the
      // following pages.
      while (totalDone && !filters.isEmpty() && lines.remainingLines() > 0) {
        lines.setValue("TEXTO", (Object) filters.nextLine());
        lines.newLine();
      }
      return p;
    }
  }

  /** La ventana del informe: datos comunes, opciones, pestañas propias y clasificación. */
  class Window extends ReportFrame {
    Window() {
      super(StoredProcedureReport.this);
      setResizable(true);
      DataRow params = getParams();
      TextField warehouse = new LookupField(3), warehouseName = new TextField(30);
      TextField articleFrom = new TextField(15), articleFromName = new TextField(40);
      TextField articleTo = new TextField(15), articleToName = new TextField(40);
      TextField family = new TextField(10), familyName = new TextField(30);
      DateField dateFrom = new DateField(), dateTo = new DateField();
      DateField invoiceFrom = new DateField(), invoiceTo = new DateField();
      ComboBox situation = new ComboBox(false);
      situation.addOption("Todos", null);
      situation.addOption("Pendientes", "P");
      situation.addOption("Facturados", "F");
      CheckBox deliveries = new CheckBox("Albaranes"), tickets = new CheckBox("Tickets"), jobs = new CheckBox("Trabajos");
      params.bind("FECHAINI", dateFrom);
      params.bind("FECHAFIN", dateTo);
      params.bind("ALMACEN", warehouse);
      params.bind("ARTINI", articleFrom);
      params.bind("ARTFIN", articleTo);
      params.bind("FAMILIA", family);
      params.bind("SITUACION", situation);
      params.bind("FACFECHAINI", invoiceFrom);
      params.bind("FACFECHAFIN", invoiceTo);
      params.bind("ALBARANES", deliveries);
      params.bind("TICKETS", tickets);
      params.bind("TRABAJOS", jobs);
      addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
      addLookup(articleFrom, articleFromName, "ARTICULOS", "Artículo inicio");
      addLookup(articleTo, articleToName, "ARTICULOS", "Artículo fin");
      addLookup(family, familyName, "FAMILIAS", "Familia");
      setDefault(deliveries, Boolean.TRUE);

      FormPanel data = new FormPanel();
      data.setBorder(new PanelBorder());
      data.addRow("Fecha inicio:", dateFrom);
      data.append("  Fin:");
      data.append(dateTo);
      data.addRow("Almacén:", warehouse, warehouseName);
      data.addRow("Artículo inicio:", articleFrom, articleFromName);
      data.addRow("''  fin:", articleTo, articleToName);
      data.addRow("Familia:", family, familyName);
      data.addRow("Situación:", situation);
      data.addRow("Fecha factura inicio:", invoiceFrom);
      data.append("  Fin:");
      data.append(invoiceTo);
      data.addRow("Sumar:", deliveries, tickets, jobs);
      // Subclass fields go after the common ones and before the options panel.
      addFields(this, data);
      data.addRow(createOptionsPanel());
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(data, BorderLayout.CENTER);
      panel.add(createPanel(false), BorderLayout.SOUTH);
      TabbedPane tabs = new TabbedPane();
      tabs.addTab("Datos", panel);
      addTabs(tabs);
      getContentPane().add(tabs);
    }

    @Override
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
        SocketException {
      super.refresh();
      // Subclass filters are re-read after the inherited refresh.
      refreshFilters();
    }
  }
}
