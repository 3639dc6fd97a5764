/*
 * Provides an abstract Swing form for editing the lines of an order, in either the purchases or
 * the sales direction chosen by context.direction. The constructor creates the fields, and setup()
 * must then be called to bind columns, lookups, validators and the grid, in that order. When the
 * article code changes, the lookup rows fill the holders for name, VAT type, scales and units per
 * box. updateDerived, updateVatType and updateNetTotal then copy or compute from those holders.
 * Saving sends the answers array as detail data. Cloning, size/colour insertion and canon
 * generation call the FRM_PEDIDOS_LIN procedure directly.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.Callback;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XMap;

// Clase base para los formularios de una línea de pedido (de venta y de compras).
public abstract class OrderLineFormBase extends FormBase {
  protected TextField lineNo = new LookupField(4)
  ;

  protected TextField article = new TextField(15);
  protected ArticleField description = new ArticleField(45, article);
  protected TextField warehouse;
  /**
   * The tax field gets getPriceTier as its source of tier prices, and it passes tier numbers that
   * start at 1.
   */
  protected TaxTypeBase vatType = new TaxTypeBase(this::getPriceTier);
  protected ArticleSearch serialCode = new ArticleSearch();
  protected DecimalField units;
  protected LookupField boxes;
  protected DecimalField servedUnits;
  protected DecimalField cancelledUnits;
  protected DecimalField price;
  protected DecimalField netTotal;
  protected DecimalField discount1;
  protected DecimalField discount2;
  protected DecimalField discount3;
  /**
   * Combines the three discount fields into one rate, which is bound to the DESCUENTO column and
   * used by every net calculation.
   */
  protected ValueSource discountRate;
  protected CheckBox netPrice;
  protected TextField reference;

  // Campos de búsqueda.
  protected ValueHolder supplierReference;
  protected ValueHolder supplierNet;
  protected ValueHolder supplierMinOrder;
  protected ValueHolder lastArticle;
  protected ValueHolder articleName;
  protected ValueHolder vatTypeField;
  protected ValueHolder purchaseScale;
  protected ValueHolder salesScale;
  protected ValueHolder unitsPerBox;
  protected ValueHolder minOrderQty;
  protected ValueHolder serviceType;
  protected ValueHolder servicePrice;

  protected DateField serviceDate;
  protected TimeField serviceTime;
  protected TextArea observations;
  protected TextArea internalNotes;

  /**
   * Set by each loadRow from the CANONES column and read back through hasCanones().
   */
  private boolean canones;

  // Respuestas a preguntas al confirmar.
  protected XArray answers;

  /**
   * Created on the first call to insertSizeColors and reused by later calls.
   */
  private SizeColorSelector sizeColorHelper;

  final OrderContext context;

  
  /** Crea el formulario de líneas. */
  protected OrderLineFormBase(OrderContext context) {
    super(context, context.parent, "Líneas");
    this.context = context;

    // These fields need the fiscal year from the context, so they are built here rather than where
    // they are declared.
    units = new ArticleCodeField(6, context.fiscalYear);
    boxes = new LookupField(6);
    servedUnits = new ArticleCodeField(6, context.fiscalYear);
    cancelledUnits = new ArticleCodeField(6, context.fiscalYear);
    price = new DecimalField(6, false);
    netTotal = new DecimalField(6);
    discount1 = new DecimalField(4, 2, false);
    discount2 = new DecimalField(4, 2, false);
    discount3 = new DecimalField(4, 2, false);
    discountRate = new DiscountCalculator(discount1, discount2, discount3);
    lastArticle = new ValueHolder();
    articleName = new ValueHolder();
    vatTypeField = new ValueHolder();
    purchaseScale = new ValueHolder();
    salesScale = new ValueHolder();
    unitsPerBox = new ValueHolder();
    minOrderQty = new ValueHolder();
    serviceType = new ValueHolder();
    servicePrice = new ValueHolder();
    serviceDate = new DateField();
    serviceTime = new TimeField();
    observations = new TextArea();
    internalNotes = new TextArea();

    answers = new XArray(2);

    setProcedure("FRM_PEDIDOS_LIN");
    setInsertEnabled(true);
    setDeleteEnabled(true);

    // The two null entries create slots 0 and 1, which confirmSave and save later overwrite with
    // set(). Slot 0 holds the supplier reference to store and slot 1 holds the answer about
    // repricing served lines.
    answers.add(null);
    answers.add(null);
  }

  /** Indica los campos de datos y actualiza la rejilla de líneas. */
  protected void setup() {
    // The order matters: buildBindings reads the ANYO, SERIE and NUMERO fields added by
    // addColumns, and buildGrid asks for the columns of holders that buildBindings has bound.
    this.addColumns(this.getRow());
    this.buildBindings();
    this.addValidators();
    this.buildGrid();
  }
  
  /** Añade a la fila las columnas de datos. @param row fila. */
  protected void addColumns(DataRow row) {
    // ANYO, SERIE and NUMERO have no editor; together with LINEA they form the key set in
    // buildBindings.
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.bind("ARTICULO", article);
    row.bind("LINEA", lineNo);
    row.bind("NOMBRE", description);
    // The optional fields warehouse, netPrice and reference are bound only when they are non-null
    // when setup runs.
    if (warehouse != null)
      row.bind("ALMACEN", warehouse);
    row.bind("ARTSERIE", serialCode);
    row.bind("UNIDADES", units);
    row.bind("PRECIO", price);
    row.bind("DESCUENTO", discountRate);
    row.bind("DTO1", discount1);
    row.bind("DTO2", discount2);
    row.bind("DTO3", discount3);
    if (netPrice != null)
      row.bind("NETO", netPrice);
    row.bind("TIPOIVA", vatType);
    row.bind("UNISERVIDO", servedUnits);
    row.bind("UNIANULADO", cancelledUnits);
    row.bind("FSERVICIO", serviceDate);
    row.bind("HSERVICIO", serviceTime);
    row.bind("OBSERV", observations);
    row.bind("OBSINT", internalNotes);
    // SERVIDO is also left unbound and is shown only as the "S" grid column.
    row.addColumn("SERVIDO");
  }
  
  /** Indica las dependencias entre campos y añade los campos de consulta. */
  protected void buildBindings() {
    this.setKeyColumns("ANYO,SERIE,NUMERO,LINEA");
    this.setMaster(context.header);

    // A single holder is shared by the article search row, the serial-type lookup and the serial
    // code binding, so a numbering value found by any one of them is seen by the others.
    ValueHolder numbering = new ValueHolder();
    DataRow articleRow = new DataRow();
    articleRow.bind("CODIGO", article);
    articleRow.bind("NOMBRE", articleName);
    articleRow.bind("TIPOIVA", vatTypeField);
    articleRow.bind("ESCALAC", purchaseScale);
    articleRow.bind("ESCALAV", salesScale);
    articleRow.bind("UNICAJA", unitsPerBox);
    articleRow.bind("COMPEDMINIMO", minOrderQty);
    articleRow.bind("PRECIO", price);
    articleRow.bind("DESCUENTO", discountRate);
    articleRow.bind("DTO1", discount1);
    articleRow.bind("DTO2", discount2);
    articleRow.bind("DTO3", discount3);
    articleRow.bind("SERTIP", serviceType);
    articleRow.bind("NUMERACION", numbering);
    articleRow.bind("PRECIOSER", servicePrice);
    // supplierNet must be set whenever supplierReference is, because both are bound together here
    // and again in the TARIFASPRO link.
    if (supplierReference != null) {
      articleRow.bind("REFERENCIA", supplierReference);
      articleRow.bind("NETO", supplierNet);
    }

    DataRow headerRow = context.header.getRow();
    // Each optional header field is null when the header row has no column of that name, and
    // supplierField is always passed as null.
    ValueSource supplierField = null
      , tariffField = headerRow.count("TARIFA") == 0 ? null : headerRow.getField("TARIFA")
      , discountField = headerRow.count("DESCUENTO") == 0 ? null : headerRow.getField("DESCUENTO")
      , customerTariffField = headerRow.count("TARIFACLI") == 0 ? null : headerRow.getField("TARIFACLI");
    // The search row also binds price and the discounts, so choosing an article through the search
    // can overwrite them.
    this.setSearch(article, new LineArticleSearch(this,
      articleRow,
      context.articleLookup,
      context.header.supplierField,
      headerRow.getField("CAMBIO"),
      supplierField,
      tariffField,
      discountField,
      customerTariffField));

    // 1. Búsquedas en campos.
    DataRow articleLookupRow = new DataRow();
    // Unlike the search row, this lookup binds no price or discount field, so it fills only
    // descriptive data, scales, units per box and service type.
    articleLookupRow.bind("CODIGO", article);
    articleLookupRow.bind("NOMBRE", articleName);
    articleLookupRow.bind("TIPOIVA", vatTypeField);
    articleLookupRow.bind("ESCALAC", purchaseScale);
    articleLookupRow.bind("ESCALAV", salesScale);
    articleLookupRow.bind("UNICAJA", unitsPerBox);
    articleLookupRow.bind("COMPEDMINIMO", minOrderQty);
    articleLookupRow.bind("SERTIP", serviceType);
    this.addLookup("CODIGO", articleLookupRow, "ARTICULOS", "Artículo");

    // Keyed by the service type that the article lookup filled, this lookup supplies the numbering
    // and the service price.
    DataRow serialRow = new DataRow();
    serialRow.bind("CODIGO", serviceType);
    serialRow.bind("NUMERACION", numbering);
    serialRow.bind("PRECIOSER", servicePrice);
    this.addLookup("CODIGO", serialRow, "ARTSERTIP");

    // 2. Códigos de serie.
    serialCode.bindPurchases(this, 
      article, 
      numbering,
      null,
      true,
      "COMPEDLIN".equals(lineType()),
      price);
    // The serial code is filled through its binding, not by its own search.
    serialCode.setSearchEnabled(false);

    // 3. Búsquedas en otras form-bases.
    if (supplierReference != null) {
      // A method reference is used so that the supplier is read each time the lookup runs, not
      // once while setup runs.
      ValueSource pendingSupplierField = context.header.supplierField::getObject;

      DataRow orderRow = new DataRow();
      orderRow.set("ANYO", getRow().getField("ANYO"));
      orderRow.set("SERIE", getRow().getField("SERIE"));
      orderRow.set("NUMERO", getRow().getField("NUMERO"));
      orderRow.bind("PROVEEDOR", pendingSupplierField);
      addLookup("ANYO,SERIE,NUMERO", orderRow, "COMPEDIDOS");

      DataRow supplierRow = new DataRow();
      supplierRow.bind("ARTICULO", article);
      supplierRow.bind("PROVEEDOR", pendingSupplierField);
      supplierRow.bind("REFERENCIA", supplierReference);
      supplierRow.bind("NETO", supplierNet);
      supplierRow.bind("COMPEDMINIMO", supplierMinOrder);
      // Keyed by article and supplier, this link fills the supplier's reference, net flag and
      // minimum order.
      addLink("ARTICULO,PROVEEDOR", supplierRow, "TARIFASPRO");
    }

    // 4. Añadir el resto de campos.
    if (warehouse != null) {
      setSimpleLookup(warehouse, "ALMACENES", "Almacén");
      setRequired(warehouse);
    }
    this.setDefault(boxes, Integer.valueOf(0), "Cajas");
    this.setDefault(units, Amounts.ZERO, "Unidades");

    this.setDefault(price, Amounts.ZERO, "Precio");

    this.setDefault(discount1, Amounts.ZERO);
    this.setDefault(discount2, Amounts.ZERO);
    this.setDefault(discount3, Amounts.ZERO);

    this.setDefault(netTotal, Amounts.ZERO);
    // The net amount is only computed (see updateNetTotal) and is never typed in.
    netTotal.setEnabled(false);

    // Unidades servidas/anuladas, etc:
    this.setDefault(servedUnits, Amounts.ZERO);
    this.setFieldEnabled(servedUnits, false);
    this.setDefault(cancelledUnits, Amounts.ZERO);

    // Gives the box multiple for GridBinder. For example, 12 or -12 units per box both give 12,
    // and a null or zero value gives null, meaning no boxes.
    ValueSource multiplo = () -> {
      BigDecimal mult = (BigDecimal) unitsPerBox.getObject();
      if (mult == null || mult.signum() == 0) return null;
      return mult.abs();
    };
    new GridBinder(this, context.fiscalYear, this.units, this.boxes, multiplo);
    // A null default means the first article set in a new record always counts as a change in
    // onArticleChanged.
    this.setDefault(lastArticle, null);

    // Sin permiso de edición desactivamos algunos campos.
    if (!context.canEdit()) {
      this.setFieldEnabled(price, false);
      this.setFieldEnabled(discount1, false);
      this.setFieldEnabled(discount2, false);
      this.setFieldEnabled(discount3, false);
      if (netPrice != null)
        this.setFieldEnabled(netPrice, false);
    }
  }
  
  /** Añade las validaciones y los manejadores de cambios. */
  protected void addValidators() {
    this.onChange(article, this::onArticleCleared);
    this.onChange(article, this::onArticleChanged);

    article.setRequired(false);
    // Locks the description while an article is set and unlocks it once cleared. It always returns
    // true, so the change is always accepted.
    article.setValidator((Function<Boolean, Boolean>) changed -> {
      if (changed) {
        if (article.getObject() != null)
          UiUtil.lock(description);
        else
          UiUtil.unlock(description);
      }
      return true;
    });

    // A line needs either an article code or a free description; a line with neither fails with
    // the "Descripción" error.
    this.addValidator(description, () -> {
      Object code = article.getObject()
        , name = description.getObject();
      if (code == null && name == null)
        throw new ValidationException("Descripción");
    });
    // Zero units are rejected only when the line has an article, so a text-only line may have
    // zero. The checked SQLException cannot leave the lambda directly, so it is rethrown through
    // sneakyThrow.
    this.addValidator(units, () -> {
      try {
        BigDecimal u = units.getDecimal();
        if (u.signum() == 0) {
          Object code = article.getObject();
          if (code != null)
            throw new SQLException("El número de unidades no debe ser cero.");
        }
      }
      catch (Throwable x) { throw sneakyThrow(x); }
    });
    // The net amount is recomputed when a row is shown and whenever the price or any of the three
    // discounts changes.
    Callback recalculer = this::updateNetTotal;
    this.addRowListener(recalculer);
    this.onChange(price, recalculer);
    this.onChange(discount1, recalculer);
    this.onChange(discount2, recalculer);
    this.onChange(discount3, recalculer);

    // Para que no pueda fijarse la hora sin la fecha.
    this.addValidator(serviceDate, () -> {
      // This runs as a validator, so a time without a date is cleared silently rather than
      // rejected.
      if (serviceDate.getObject() == null)
        serviceTime.setObject(null);
    });
  }
  
  /** Genera las columnas de la rejilla de líneas. */
  protected void buildGrid() {
    final CobrosTable grid = createTable(7);
    grid.addColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
    grid.addColumn("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,ARTICULO,LINEA");
    addDescriptionColumn(grid);
    grid.addHiddenColumn("CANON");
    grid.addHiddenColumn("INVISIBLE");
    // The one-character T column shows "i" for rows whose INVISIBLE flag is set, and otherwise the
    // row's CANON value.
    grid.addComputedColumn("T", 1, (DataRow row) -> {
      return row.getBoolean("INVISIBLE") ? "i" : row.getValue("CANON");
    });
    
    ArticleCodeField.addUnitsColumn(grid, "UNIDADES", " Unidades ", 6, context.fiscalYear);
    grid.addHiddenColumn("UNISERVIDO");
    grid.addHiddenColumn("UNIANULADO");
    // The pending-units column is derived per row from the ordered, served and cancelled units. It
    // has no stored column of its own.
    ArticleCodeField.addUnitsColumn(grid, " U. pdtes. ", 6, context.fiscalYear,
    (DataRow row) -> LineEditor.pendingUnits(
        row.getDecimal("UNIDADES"), 
        row.getDecimal("UNISERVIDO"), 
        row.getDecimal("UNIANULADO")));
    
    addNetColumn(grid);
    grid.addColumn("SERVIDO", "S");
  }
  
  /** Añade la columna de descripción. @param grid rejilla. */
  protected void addDescriptionColumn(CobrosTable grid) {
    // Shows the article name from the lookup when there is one, and otherwise falls back to the
    // NOMBRE stored on the line.
    final String key = columnOf(articleName);
    grid.addComputedColumn("Descripción", 28, (DataRow row) -> {
      Object s = row.getValue(key);
      return s == null ? row.getValue("NOMBRE") : s;
    });
  }

  /** Añade la columna de importe neto. @param grid rejilla. */
  protected void addNetColumn(CobrosTable grid) {
    String field;
    // Only the directions COMPRAS and VENTAS are accepted. Any other value fails with an
    // AssertionError while the grid is built.
    if (context.direction.equals("COMPRAS"))
      field = columnOf(purchaseScale);
    else if (context.direction.equals("VENTAS"))
      field = columnOf(salesScale);
    else
      throw new AssertionError();
    grid.addComputedColumn("Neto", 6, row -> computeNet(row.getDecimal("PRECIO"), row.getInteger(field), row.getDecimal("DESCUENTO")));
  }

  protected JComponent createTabs() {
    TabbedPane tabs = new TabbedPane();
    tabs.addTab(" Datos ", buildDataPanel(true, true));
    tabs.addTab(" Otros ", buildOtherPanel());
    // Subclasses can insert tabs here, between " Otros " and the two note tabs.
    addExtraTabs(tabs);
    tabs.addTab("Observaciones", observations);
    tabs.addTab("Obs. internas", internalNotes);
    configureTabs(tabs, true);
    SplitPane split = new SplitPane(true,
      getTable(), 
      tabs
      );
    split.setResizeWeight(1);
    return split;
  }
  
  /** Añade solapas a los paneles superiores. @param tabs panel con solapas. */
  protected void addExtraTabs(TabbedPane tabs) {
  }

  /** Devuelve el panel de datos de la línea. @return panel de datos. */
  protected FormPanel buildDataPanel(boolean seriePanel, boolean refPanel) {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.setColumns(2);

    panel.addRow("Artículo:");
    panel.addRow("Descripción:");
    if (seriePanel)
      panel.addRow("Serie:");
    panel.newRow();

    panel.addRow("Línea:", lineNo);
    panel.append("");
    panel.addRow(article);
    panel.append("");
    panel.addRow(description);
    if (seriePanel) {
      panel.append("");
      panel.addRow(serialCode);
    }
    panel.addGap(2);

    panel.addRow("Cajas:", boxes, 4);
    panel.append(" Unidades:");
    panel.addRow(units);
    UiUtil.linkFields(units, price, cancelledUnits);
    panel.append(" Precio:");
    panel.addRow(price);
    // Without a net-price checkbox, the three discounts are followed by a "%" label. With one, the
    // checkbox and the net total follow the discounts instead.
    if (netPrice == null) {
      panel.append(" Descuentos:");
      panel.addRow(discount1);
      panel.addRow(discount2);
      panel.addRow(discount3);
      panel.append("%");
      UiUtil.linkFields(discount3, cancelledUnits);
    } else {
      panel.append(" Dtos:");
      panel.addRow(discount1);
      panel.addRow(discount2);
      panel.addRow(discount3);
      panel.append("");
      panel.addRow(netPrice);
      panel.addRow(netTotal);
      UiUtil.linkFields(netPrice, cancelledUnits);
    }
    panel.addGap(2);
    panel.addRow("IVA:", vatType, 4);
    if (warehouse != null) {
      panel.append(" Alm:");
      panel.addRow(warehouse);
    }
    addServedUnits(panel);
    // With no supplier-reference field, the net total takes the last row slot; otherwise the
    // reference takes it.
    if (reference == null) {
      panel.append("  Neto:");
      panel.addRow(netTotal);
    } else {
      panel.append(" Ref.proveedor:");
      panel.addRow(reference);
      if (refPanel) {
        panel.addRow(Icons.SEPARATOR);
        context.markReadOnly(reference, cancelledUnits);
      }
    }
    return panel;
  }
 
  /** Añade al panel los campos de unidades servidas/anuladas. @param panel panel. */
  protected void addServedUnits(FormPanel panel) {
    // The labels are shortened when the row also has to hold the supplier reference.
    if (reference == null) {
      panel.append("  Unidades servidas:");
      panel.addRow(servedUnits);
      panel.append("  Unidades anuladas:");
      panel.addRow(cancelledUnits);
      panel.addRow(Icons.SEPARATOR);
      context.markReadOnly(cancelledUnits);
    } else {
      panel.append(" U.servidas:");
      panel.addRow(servedUnits);
      panel.append(" U.anuladas:");
      panel.addRow(cancelledUnits);
    }
  }

  /** Devuelve el panel con fecha y hora del servicio. @return panel auxiliar. */
  protected FormPanel buildOtherPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow("Fecha servicio:", serviceDate);
    panel.append(" Hora:");
    panel.addRow(serviceTime);
    panel.addRow(Icons.SEPARATOR);
    context.markReadOnly(serviceTime);
    return panel;
  }

  /** Actualiza el formulario al cambiar el código de artículo. */
  protected void onArticleChanged() {
    // Comparing with lastArticle means that re-entering the same code does not overwrite the
    // description, VAT type, net total or net flag.
    if (!ObjectUtil.equal(article.getObject(), lastArticle.getObject())) {
      updateDerived();
      updateVatType();
      updateNetTotal();
      if (supplierNet != null) {
        // netPrice must not be null here. When the supplier tariff gives no net flag, the line is
        // marked net.
        Boolean neto = (Boolean)supplierNet.getObject();
        netPrice.setObject(neto == null ? Boolean.TRUE : neto);
      }
    }
  }
  
  /** Actualiza los campos derivados. */
  protected void updateDerived() {
    // When an article is set but the lookup found no name, the code is treated as null.
    // lastArticle then stays null, so the next change of the article is handled again.
    Object code = article.getObject();
    BigDecimal multiplo = (BigDecimal) unitsPerBox.getObject();
    
    if (code != null) {
      Object s = articleName.getObject();
      if (s != null)
        description.setObject(s);
      else
        code = null;
    }
    if (reference != null)
      reference.setObject(supplierReference.getObject());
    lastArticle.setObject(code);

    // Las cajas solo se editan si el artículo indica unidades por caja.
    boolean canBoxes = multiplo != null && multiplo.signum() != 0;
    this.setFieldEnabled(boxes, canBoxes);
    if (!canBoxes)
      boxes.setObject(Integer.valueOf(0));
  }

  /** Borra el código de artículo. */
  protected void onArticleCleared() {
    // Description is editable only while there is no article, and the supplier reference only
    // while there is one.
    Object code = article.getObject();
    this.setFieldEnabled(description, code == null);
    if (reference != null)
      this.setFieldEnabled(reference, code != null);
    if (code == null) {
      if (reference != null)
        reference.setObject(null);
      lastArticle.setObject(null);
      
      this.setFieldEnabled(boxes, false);
      boxes.setObject(Integer.valueOf(0));
    }
  }

  /** Prepara un formulario para introducir un nuevo registro. */
  @Override
  public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.newRecord();
    // updateDerived runs as a task after the new record is prepared, so boxes and lastArticle
    // match the fresh row.
    runTask(this::updateDerived);
    
    this.setFieldEnabled(description, article.getObject() == null);
  }

  /** Indica si puede guardarse el formulario. @return 'true' si puede guardarse; 'false' en otro caso. */
  @Override
  public boolean confirmSave() throws IOException, SQLException {
    // Slot 1 is cleared on every attempt, so an earlier answer is never reused for another save.
    answers.set(1, null);

    DataRow row = this.getOriginalRow();
    BigDecimal units = servedUnits.getDecimal();
    BigDecimal price = this.price.getDecimal();
    BigDecimal disc = (BigDecimal) discountRate.getObject();
    // The question appears only when some units are already served and the price or combined
    // discount differs from the loaded row. For example, 5 served units with a price changed from
    // 10 to 12 ask the question; 0 served units skip it.
    if (units != null && units.signum() != 0 && (!ObjectUtil.equal(price, row.getDecimal("PRECIO")) || !ObjectUtil.equal(disc, row.getDecimal("DESCUENTO")))) {
      final String yes = "Sí", no = "No", cancel = "Cancelar";
      String result = Dialogs.choose(getFrame(), context.getTitle(), 
        "Ha modificado el precio de una línea servida.\n¿Desea actualizar el precio en los albaranes no facturados?",
        new String[] { yes, no, cancel },
        Dialogs.QUESTION);
      // Cancel stops the save. Yes or No records the choice in slot 1 and returns true here,
      // without reaching super.confirmSave().
      if (cancel.equals(result))
        return false;
      else if (yes.equals(result))
        answers.set(1, Boolean.valueOf(true));
      else if (no.equals(result))
        answers.set(1, Boolean.valueOf(false));
      else
        throw new AssertionError();
      return true;
    }
    return super.confirmSave();
  }

  /** Guarda el formulario. */
  @Override
  public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    // A reference equal to the supplier's tariff reference is sent as null, so only a different
    // reference is passed in slot 0.
    Object s = reference == null ? null : reference.getObject();
    if (s != null && s.equals(supplierReference.getObject()))
      s = null;

    answers.set(0, s);
    setDetailData(answers);
    super.save();
    // After a successful save, the supplier reference holder takes the new value, so saving it
    // again sends null.
    if (s != null)
      supplierReference.setObject(s);

    // Every slot is set back to null after the save, from the last one to the first.
    for (int i = answers.size(); i-- != 0;)
        answers.set(i, null);
  }

  /** Indica el valor de CANONES leído al cargar la última fila. */
  protected boolean hasCanones() {
    return canones;
  }

  @Override
  protected void loadRow(ResultSet rs, String action) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    super.loadRow(rs, action);

    // The result set carries order-level data, which is copied into the header. SERVIDO is set on
    // both the current and the original row, so the header is not marked as modified.
    boolean served = rs.getBoolean("PEDSERVIDO");
    context.header.getRow().set("SERVIDO", served);
    context.header.getOriginalRow().set("SERVIDO", served);
    context.header.totalOrdered.setObject(rs.getBigDecimal("TOTPEDIDO"));
    context.header.totalPending.setObject(rs.getBigDecimal("TOTPENDIENTE"));
    context.header.totalServed.setObject(rs.getBigDecimal("TOTSERVIDO"));
    context.header.totalCancelled.setObject(rs.getBigDecimal("TOTANULADO"));
    context.header.riskAvailable.setObject(rs.getBigDecimal("RIESGODISP"));
    // The totals are stored ones, as read: no change of the user's.
    for (String total : new String[] { "TOTPEDIDO", "TOTPENDIENTE", "TOTSERVIDO", "TOTANULADO" })
      context.header.getOriginalRow().set(total, context.header.getRow().getValue(total));

    // Only the last loaded row's flag is kept.
    this.canones = rs.getBoolean("CANONES");
  }

  /** Genera una nueva línea clonando la seleccionada. */
  protected void cloneLine() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException {        
    try (
      PreparedStatement stmt = getConnection().prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?,?,?,?)");
    ) {
      // The seven parameters are the CLONAR action, the line type, the order key with LINEA and
      // the company from the line-form helper. The returned row is loaded as an update of the
      // form.
      int n = 1;
      DataRow row = getRow();
      stmt.setObject(n++, "CLONAR");
      stmt.setObject(n++, lineType());
      stmt.setObject(n++, row.getValue("ANYO"));
      stmt.setObject(n++, row.getValue("SERIE"));
      stmt.setObject(n++, row.getValue("NUMERO"));
      stmt.setObject(n++, row.getValue("LINEA"));
      stmt.setObject(n++, ((OrderContext)context).lineForm.companyField.getObject());
      ResultSet rs = stmt.executeQuery();
      rs.next();
      loadRow(rs, "UPDATE");
    } catch (Throwable x) { throw sneakyThrow(x); }
  }
  
  /** Actualiza el formulario. */
  @Override
  public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.refresh();
    // The VAT type is derived, not stored, so it is recomputed after each reload.
    this.updateVatType();
  }
  
  /**
   * Indica el tipo de IVA de la línea.
   * Sin valor en la cabecera se aplica el tipo predeterminado; con IVA incluido,
   * el del artículo si lo hay; en otro caso ninguno.
   */
  private void updateVatType() {
    // For example, with VAT included and an article whose name was found, the article's VAT type
    // is used. An article without a found name gets the fiscal year's default, and VAT explicitly
    // not included gives no type.
    Object vat = context.header.includeVat.getObject();
    if (vat == null)
      vat = context.fiscalYear.getTaxType();
    else if ((boolean)vat) { // IVA incluido
      vat = (article.getObject() == null || articleName.getObject() == null) ? context.fiscalYear.getTaxType() : vatTypeField.getObject();
    } else {
      vat = null;
    }
    vatType.setObject((Integer)vat);
  }

  /** Devuelve el precio-tarifa correspondiente. @param tariff índice de tarifa (desde 1). @return precio-tarifa. */
  private BigDecimal getPriceTier(int tariff) {
    // Tier 1 reads tierPrices[0]. When the header has no price for that tier, the rate of the
    // matching VAT type is used instead.
    BigDecimal price = (BigDecimal) context.header.tierPrices[tariff - 1].getObject();
    if (price == null)
      price = context.settings.getIvaParams().getIvaType(tariff).getRate();
    return price;
  }

  /** Duplica la línea actual. */
  protected void duplicate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // The helper is created once and refreshed on each call. The line is cloned only when the
    // helper reports it is ready, and then the new row is selected in the table.
    if (((OrderContext)context).lineForm == null)
      ((OrderContext)context).lineForm = new LineFormHelper(context);
    ((OrderContext)context).lineForm.refresh();
    if (((OrderContext)context).lineForm.isReady()) {
      runTask(this::cloneLine);
      getTable().select(getRow());
    }
  }

  /** Actualiza el importe neto. */
  protected void updateNetTotal() {
    // The discount here is the combined rate, and the scale comes from the article's purchase or
    // sales scale according to the direction.
    final BigDecimal price = this.price.getDecimal()
      , disc = (BigDecimal)this.discountRate.getObject();
    Integer scale;
    if (context.direction.equals("COMPRAS"))
      scale = (Integer)purchaseScale.getObject();
    else if (context.direction.equals("VENTAS"))
      scale = (Integer)salesScale.getObject();
    else
      throw new AssertionError();
    this.netTotal.setObject(computeNet(price, scale, disc));
  }

  /**
   * Calcula el neto de línea a partir del precio y los descuentos.
   * @return neto de línea.
   */
  protected BigDecimal computeNet(BigDecimal price, Integer scale, BigDecimal disc) {
    // A null price or discount returns the price unchanged; for example, a price of 100 with no
    // discount gives 100. A null scale falls back to the fiscal year's quantity scale for the
    // direction.
    if (price == null || disc == null)
      return price;
    if (scale == null) {
      if (context.direction.equals("COMPRAS"))
        scale = context.fiscalYear.getQuantityScaleC();
      else if (context.direction.equals("VENTAS"))
        scale = context.fiscalYear.getQuantityScaleV();
      else
        throw new AssertionError();
    }
    return AmountMath.applyDiscounts(price, scale, new BigDecimal[] { disc });
  }

  /** Ofrece el formulario de inserción de muchas líneas por tallas y colores. @throws java.sql.SQLException si no se indican tallas y colores. */
  protected void insertSizeColors() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    if (sizeColorHelper == null) {
      final boolean compedido = "COMPEDLIN".equals(lineType());
      // The helper gets field wrappers for article, service type, price and service price, plus a
      // flag for purchase-order lines.
      sizeColorHelper = new SizeColorSelector(getContext(), 
        context.fiscalYear,
        compedido, 
        new lib.util.FieldValue(article), new lib.util.FieldValue(serviceType), new lib.util.FieldValue(price), new lib.util.FieldValue(servicePrice));
    }
    sizeColorHelper.load();
    // If the selector did not load, the method returns quietly without inserting anything.
    if (!sizeColorHelper.isLoaded())
      return;
    // The current line, plus its service type, is sent as a map and serves as the template for
    // every variant.
    XMap pedlin = this.getRow().toMap();
    pedlin.put("ARTSERTIP", serviceType.getObject());

    final int n = sizeColorHelper.variantCount();
    final XArray tycous = new XArray(n);
    if (n == 0)
      throw new SQLException("No se han indicado tallas y colores.");
    for (int i = 0; i < n; i++) {
      DataRow tycou = sizeColorHelper.layoutAt(i);
      XArray list = new XArray(4);
      // Each variant becomes a list of size, colour, units and price. Size and colour are null
      // when the layout has no such column.
      list.add(tycou.count("TALLA") == 0 ? null : tycou.getValue("TALLA"));
      list.add(tycou.count("COLOR") == 0 ? null : tycou.getValue("COLOR"));
      list.add(tycou.getValue("UNIDADES"));
      list.add(tycou.getValue("PRECIO"));
      tycous.add(list);
    }
    
    // Insertar las nuevas líneas y actualizar el formulario.
    runTask(() -> {
      // The procedure receives the TALLACOL action, the line type, the template and the variant
      // lists. It returns one row, which is loaded as an insert.
      try (
        PreparedStatement stmt = getConnection().prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?)");
      ) {
        int p = 1;
        stmt.setObject(p++, "TALLACOL");
        stmt.setObject(p++, lineType());
        stmt.setObject(p++, pedlin);
        stmt.setObject(p++, tycous);
        ResultSet rs = stmt.executeQuery();
        rs.next();
        loadRow(rs, "INSERT");
      } catch (Throwable x) { throw sneakyThrow(x); }
    });
    getTable().select(getRow());
    refresh();
    // After the refresh, the article field is locked, so the variants' article cannot be changed
    // on this line.
    UiUtil.lock(article);
  }

  /** Genera las líneas de cánones. */
  protected void applyCanones() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    runTask(() -> {
      try (
        PreparedStatement stmt = getConnection().prepareStatement("CALL FRM_PEDIDOS_LIN ('CANONES',?,?,?,?)");
      ) {
        int n = 1;
        stmt.setObject(n++, lineType());
        stmt.setObject(n++, context.header.fromDate.getObject());
        stmt.setObject(n++, context.header.toDate.getObject());
        stmt.setObject(n++, context.header.customerCode.getObject());
        stmt.executeUpdate();
      } catch (Throwable x) { throw sneakyThrow(x); }
    });
    // The procedure only updates data, so the lines are reloaded through the filter to show the
    // new canon lines.
    this.refreshFilter();
  }

  /** Relanza la excepción sin declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type parameter is erased at run time, so any checked exception passes
    // through as if unchecked. Callers write "throw sneakyThrow(x)" so the compiler sees a throw,
    // and the method never returns.
    throw (T) thrown;
  }
  
} // OrderLineFormBase
