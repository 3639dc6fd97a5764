/*
 * Serves pending sales-order lines. The user picks a customer's order in the header, its unserved
 * lines load into a grid, and the served units, boxes, price, discounts and serial of each line
 * are edited before the chosen lines go to the service window's serveLines. accept dispatches on
 * focus and grid state: header focus loads lines, browsing serves a selection, and otherwise it
 * commits the edited line. The grid calls back into handleLineEdit and computeServed. Session
 * state (current document, line being served, last served quantity) lives on the shared service
 * window, and updateTotal keeps totalField in step.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.FieldValue;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XDate;
import lombok.SneakyThrows;

public class OrderServeWindow extends BaseDialog {

  protected TextField customerField;
  protected TextField customerNameField;
  protected TextField yearField;
  protected TextField seriesField;
  protected TextField numberField;
  protected TextField warehouseField;

  private ValueHolder articleField;
  private ValueHolder boxUnitsField;
  private ValueHolder numerationField;
  private ArticleSearch serialField;

  DecimalField totalField;
  private LookupField boxCountField;
  private DecimalField unitsServedField;
  private DecimalField priceField;
  private DecimalField discount1Field;
  private DecimalField discount2Field;
  private DecimalField discount3Field;

  private ValueSource discountTotalField;
  CheckBox serveLineByLineBox;
  private CheckBox cancelRemainderBox;

  private TextArea observationsArea;
  private TextArea internalNotesArea;

  private GridBinder servedCounter;

  private CobrosTable lineTable;
  private TabbedPane tabbedPane;

  /**
   * Shared session state. This window reads and writes year, series, number, lineNumber,
   * serviceQuantity and lastServiced on it, and reads lastYear, lastSeries and lastNumber from it.
   */
  final OrderServiceWindow context;

  /**
   * With initialize false the widgets exist but no bindings, grid or layout are built until
   * buildUi is called.
   */
  protected OrderServeWindow(OrderServiceWindow window, boolean initialize) {
    super(window);
    this.context = window;
    customerField = new LookupField(context.settings.getLevelLimit());
    customerNameField = new TextField(40);
    yearField = new LookupField(4);
    seriesField = new TextField(2);
    numberField = new LookupField(6);
    warehouseField = new LookupField(4);
    articleField = new ValueHolder();
    boxUnitsField = new ValueHolder();
    numerationField = new ValueHolder();
    serialField = new ArticleSearch();
    totalField = new DecimalField(9, 2);
    boxCountField = new LookupField(6);
    unitsServedField = new ArticleCodeField(6, context.order);
    priceField = new DecimalField(6, false);
    discount1Field = new DecimalField(4, 2, false);
    discount2Field = new DecimalField(4, 2, false);
    discount3Field = new DecimalField(4, 2, false);
    // Yields the combined discount that accept stores as DESCUENTO and updateTotal applies to the
    // line amount.
    discountTotalField = new DiscountCalculator(discount1Field, discount2Field, discount3Field);
    serveLineByLineBox = new CheckBox("Servir línea a línea en mismo documento");
    cancelRemainderBox = new CheckBox("Anular resto");
    observationsArea = new TextArea();
    internalNotesArea = new TextArea();
    tabbedPane = new TabbedPane();
    // Registers this window on the service window as its lines view before any UI is built.
    window.lines = this;
    setResizable(true);
    setSaveSize(true);
    setSavePosition(true);
    if (initialize)
      buildUi();
  }

  /**
   * Order matters: initHeaderFields creates servedCounter, which clearLineFields (reached through
   * setOperationsEnabled) uses, and initLayout places lineTable, so both must come before their
   * users.
   */
  protected void buildUi() {
    disableObservationTabs();
    initHeaderFields();
    initLineTable();
    setOperationsEnabled(false, false);
    initLayout();
    UiUtil.focusLater(3, customerField);
  }

  private void disableObservationTabs() {
    observationsArea.setEnabled(false);
    internalNotesArea.setEnabled(false);
    tabbedPane.setEnabled(false);
  }

  private void initHeaderFields() {
    Dictionaries.bind(this, customerField, customerNameField,
        "CLIENTES", "Cliente");
    // Pending-order lookup: only orders with SERVIDO false for the chosen customer, matched
    // through the VenPedidosPdtes view on customer, year, series and number.
    DataRow key = new DataRow();
    key.bind("SERVIDO", new ConstantValue(Boolean.valueOf(false)));
    key.bind("CLIENTE", customerField);
    key.bind("ANYO", yearField);
    key.bind("SERIE", seriesField);
    key.bind("NUMERO", numberField);
    addViewLookup("CLIENTE,ANYO,SERIE,NUMERO", key, "VenPedidosPdtes");
    // Second lookup on the order itself by year, series and number; the customer is bound through
    // a FieldValue wrapper rather than as a key field.
    key = new DataRow();
    key.bind("ANYO", yearField);
    key.bind("SERIE", seriesField);
    key.bind("NUMERO", numberField);
    key.bind("CLIENTE", new FieldValue(customerField));
    addLookup("ANYO,SERIE,NUMERO", key, "VENPEDIDOS", "Pedido");
    addLookup(warehouseField, "ALMACENES", "Almacén");
    // The year default is computed by the settings from the current date.
    setDefault(yearField, Integer.valueOf(context.settings.getDaysSinceOpeningTo(new XDate())));
    setLabel(seriesField, "Serie");
    setLabel(numberField, "Número");
    setDefault(warehouseField, context.order.getSalesParams().getSalesWarehouse());
    setRequired(customerField);
    setRequired(yearField);
    setRequired(seriesField);
    // The total is display-only and starts at zero; updateTotal adds to its current value, so it
    // must never be left null.
    totalField.setEnabled(false);
    totalField.setObject(Amounts.ZERO);
    serialField.attach(this, articleField, numerationField, warehouseField, false);
    // Keeps served units and box count in step using the units-per-box value placed in
    // boxUnitsField.
    servedCounter = new GridBinder(this, context.order,
        unitsServedField, boxCountField, boxUnitsField);
  }

  private void initLineTable() {
    // Grid over the order-line table keyed by LINEA; inserts are off because only existing lines
    // are served.
    lineTable = new OrderLineGrid(this, 9, getConnection(), "VENPEDLIN", "LINEA", 4, true);
    lineTable.setInsertEnabled(false);
    lineTable.addColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,SERVIDO,LINEA");
    lineTable.addColumn("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,SERVIDO,ARTICULO,LINEA");
    lineTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS");
    lineTable.addHiddenColumn("NOMBRE");
    lineTable.addHiddenColumn("ARTICULOS.NOMBRE");
    lineTable.addHiddenColumn("ARTICULOS.SERTIP");
    lineTable.addHiddenColumn("ARTICULOS.UNICAJA");
    // The serial type join supplies NUMERACION, which loadLineValues copies to numerationField and
    // which decides whether the serial field is enabled.
    lineTable.addJoin("ARTICULOS.SERTIP", "CODIGO", "ARTSERTIP");
    lineTable.addHiddenColumn("ARTSERTIP.NUMERACION");
    // Lines with no article row, such as text lines, fall back to their own NOMBRE.
    lineTable.addComputedColumn("Descripción", 30, c -> {
      Object value = c.getValue("ARTICULOS.NOMBRE");
      return value == null ? c.getValue("NOMBRE") : value;
    });
    lineTable.addColumn("ARTSERIE", "Serie", 15);
    lineTable.addHiddenColumn("UNIDADES");
    lineTable.addHiddenColumn("UNISERVIDO");
    lineTable.addHiddenColumn("UNIANULADO");
    // Pending units come from the service window, and computeServed uses the same value as the
    // default quantity to serve.
    ArticleCodeField.addUnitsColumn(lineTable, " U. pdtes. ", 6, context.order,
        c -> context.pendingQuantity(c));
    // For the current row, when serving line by line and it is the session line, this shows the
    // amount served so far in the session: with lastServiced 10 and 4 still pending it shows 6.
    // Otherwise it shows the edited #UNISERVIDO.
    ArticleCodeField.addUnitsColumn(lineTable, "U. serv.", 6, context.order, c -> {
      if (lineTable.isCurrentRow(c)
          && context.lastServiced != null
          && context.lineNumber != null
          && serveLineByLineBox.isSelected()
          && context.lineNumber.equals(c.getValue("LINEA")))
        return context.lastServiced.subtract(context.pendingQuantity(c));
      else
        return c.getDecimal("#UNISERVIDO");
    });
    lineTable.addHiddenColumn("PRECIO");
    lineTable.addHiddenColumn("DESCUENTO");
    lineTable.addHiddenColumn("DTO1");
    lineTable.addHiddenColumn("DTO2");
    lineTable.addHiddenColumn("DTO3");
    lineTable.addHiddenColumn("OBSERV");
    lineTable.addHiddenColumn("OBSINT");
    // The #-prefixed columns hold per-line serving values; computeServed fills them, accept
    // overwrites them on commit and serveSelectedLines hands the rows carrying them to serveLines.
    lineTable.addHiddenColumn("#ARTSERIE");
    lineTable.addHiddenColumn("#UNISERVIDO");
    lineTable.addHiddenColumn("#CAJSERVIDO");
    lineTable.addHiddenColumn("#ANULARRESTO");
    lineTable.build();
    // A row counts as edited once computeServed has set #UNISERVIDO. The box count is only enabled
    // when the article has a units-per-box value.
    lineTable.onRowSelected(() -> {
      DataRow c = lineTable.getCurrentRow();
      boolean editing = !c.isNull("#UNISERVIDO");
      BigDecimal boxSize = c.getDecimal("ARTICULOS.UNICAJA");
      if (editing)
        loadLineValues(c);
      else
        clearLineFields();
      setOperationsEnabled(editing, boxSize != null);
    });
  }

  private void initLayout() {
    FormPanel sectionTitlePanel = new FormPanel();
    sectionTitlePanel.setBorder(new PanelBorder());
    sectionTitlePanel.addRow("", serveLineByLineBox);
    sectionTitlePanel.append("Año: ");
    sectionTitlePanel.append("S: ");
    sectionTitlePanel.append("Nº: ");
    sectionTitlePanel.append("Almacén:  ");
    sectionTitlePanel.append("Total servido:");
    sectionTitlePanel.addRow("Cliente:", customerField);
    sectionTitlePanel.append(customerNameField);
    sectionTitlePanel.append(" ");
    sectionTitlePanel.append(yearField);
    sectionTitlePanel.append("");
    sectionTitlePanel.append(seriesField);
    sectionTitlePanel.append("");
    sectionTitlePanel.append(numberField);
    sectionTitlePanel.append(" ");
    sectionTitlePanel.append(warehouseField);
    sectionTitlePanel.append(Icons.MARKER);
    sectionTitlePanel.append(" ");
    sectionTitlePanel.append(totalField);
    setSubmitFields(new JComponent[]{warehouseField});
    FormPanel dataPanel = new FormPanel();
    dataPanel.setBorder(new PanelBorder());
    dataPanel.addRow("Precio:", priceField);
    dataPanel.addGap();
    dataPanel.addRow("% Descuentos:", discount1Field, discount2Field, discount3Field);
    dataPanel.addGap();
    dataPanel.addRow("Serie:", serialField);
    dataPanel.addGap();
    dataPanel.addRow("Cajas:", boxCountField);
    dataPanel.addGap();
    dataPanel.addRow("Unidades:", unitsServedField, new JLabel(Icons.MARKER));
    dataPanel.addGap();
    dataPanel.addRow("", cancelRemainderBox);
    setSubmitFields(new JComponent[]{unitsServedField});
    JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.add(sectionTitlePanel, BorderLayout.NORTH);
    leftPanel.add(lineTable, BorderLayout.CENTER);
    tabbedPane.addTab("Datos", dataPanel);
    tabbedPane.addTab("Observaciones", observationsArea);
    tabbedPane.addTab("Obs. internas", internalNotesArea);
    SplitPane splitPane = new SplitPane(true, leftPanel, tabbedPane);
    splitPane.setResizeWeight(1);
    getContentPane().add(splitPane);
  }

  @Override
  public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    // Header mode: focus is in a header control, so load the order's unserved lines and clear any
    // session state from a previous order.
    if (isEditing()) {
      DataRow key = new DataRow();
      key.bind("SERVIDO", new ConstantValue(Boolean.valueOf(false)));
      key.bind("ANYO", yearField);
      key.bind("SERIE", seriesField);
      key.bind("NUMERO", numberField);
      lineTable.setFilter("CANON=NULL");
      // The key omits the customer; the header lookups have already tied the order to that
      // customer.
      lineTable.loadRows("LINEA", key);
      totalField.setObject(Amounts.ZERO);
      context.year = null;
      context.series = null;
      context.number = null;
      context.lineNumber = null;
      context.serviceQuantity = null;
      context.lastServiced = null;
      // With lines, the header is locked and focus moves to the grid. With none, the exception
      // leaves the header editable for another order.
      if (lineTable.hasRows()) {
        setLinesTitle();
        customerField.setEnabled(false);
        yearField.setEnabled(false);
        seriesField.setEnabled(false);
        numberField.setEnabled(false);
        warehouseField.setEnabled(false);
        serveLineByLineBox.setEnabled(false);
        tabbedPane.setEnabled(true);
      } else {
        throw new SQLException("No hay líneas pendientes en el pedido");
      }
    } else if (lineTable.isBrowsing()) {
      ArrayList<DataRow> selection = lineTable.getSelectedRows();
      if (selection.isEmpty())
        throw new SQLException("No se ha seleccionado ninguna línea.");
      for (DataRow row : selection)
        if (row.getValue("#ARTSERIE") == null && row.getValue("ARTICULOS.SERTIP") != null)
          throw new SQLException("Es necesario introducir la serie del artículo '"
              + row.getValue("ARTICULO") + "' en la línea " + row.getValue("LINEA"));
      // With a document already started while serving line by line, its number is reused: the
      // delivery-note number when a series is known, otherwise the transfer number. The serve form
      // is not shown.
      if (serveLineByLineBox.isSelected() && context.number != null) {
        if (context.series != null)
          context.serveForm.numberField.setObject(context.number);
        else
          context.serveForm.transferNumberField.setObject(context.number);
        serveSelectedLines(selection);
      } else {
        // Otherwise a fresh serve form is shown, and lines are served only if the user accepts it.
        context.serveForm.reset();
        if (context.serveForm.showAndAccept())
          serveSelectedLines(selection);
      }
    } else if (lineTable.hasRows()) {
      // Line-edit mode: zero units and zero boxes means nothing is stored and editing just ends.
      BigDecimal units = valueOrZero(unitsServedField);
      Integer cajas = (Integer) boxCountField.getObject();
      if (cajas == null)
        cajas = 0;
      if (units.signum() == 0 && cajas == 0) {
        lineTable.setEditing(false);
      } else {
        serialField.validateValue();
        DataRow line = lineTable.getCurrentRow();
        // The line's old amount is removed before the new values are written and added back. For
        // example, price 10 with no discount going from 5 to 3 units changes the total by -50.00
        // then +30.00.
        updateTotal(line.getDecimal("#UNISERVIDO").negate(), line.getDecimal("PRECIO"), line.getDecimal("DESCUENTO"), true);
        BigDecimal price = valueOrZero(priceField);
        BigDecimal discount = (BigDecimal) discountTotalField.getObject();
        line.set("#ARTSERIE", serialField.getObject());
        line.set("#UNISERVIDO", units);
        line.set("#CAJSERVIDO", cajas);
        line.set("PRECIO", price);
        line.set("DESCUENTO", discount);
        line.set("DTO1", valueOrZero(discount1Field));
        line.set("DTO2", valueOrZero(discount2Field));
        line.set("DTO3", valueOrZero(discount3Field));
        line.set("#ANULARRESTO", cancelRemainderBox.getObject());
        updateTotal(units, price, discount, true);
        lineTable.commitRow();
      }
      // While serving line by line, a committed selection is served at once; otherwise the grid
      // moves to the next row.
      ArrayList<DataRow> rows = lineTable.getSelectedRows();
      if (rows.isEmpty() || !serveLineByLineBox.isSelected()) {
        lineTable.nextRow();
      } else {
        if (context.number == null) {
          context.serveForm.reset();
          if (context.serveForm.showAndAccept())
            serveSelectedLines(rows);
        } else {
          if (context.series != null)
            context.serveForm.numberField.setObject(context.number);
          else
            context.serveForm.transferNumberField.setObject(context.number);
          serveSelectedLines(rows);
        }
      }
    } else {
      // No rows loaded: start over with a cleared order number.
      resetForm(true);
    }
  }

  @Override
  public boolean canClose() {
    // Closing is only allowed from the header. Elsewhere it steps back: browsing or an empty grid
    // resets the form, and line editing returns focus to the grid.
    if (isEditing()) {
      return true;
    } else {
      if (lineTable.isBrowsing()) {
        resetForm(false);
      } else {
        if (lineTable.hasRows())
          lineTable.focusGrid();
        else
          resetForm(false);
      }
      return false;
    }
  }

  /**
   * append also clears the order number. context.number is always dropped, so the next
   * line-by-line serving starts a new document.
   */
  private void resetForm(boolean append) {
    setTitle("Ventas - Servicio de pedidos");
    customerField.setEnabled(true);
    yearField.setEnabled(true);
    seriesField.setEnabled(true);
    numberField.setEnabled(true);
    warehouseField.setEnabled(true);
    serveLineByLineBox.setEnabled(true);
    serveLineByLineBox.setText("Servir línea a línea en mismo documento");
    context.number = null;
    UiUtil.requestFocus(numberField);
    if (append)
      numberField.setObject(null);
    lineTable.clear();
    observationsArea.setObject(null);
    internalNotesArea.setObject(null);
    totalField.setObject(Amounts.ZERO);
    tabbedPane.setEnabled(false);
    setOperationsEnabled(false, false);
  }

  /**
   * Price and discounts also need the CAMBIAR_CONDICIONES_VENTAS permission. The serial field
   * depends on numerationField, so line values must be loaded before this call.
   */
  private void setOperationsEnabled(boolean enabled, boolean enableBoxGroup) {
    unitsServedField.setEnabled(enabled);
    boxCountField.setEnabled(enabled && enableBoxGroup);
    boolean canChange = enabled
        && getContext().hasPermission("CAMBIAR_CONDICIONES_VENTAS");
    priceField.setEnabled(canChange);
    discount1Field.setEnabled(canChange);
    discount2Field.setEnabled(canChange);
    discount3Field.setEnabled(canChange);
    serialField.setEnabled(enabled && numerationField.getObject() != null);
    cancelRemainderBox.setEnabled(enabled);
    if (!enabled)
      clearLineFields();
  }

  private void loadLineValues(DataRow line) {
    BigDecimal units = line.getDecimal("#UNISERVIDO");
    BigDecimal boxSize = line.getDecimal("ARTICULOS.UNICAJA");
    // The box count is derived from the served units and units per box, starting from the stored
    // #CAJSERVIDO.
    int boxCount = BoxCalculator.computeBoxes(units, boxSize, (Integer) line.getInt("#CAJSERVIDO"));
    articleField.setObject(line.getValue("ARTICULO"));
    numerationField.setObject(line.getValue("ARTSERTIP.NUMERACION"));
    serialField.setValue(line.getValue("#ARTSERIE"));
    priceField.setObject(line.getValue("PRECIO"));
    discount1Field.setObject(line.getValue("DTO1"));
    discount2Field.setObject(line.getValue("DTO2"));
    discount3Field.setObject(line.getValue("DTO3"));
    unitsServedField.setObject(units);
    boxUnitsField.setObject(boxSize);
    servedCounter.setBoxes(boxCount);
    cancelRemainderBox.setObject(line.getValue("#ANULARRESTO"));
    observationsArea.setObject(line.getValue("OBSERV"));
    internalNotesArea.setObject(line.getValue("OBSINT"));
  }

  private void clearLineFields() {
    articleField.setObject(null);
    numerationField.setObject(null);
    serialField.setValue(null);
    priceField.setObject(null);
    discount1Field.setObject(null);
    discount2Field.setObject(null);
    discount3Field.setObject(null);
    unitsServedField.setObject(null);
    boxUnitsField.setObject(null);
    servedCounter.setBoxes(null);
    cancelRemainderBox.setSelected(false);
    observationsArea.setObject(null);
    internalNotesArea.setObject(null);
  }

  @Override
  public void secondaryAction() throws SQLException {
    // In browsing mode the secondary action selects all lines; elsewhere it opens the last
    // document served.
    if (lineTable.isBrowsing()) {
      serveAllLines();
    } else {
      openDocument();
    }
  }

  public void openDocument() {
    // Nothing happens until a document has been served. With a series it is a delivery note keyed
    // by year, series and number; without one it is a transfer keyed by year and number.
    if (context.lastNumber != null) {
      if (context.lastSeries != null) {
        DataRow pk = new DataRow("ANYO", "SERIE", "NUMERO");
        pk.set("ANYO", context.lastYear);
        pk.set("SERIE", context.lastSeries);
        pk.set("NUMERO", context.lastNumber);
        getContext().openForm("VENALBARANES", pk);
      } else {
        DataRow pk = new DataRow("ANYO", "NUMERO");
        pk.set("ANYO", context.lastYear);
        pk.set("NUMERO", context.lastNumber);
        getContext().openForm("TRASPASOS", pk);
      }
    }
  }

  public void serveAllLines() throws SQLException {
    // Only offered when not serving line by line, and only after the user confirms.
    if (!serveLineByLineBox.isSelected() && lineTable.hasRows()) {
      if (Dialogs.confirm(this, "Ventas - Servicio de pedidos",
          "¿Desea seleccionar todas las líneas?", "Sí", "No", Dialogs.QUESTION)) {
        totalField.setObject(Amounts.ZERO);
        setOperationsEnabled(false, false);
        lineTable.selectAllRows();
        if (lineTable.hasRows())
          setLinesTitle();
        else
          throw new SQLException("No hay líneas pendientes en el pedido");
      }
    }
  }

  private BigDecimal valueOrZero(DecimalField field) {
    BigDecimal value = field.getDecimal();
    return value != null ? value : Amounts.ZERO;
  }

  /**
   * Grid callback when a row gains (enabled) or loses the edit. Returning false refuses the
   * change.
   */
  boolean handleLineEdit(DataRow line, boolean enabled, boolean silent) {
    // When serving line by line, only one edited row is allowed at a time.
    if (enabled && serveLineByLineBox.isSelected() && lineTable.hasEditedRow())
      return false;
    BigDecimal boxSize = line.getDecimal("ARTICULOS.UNICAJA");
    if (enabled) {
      computeServed(line);
      loadLineValues(line);
      setOperationsEnabled(true, boxSize != null);
      if (!silent) {
        boolean noArticle = line.isNull("ARTICULO");
        // A text-only line (no article, zero units) is skipped by moving to the next row once the
        // current event has finished.
        if (noArticle && line.getDecimal("UNIDADES").signum() == 0)
          EventQueue.invokeLater(lineTable::nextRow);
        else
          focusNextEmpty();
      }
      return true;
    } else {
      // A silent exit takes the line's amount back out of the total and disables the line fields.
      // A non-silent exit keeps the line in edit and refuses the change.
      if (silent) {
        updateTotal(line.getDecimal("#UNISERVIDO").negate(), line.getDecimal("PRECIO"),
            line.getDecimal("DESCUENTO"), true);
        setOperationsEnabled(false, boxSize != null);
        return true;
      } else {
        setOperationsEnabled(true, boxSize != null);
        focusNextEmpty();
        return false;
      }
    }
  }

  private void focusNextEmpty() {
    // Focus goes to the serial when it is needed and empty, to units when there is no
    // units-per-box value, and otherwise to the box count.
    if (serialField.isEnabled() && serialField.getObject() == null)
      UiUtil.focusLater(JComponent.WHEN_IN_FOCUSED_WINDOW, serialField);
    else if (boxUnitsField.getObject() == null)
      UiUtil.focusLater(JComponent.WHEN_IN_FOCUSED_WINDOW, unitsServedField);
    else
      UiUtil.focusLater(JComponent.WHEN_IN_FOCUSED_WINDOW, boxCountField);
  }

  /**
   * The default served quantity is the pending quantity. For the line already being served in this
   * session it is capped by serviceQuantity: pending 8 with serviceQuantity 5 gives 5.
   */
  void computeServed(DataRow line) {
    String article = line.getString("ARTICULO");
    Integer number = (Integer) line.getValue("LINEA");
    BigDecimal units = line.getDecimal("UNIDADES");
    BigDecimal boxSize = line.getDecimal("ARTICULOS.UNICAJA");
    BigDecimal served = context.pendingQuantity(line);
    if (context.lineNumber != null && context.lineNumber.equals(number)) {
      if (context.serviceQuantity != null && context.serviceQuantity.compareTo(served) < 0)
        served = context.serviceQuantity;
    } else {
      context.lineNumber = number;
      context.lastServiced = served;
    }
    line.set("#ARTSERIE", line.getValue("ARTSERIE"));
    line.set("#UNISERVIDO", served);
    line.set("#CAJSERVIDO", BoxCalculator.computeBoxes(served, boxSize, 0));
    // Text-only lines are flagged to cancel their remainder.
    line.set("#ANULARRESTO", Boolean.valueOf(article == null && units.signum() == 0));
    updateTotal(served, line.getDecimal("PRECIO"), line.getDecimal("DESCUENTO"), true);
  }

  private void updateTotal(BigDecimal units, BigDecimal price, BigDecimal discount,
      boolean add) {
    // Edits only change the total when not serving line by line. In that mode the total follows
    // the document, and serveSelectedLines adds with add false. The amount is units × price × (100
    // − discount) / 100, rounded half-up to 2 places: 3 × 12.50 at 10 % gives 33.75.
    if (!add || !serveLineByLineBox.isSelected()) {
      BigDecimal lineTotal = units.multiply(price)
          .multiply(Amounts.HUNDRED.subtract(discount))
          .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
      totalField.setObject(totalField.getDecimal().add(lineTotal));
    }
  }

  private void serveSelectedLines(ArrayList<DataRow> selection)
      throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // The selected rows are served first; the total, checkbox label and grid are then brought up
    // to date.
    runTask(() -> {
      context.serveLines(getConnection(), selection);
    });
    String documentLabel = "";
    boolean serveByLine = serveLineByLineBox.isSelected();
    // The checkbox label names the document being filled. A single served line's amount is added
    // to that document's total; outside line-by-line mode the total restarts at zero.
    if (serveByLine) {
      if (context.number != null) {
        if (context.series == null)
          documentLabel = "traspaso:  " + context.year + "-" + context.number;
        else
          documentLabel = "albarán:  " + context.year + "-" + context.series + "." + context.number;
      }
      if (selection.size() == 1) {
        DataRow line = selection.get(0);
        updateTotal(line.getDecimal("#UNISERVIDO"), line.getDecimal("PRECIO"), line.getDecimal("DESCUENTO"), false);
      }
    } else {
      totalField.setObject(Amounts.ZERO);
    }
    serveLineByLineBox.setText(documentLabel.isEmpty()
        ? "Servir línea a línea en mismo documento"
        : "Servir línea a línea en " + documentLabel);
    lineTable.reload();
    if (lineTable.hasRows()) {
      // If the reloaded current row is still the session line, editing resumes so the user can
      // serve its remainder. Otherwise the session quantity is dropped and focus returns to the
      // grid.
      if (serveByLine
          && context.lineNumber != null
          && context.lineNumber.equals(lineTable.getCurrentRow().getValue("LINEA"))) {
        lineTable.setEditing(true);
        focusNextEmpty();
      } else {
        context.lastServiced = null;
        setLinesTitle();
      }
    } else {
      resetForm(true);
    }
  }

  private void setLinesTitle() {
    lineTable.focusGrid();
    setTitle("Ventas - Servicio de pedidos - Líneas");
  }

  @Override
  public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    lineTable.reload();
    super.refresh();
    if (lineTable.hasRows()) {
      lineTable.requestTableFocus();
      setOperationsEnabled(false, false);
    } else {
      resetForm(true);
    }
  }

  @Override
  @SneakyThrows
  public void onOpen() {
    // When reopening in line-by-line mode with a delivery note in progress, the total shows that
    // note's stored total. If the note no longer exists, the total is zeroed and its number
    // dropped so a new document is requested.
    if (serveLineByLineBox.isSelected()
        && context.year != null && context.series != null && context.number != null) {
      try (PreparedStatement ps = getConnection().prepareStatement(
          "SELECT TOTALBARAN FROM VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
        ps.setObject(1, context.year);
        ps.setObject(2, context.series);
        ps.setObject(3, context.number);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
          totalField.setObject(rs.getObject(1));
        else {
          totalField.setObject(Amounts.ZERO);
          context.number = null;
        }
      }
    }
  }

  private boolean isEditing() {
    // Header mode is decided purely by which header control owns the focus.
    return serveLineByLineBox.isFocusOwner()
        || customerField.isFocusOwner()
        || yearField.isFocusOwner()
        || seriesField.isFocusOwner()
        || numberField.isFocusOwner()
        || warehouseField.isFocusOwner();
  }

  @Override
  public void focusFirstField() {
    // Only acts while the header is unlocked; the order number is cleared so a new order can be
    // chosen.
    if (customerField.isEnabled()) {
      numberField.setObject(null);
      UiUtil.requestFocus(customerField);
    }
  }
}
