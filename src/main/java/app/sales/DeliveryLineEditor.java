/*
 * Edits the lines of one sales delivery note as a detail form under its header window, binding
 * each line column to a field and reading header values such as customer, issue date, tax series
 * and invoice. The units and boxes validators go through checkQuantity, and refreshPrice keeps a
 * low-stock label current from units, stock and minimum. loadRow takes header totals, available
 * risk and the canon flag from each loaded row. save and store apply the line-type and
 * invoiced-note rules before delegating. A popup menu, built once, runs canon recalculation,
 * tariff assignment and the last-sales report.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.TextUtil;
import lib.util.XArray;

/** Ventana de mantenimiento de las líneas de un albarán. */

public class DeliveryLineEditor extends AbstractLinesForm
{
  /**
   * Commission percentages for the agent and the zone manager, bound to COMISION and COMISIONJ.
   * Together with ALMACEN, these are the only columns store still lets change on an invoiced note.
   */
  protected TextField agentCommission = new DecimalField(4, 2, false);
  protected TextField zoneManagerCommission = new DecimalField(4, 2, false);

  /**
   * Set from the CANONES column on each loadRow and reported through isCanonLine.
   */
  private boolean canons;
  /**
   * Written by refreshPrice, and reset to a single space by afterLoad and newRecord.
   */
  private Label stockLabel = new Label(" ");
  /**
   * Created on the first showMenu and reused afterwards.
   */
  private PopupMenu menu;
  /**
   * Created on the first showLastSales and reused afterwards.
   */
  private SalesReport lastSales;

  final SalesDeliveryNotesWindow parent;

  /* Constructor */

  protected DeliveryLineEditor(SalesDeliveryNotesWindow owner, boolean withTabs)
  {
    super(owner);
    parent = owner;

    setDetailMode(true);

    setProcedure("FRM_VENALBLIN");

    // The customer is read from the header on each call, so CLIENTE and the lookup row always
    // follow the header's current customer.
    providerRef = parent.header.customer::getObject;

    netField = new ComboBox(false);
    netField.clear();
    netField.addOption("Normal", "N");
    netField.addOption("Invisible", "I");
    netField.addOption("Visible", "V");

    stockLabel.setForeground(UiUtil.ALERT_COLOR);

    // The line form is built only when the caller asks for tabs.
    if (withTabs) buildLineForm();
  }

  /* Campos de la tabla */

  @Override
  protected void bindLineFields(DataRow fieldsList)
  {
    // ANYO, SERIE, NUMERO and, further down, CANON are plain columns with no field of their own.
    // CANON is read only by the table's T column.
    fieldsList.addColumn("ANYO");
    fieldsList.addColumn("SERIE");
    fieldsList.addColumn("NUMERO");
    fieldsList.bind("ARTICULO", articleCode);
    fieldsList.bind("LINEA", lineRef);
    // CLIENTE and FECHA are bound to header values, so every line takes the header's current
    // customer and issue date.
    fieldsList.bind("CLIENTE", providerRef);
    fieldsList.bind("FECHA", parent.header.issueDate::getObject);
    fieldsList.bind("NOMBRE", this.description);
    fieldsList.bind("ALMACEN", warehouse);
    fieldsList.bind("ARTSERIE", pricing);
    fieldsList.bind("UNIDADES", unitsField);
    fieldsList.bind("CAJAS", cajasField);
    fieldsList.bind("PRECIO", price);
    fieldsList.bind("DESCUENTO", discountTotal);
    fieldsList.bind("DTO1", discount1);
    fieldsList.bind("DTO2", discount2);
    fieldsList.bind("DTO3", discount3);
    fieldsList.bind("TIPOIVA", taxHandler);
    fieldsList.bind("PEDANYO", orderRef);
    fieldsList.bind("PEDSERIE", typeCode2);
    fieldsList.bind("PEDNUMERO", cashCount);
    fieldsList.bind("PEDLINEA", stockField);
    fieldsList.bind("TIPOLIN", netField);
    fieldsList.addColumn("CANON");
    fieldsList.bind("COMISION", agentCommission);
    fieldsList.bind("COMISIONJ", zoneManagerCommission);
    fieldsList.bind("OBSERV", notesField);
  }

  /* Campos del formulario */

  @Override
  protected void buildFields()
  {
    // Lines are keyed by the note key plus LINEA. The header is set as master before the
    // superclass builds its fields.
    setKeyColumns("ANYO,SERIE,NUMERO,LINEA");
    setMaster(parent.header);

    // Lookup row binding the note key fields and the customer, registered for the
    // ANYO,SERIE,NUMERO columns against VENALBARANES.
    DataRow button = new DataRow();
    button.bind("ANYO", getRow().getField("ANYO"));
    button.bind("SERIE", getRow().getField("SERIE"));
    button.bind("NUMERO", getRow().getField("NUMERO"));
    button.bind("CLIENTE", providerRef);
    addLookup("ANYO,SERIE,NUMERO", button, "VENALBARANES");

    // New lines default to type N.
    setDefault(netField, "N");

    super.buildFields();
  }

  /* Eventos */

  @Override
  protected void buildEvents()
  {
    super.buildEvents();

    // Both quantities are checked against the header's tax series. Boxes arrive as Integer and
    // units as BigDecimal, and checkQuantity handles each type.
    addValidator(cajasField, () -> checkQuantity("cajas", cajasField.getInteger()));
    addValidator(unitsField, () -> checkQuantity("unidades", unitsField.getDecimal()));

    // Refreshes the stock warning only when called with true. It always returns true, so it never
    // blocks the edit.
    unitsField.setValidator((Function<Boolean, Boolean>) cancel -> {
      if (cancel) refreshPrice();
      return true;
    });
  }

  /**
   * Rejects a quantity that does not fit the header's tax series. R accepts only zero or negative
   * amounts, X accepts no lines at all, and N, D and T accept anything. Any other series raises
   * AssertionError. Errors are raised as SQLException and passed on unchecked through rethrow.
   */
  private void checkQuantity(String type, Object quantity)
  {
    try
    {
      String taxSeries = (String) parent.header.taxSeriesField.getObject();

      if ("R".equals(taxSeries))
      {
        // Only the sign matters: BigDecimal gives its signum, null counts as 0, and anything else
        // is taken as an Integer. For example, units of -2 on series R give -1 and pass, while 3
        // boxes give 3 and throw.
        int q = (quantity instanceof BigDecimal bigDecimal) ?
          bigDecimal.signum(): (quantity == null) ? 0: ((Integer) quantity).intValue();

        if (q > 0) throw new SQLException("El número de " + type + " debe ser" +
          " menor o igual que cero porque la serie de IVA es de tipo " +
          "'rectificativa'.");
      }
        else if ("X".equals(taxSeries))
          throw new SQLException("No se permite introducir líneas de albarán" +
            " si la serie de IVA es de tipo 'rectificada'.");
      else if (!"N".equals(taxSeries) && !"D".equals(taxSeries) &&
        !"T".equals(taxSeries)) throw new AssertionError();
    }
    catch (Throwable ex) { throw rethrow(ex); }
  }

  /**
   * Updates only the low-stock label. With stock 10, units 8 and minimum 5, 10 - 8 = 2 is below 5,
   * so the label shows 2. With units 4, 6 >= 5 clears it. Any null value also clears it.
   */
  private void refreshPrice()
  {
    BigDecimal units = (BigDecimal) unitsField.getObject();
    BigDecimal stock = (BigDecimal) stockUnits.getObject();
    BigDecimal limit = (BigDecimal) stockMin.getObject();

    if (units == null || stock == null || limit == null ||
      stock.subtract(units).compareTo(limit) >= 0) stockLabel.setText(" ");
    else stockLabel.setText("Stock bajo mínimos:  " +
      TextUtil.format(stock.subtract(units)));
  }

  /* Tabla de diálogo de navegación */

  @Override
  protected void initExtras()
  {
    CobrosTable tabla = createTable(7);
    tabla.addColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
    tabla.addColumn("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,ARTICULO,LINEA");

    // The column names behind unitPrice and quantityScaleV are resolved once here, outside the row
    // lambdas below.
    final String unitPriceName = columnOf(unitPrice);
    final String decimalsName = columnOf(quantityScaleV);

    // Shows the value in unitPrice's column when present, and falls back to NOMBRE when it is
    // null.
    tabla.addComputedColumn("Descripción", 30, (Function<DataRow, Object>) row -> {
      Object description = row.getValue(unitPriceName);
      return (description == null) ? row.getValue("NOMBRE"): description;
    });

    // Normal lines show their CANON value instead of the letter; other types show their lowercased
    // code, such as i or v.
    tabla.addComputedColumn("T", 1, (Function<DataRow, Object>) row -> {
      String type = row.getString("TIPOLIN").toLowerCase();
      return ("n".equals(type)) ? row.getString("CANON"): type;
    });

    ArticleCodeField.addUnitsColumn(tabla, "UNIDADES", " Unidades ", 6, parent.source);

    // Net unit amount from price, the decimals column and the total discount, computed by
    // computeAmount.
    tabla.addComputedColumn("Neto", 6, (Function<DataRow, Object>) row -> computeAmount(
      row.getDecimal("PRECIO"), row.getInteger(decimalsName), row.getDecimal("DESCUENTO")));

    // Line total from units, price and total discount through AmountMath.applyDiscount, shown with
    // two decimals.
    tabla.addComputedColumn("Total", 9, 2, (Function<DataRow, Object>) row -> AmountMath.applyDiscount(
      row.getDecimal("UNIDADES"), row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));

    // True when the line carries an order reference in PEDANYO.
    tabla.addComputedColumn("P", (Function<DataRow, Object>) row -> !row.isNull("PEDANYO"));
  }

  /* Valores por defecto */

  @Override
  public void refreshDefaults()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    super.refreshDefaults();

    // Uses the header's warehouse, or the sales parameters' warehouse when the header has none.
    Object defaultWarehouse = parent.header.warehouseField.getObject();
    if (defaultWarehouse == null)
      defaultWarehouse = parent.source.getSalesParams().getSalesWarehouse();

    warehouse.setObject(defaultWarehouse);
  }

  /* Acciones */

  @Override
  protected boolean isCanonLine()
    { return canons; }

  /**
   * A V line may not keep an article. The article is cleared in both the current and the original
   * row, the user is told, and the save still goes ahead without it.
   */
  @Override
  public void save()
    throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
  {
    if ("V".equals(netField.getObject()) && articleCode.getObject() != null)
    {
      getRow().set("ARTICULO", (Object) null);
      getOriginalRow().set("ARTICULO", (Object) null);

      Dialogs.showMessage(parent, parent.getTitle(), "Sólo se puede indicar un artículo" +
        " cuando la línea es 'Normal' o 'Invisible'", "Aceptar", Dialogs.INFORMATION);
    }

    super.save();
  }

  /**
   * On an invoiced note (invoice field set), any changed column other than ALMACEN, COMISION and
   * COMISIONJ aborts with SQLException before super.store. Changing only COMISION leaves the set
   * empty and the store proceeds; changing PRECIO throws.
   */
  @Override
  public void store()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    try
    {
      if (parent.header.invoiceField.getObject() != null)
      {
        // The changed columns are copied into a new set, so the removals below do not touch the
        // collection getChangedColumns returned.
        HashSet<Object> norm = new HashSet<>(getRow().getChangedColumns(getOriginalRow()));
        norm.remove("ALMACEN");
        norm.remove("COMISION");
        norm.remove("COMISIONJ");

        if (!norm.isEmpty()) throw new SQLException("En los albaranes " +
          "facturados sólo se permite modificar datos que no afecten a la " +
          "factura.");
      }

      super.store();
    }
    catch (Throwable ex) { throw rethrow(ex); }
  }

  /**
   * Returns the packing-list box (BULTO) in VENALBPACK that uses the current line, or null when
   * there is none. Only the first matching row is read.
   */
  private Integer recalculateLine()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    // One-element array lets the task lambda hand its result back, because a lambda can only
    // capture effectively final locals.
    Integer[] result = new Integer[1];

    runTask(() -> {
      try (PreparedStatement st = getConnection().prepareStatement(
        "SELECT BULTO FROM VENALBPACK ORDER BY ANYO,SERIE,NUMERO,LINEA" +
          " INDEX ANYO=?,SERIE=?,NUMERO=?,LINEA=?"))
      {
        st.setFetchSize(1);
        // Parameters follow the INDEX clause order: year, series, number, line.
        st.setObject(1, getRow().getValue("ANYO"));
        st.setObject(2, getRow().getValue("SERIE"));
        st.setObject(3, getRow().getValue("NUMERO"));
        st.setObject(4, getRow().getValue("LINEA"));

        ResultSet rs = st.executeQuery();
        if (rs.next()) result[0] = (Integer) rs.getObject("BULTO");
      }
      catch (Throwable ex) { throw rethrow(ex); }
    });

    return result[0];
  }

  /**
   * A line in no box gets the normal confirmation. A line used in a box gets a warning naming the
   * box number, and only a Sí answer deletes it.
   */
  @Override
  public boolean confirmDelete()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    Integer boxNumber = recalculateLine();

    if (boxNumber == null) return super.confirmDelete();

    return Dialogs.confirm(parent, getTitle(), "ATENCION - La línea" +
      " que intenta borrar se utiliza en el bulto nº " + boxNumber +
      " del packing list.\n¿Desea borrar esta línea de albarán?", "Sí",
      "No", Dialogs.QUESTION);
  }

  /**
   * Each loaded row also carries header-level values: the note total, the available risk and the
   * canon flag. They are pushed into the header and into canons.
   */
  @Override
  protected void loadRow(ResultSet rs, String description)
    throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
  {
    super.loadRow(rs, description);
    parent.header.getTotals().set("TOTALBARAN", rs.getBigDecimal("TOTALBARAN"));
    parent.header.riskField.setObject((Object) rs.getBigDecimal("RIESGODISP"));

    canons = rs.getBoolean("CANONES");
  }

  /**
   * Exempt headers never use discount rules. Otherwise the header's discountRulesField value is
   * returned as is, null included.
   */
  @Override
  protected Boolean hasDiscountRules()
  {
    Boolean exempt = (Boolean) parent.header.exemptField.getObject();

    if (exempt != null && exempt) return false;

    return (Boolean) parent.header.discountRulesField.getObject();
  }

  @Override
  public void afterLoad()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    super.afterLoad();

    // With stockMin null, refreshPrice leaves the label blank, so no warning from the previous
    // line carries over.
    stockMin.setObject(null);
    stockLabel.setText(" ");
  }

  @Override
  public void newRecord()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    super.newRecord();

    // Same reset as afterLoad, applied to a fresh line.
    stockMin.setObject(null);
    stockLabel.setText(" ");
  }

  /* Acciones */

  @Override
  public void showMenu()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    // The menu is built once; only the enabled state of the last-sales item is refreshed on each
    // call.
    if (menu == null)
    {
      menu = new PopupMenu(getFrame(), parent.getTitle() + " - Menú");
      fillMenu(menu);
    }

    menu.setItemEnabled("Consultar últimas ventas", articleCode.getObject() != null);
    runMenuAction((String) menu.choose());
  }

  /**
   * Item labels double as action keys. runMenuAction compares these exact strings, so a renamed
   * item must be renamed in both places.
   */
  protected void fillMenu(PopupMenu menu)
  {
    menu.addItem("Recalcular los cánones del albarán");
    menu.addItem("Asignar tarifa al albarán");
    menu.addItem("Consultar últimas ventas");
  }

  /**
   * A null or unknown label does nothing.
   */
  protected void runMenuAction(String action)
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    if ("Recalcular los cánones del albarán".equals(action))
      recalculateCanons();
    else if ("Asignar tarifa al albarán".equals(action))
      parent.header.assignTariff();
    else if ("Consultar últimas ventas".equals(action))
      showLastSales();
  }

  /**
   * Calls FRM_VENALBLIN in its CANONES mode with the note key as one array parameter. refresh then
   * reloads the lines so the recalculated canons show.
   */
  private void recalculateCanons()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    runTask(() -> {
      try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_VENALBLIN('CANONES',?)"))
      {
        XArray param = new XArray();
        param.add(parent.header.year.getObject());
        param.add(parent.header.series.getObject());
        param.add(parent.header.number.getObject());

        st.setObject(1, param);
        st.executeUpdate();
      }
      catch (Throwable ex) { throw rethrow(ex); }
    });

    refresh();
  }

  /**
   * The report receives the customer number and the live article, price and discount fields.
   */
  private void showLastSales()
    throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
    if (lastSales == null)
      lastSales = new SalesReport(getFrame(), parent.source, true);

    lastSales.open(parent.header.customer.getInteger(), articleCode, price, discount1, discount2, discount3);
  }

  /* Layout del formulario */

  @Override
  protected void addExtraLineFields(FormPanel fp)
  {
    fp.append("  Almacén:");
    fp.append(warehouse);

    // Commission fields appear only when the window both uses agents and shows commissions.
    if (parent.usesRepresentantes() && parent.showsCommissions())
    {
      fp.append("  Comisión:");
      fp.append(agentCommission);
      fp.append("%");
      fp.append("  Jefe zona:");
      fp.append(zoneManagerCommission);
      fp.append("%");
    }

    // Order reference fields orderRef, typeCode2, cashCount and stockField, bound to PEDANYO,
    // PEDSERIE, PEDNUMERO and PEDLINEA.
    fp.append("  Pedido:");
    fp.append(orderRef);
    fp.append(typeCode2);
    fp.append(cashCount);
    fp.append(stockField);
  }

  @Override
  protected void customizeTabs(TabbedPane tabs, boolean criteria)
    { tabs.addTab("Documentos", parent.linesController.createPanel()); }

  @Override
  protected void customizeLinePanel(FormPanel fp, boolean small)
  {
    // The small layout puts the type on its own row; otherwise it follows on the current row.
    if (small)
    {
      fp.skip(2);
      fp.addRow("Tipo:", netField, 4);
    }
      else
        { fp.append("  Tipo:"); fp.append(netField); }

    fp.append(Icons.FILLER);
    parent.registerLastFields(new JComponent[] {netField});

    fp.append("  ");
    // The low-stock warning sits at the end of the line panel.
    fp.append(stockLabel);
  }

  /** Relanza cualquier excepción sin necesidad de declararla. */

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    { throw (T) thrown; }
}
