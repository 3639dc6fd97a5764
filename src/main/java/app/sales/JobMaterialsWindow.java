/*
 * Edits the materials lines of a job as a detail form whose master is the parent's job form, keyed
 * by year, department, number and line. An article code, picked through a search or typed, fills
 * the name, tax type and units per box, and through the search also the price and discount. The
 * change holder remembers the last code accepted, so article data and the tax rate reload only
 * when the code really changes. Lines without an article need their own description. A popup menu
 * offers a warehouse transfer dialog, a fee recalculation by stored procedure and the customer's
 * last sales. Each loaded row refreshes the job's materials total, status and fee flag.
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
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ObjectUtil;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XDate;

public class JobMaterialsWindow extends FormBase {
    private final TextField lineNumber;
    private final TextField date;
    private final TextField article;
    private final TextField description;
    private final TextField warehouse;
    private final ArticleSearch serial;
    private final DecimalField units;
    private final LookupField boxes;
    private final DecimalField price;
    private final DecimalField discount;
    private final TaxTypeBase taxRate;
    /**
     * Article code last accepted by fillArticleData; it is null when no article was found or the
     * code was cleared.
     */
    private final ValueHolder change;
    private final ValueHolder articleName;
    private final ValueHolder articleTax;
    private final ValueHolder unitsPerBox;
    private final CheckBox invisible;
    private final TextArea remarks;
    private final TextArea internalRemarks;
    /**
     * CANONES flag of the last loaded row, returned by hasFees.
     */
    private boolean fees;
    /**
     * Built on first use by showMenu and reused afterwards.
     */
    private PopupMenu menu;
    private SalesReport sales;
    final PreInvoiceDialogs parent;

    protected JobMaterialsWindow(PreInvoiceDialogs parent) {
        super(parent, "TRABAMAT", "Materiales");
        this.parent = parent;
        lineNumber = new LookupField(4);
        date = new DateField();
        article = new TextField(15);
        description = new ArticleField(45, article);
        warehouse = new LookupField(3);
        serial = new ArticleSearch();
        units = new ArticleCodeField(6, this.parent.context);
        boxes = new LookupField(6);
        price = new DecimalField(6, false);
        discount = new DecimalField(4, 2, false);
        taxRate = new TaxTypeBase(parent.job::taxTypeById);
        change = new ValueHolder();
        articleName = new ValueHolder();
        articleTax = new ValueHolder();
        unitsPerBox = new ValueHolder();
        invisible = new CheckBox("Invisible");
        remarks = new TextArea();
        internalRemarks = new TextArea();
        setProcedure("FRM_TRABAMAT");
        setAutoRegister(true);

        buildFields();
        buildArticleLookups();
        addListeners();
        buildDataPanel();
    }

    private void buildFields() {
        DataRow columns = getRow();
        columns.addColumn("ANYO");
        columns.addColumn("DEPARTAMENTO");
        columns.addColumn("NUMERO");
        columns.bind("ARTICULO", article);
        columns.bind("LINEA", lineNumber);
        // CLIENTE and CANON have no field; CLIENTE takes its default from the job's customer, set
        // below.
        columns.addColumn("CLIENTE");
        columns.bind("FECHA", date);
        columns.bind("NOMBRE", description);
        columns.bind("ALMACEN", warehouse);
        columns.bind("ARTSERIE", serial);
        columns.bind("UNIDADES", units);
        columns.bind("CAJAS", boxes);
        columns.bind("PRECIO", price);
        columns.bind("DESCUENTO", discount);
        columns.bind("TIPOIVA", taxRate);
        columns.addColumn("CANON");
        columns.bind("INVISIBLE", invisible);
        columns.bind("OBSERV", remarks);
        columns.bind("OBSINT", internalRemarks);
        setNumberedKey("ANYO,DEPARTAMENTO,NUMERO,LINEA");

        setMaster(parent.job);
        setDefault("CLIENTE", parent.job.customer);
    }

    private void buildArticleLookups() {
        // sertip comes from the article, and the ARTSERTIP lookup turns it into the numbering that
        // serial.bind receives along with ventaDisp.
        ValueHolder sertip = new ValueHolder();
        ValueHolder numeracion = new ValueHolder();
        ValueHolder ventaDisp = new ValueHolder();
        DataRow other = new DataRow();
        other.bind("CODIGO", article);
        other.bind("NOMBRE", articleName);
        other.bind("TIPOIVA", articleTax);
        other.bind("UNICAJA", unitsPerBox);
        other.bind("PRECIO", price);
        other.bind("DESCUENTO", discount);
        other.bind("SERTIP", sertip);
        other.bind("NUMERACION", numeracion);
        other.bind("VENTADISP", ventaDisp);
        // Only the search row carries PRECIO and DESCUENTO, so price and discount are filled when
        // an article is picked through the search, not by the plain code lookups below.
        setSearch(article, new LineArticleSearch(this, other, "C", parent.job.customer,
                parent.job.getRow().getField("CAMBIO"), null,
                parent.job.warehouseFilter, parent.job.seriesFilter, parent.job.stockFilter));

        other = new DataRow();
        other.bind("CODIGO", article);
        other.bind("NOMBRE", articleName);
        other.bind("TIPOIVA", articleTax);
        other.bind("UNICAJA", unitsPerBox);
        other.bind("SERTIP", sertip);
        addLookup("CODIGO", other, "ARTICULOS", "Artículo");

        // A second ARTICULOS lookup by code that fills only the name.
        other = new DataRow();
        other.bind("CODIGO", article);
        other.bind("NOMBRE", articleName);
        addLookup("CODIGO", other, "ARTICULOS");

        other = new DataRow();
        other.bind("CODIGO", sertip);
        other.bind("NUMERACION", numeracion);
        addLookup("CODIGO", other, "ARTSERTIP");
        serial.bind(this, article, numeracion, ventaDisp, warehouse, false, units, boxes, price);

        setSimpleLookup(warehouse, "ALMACENES", "Almacén");

        setDefault(units, Amounts.ZERO, "Unidades");
        setDefault(price, Amounts.ZERO, "Precio");
        setDefault(discount, Amounts.ZERO, "Descuento");

        // change starts each new line as null, so any article code entered on a new line differs
        // from it.
        setDefault((ValueSource) change, null);

        setRequired(warehouse);
        setRequired(taxRate);
        setDefault(date, XDate.CURRENT);

        if (!parent.isReadOnly()) {
            setFieldEnabled(price, false);
            setFieldEnabled(discount, false);
        }
    }

    private void addListeners() {
        // Two handlers watch the same field: clearArticleData reacts to an emptied code and
        // refreshArticle to a new one.
        onChange(article, this::clearArticleData);
        onChange(article, this::refreshArticle);
        // The article is optional. The validator below only switches whether description is
        // required and always accepts.
        article.setRequired(false);
        article.setValidator((Function<Boolean, Boolean>) b -> {
            if (b) {
                if (article.getObject() == null) {
                    description.setRequired(true);
                } else {
                    description.setRequired(false);
                }
            }
            return true;
        });

        // A line needs an article or a description; with neither, validation fails and names the
        // description.
        addValidator(description, () -> {
            if (article.getObject() == null && description.getObject() == null) {
                throw new ValidationException("Descripción");
            }
        });

        // Zero units are refused only for lines with an article; free-text lines may have zero.
        addValidator(units, () -> {
            BigDecimal value = units.getDecimal();
            if (article.getObject() != null && value.signum() == 0) {
                throw new SQLException("El número de unidades no debe ser cero");
            }
        });

        new GridBinder(this, parent.context, units, boxes, unitsPerBox);
    }

    private void buildDataPanel() {
        CobrosTable table = createTable(7);
        table.addColumn("LINEA", " Línea ", 4, "ANYO,DEPARTAMENTO,NUMERO,LINEA");
        table.addColumn("FECHA", "Fecha", "ANYO,DEPARTAMENTO,NUMERO,FECHA,LINEA");
        table.addColumn("ARTICULO", "Artículo", 15, "ANYO,DEPARTAMENTO,NUMERO,ARTICULO,LINEA");
        String articleTitle = columnOf(articleName);
        // The hidden columns feed the computed ones: the joined article name, the line's own name,
        // the invisible flag, the fee code, the price and the discount.
        for (String hidden : new String[] { articleTitle, "NOMBRE", "INVISIBLE", "CANON", "PRECIO", "DESCUENTO" }) table.addHiddenColumn(hidden);
        // Prefers the article's name from the join and falls back to the line's own NOMBRE, so
        // free-text lines show their description.
        table.addComputedColumn("Descripción", 30, (Function<DataRow, Object>) row -> {
            Object articleField = row.getValue(articleTitle);
            return articleField == null ? row.getValue("NOMBRE") : articleField;
        });
        // An invisible line shows i; any other line shows its CANON value.
        table.addComputedColumn("T", 1,
                (Function<DataRow, Object>) row -> row.getBoolean("INVISIBLE") ? "i" : row.getString("CANON"));
        ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6, parent.context);
        // The total is AmountMath.applyDiscount of each row's units, price and discount.
        table.addComputedColumn("Total", 8, 2, (Function<DataRow, Object>) row -> {
            BigDecimal qty = row.getDecimal("UNIDADES");
            BigDecimal priceVal = row.getDecimal("PRECIO");
            BigDecimal disc = row.getDecimal("DESCUENTO");
            return AmountMath.applyDiscount(qty, priceVal, disc);
        });
        table.addColumn("ALMACEN", "Alm.", 3);
    }

    final JComponent buildPanel() {
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder());
        m.addGap(2);
        m.addRow("Artículo:");
        m.addRow("Descripción:");
        m.addRow("Serie:");
        m.newRow();
        m.addRow("Línea:", lineNumber);

        m.append("");
        m.addRow(article);

        m.append("");
        m.addRow(description);
        m.append("");
        m.addRow(serial);

        m.addGap(2);
        m.append("Cajas:", FormPanel.LABEL);
        m.addCell(boxes, 4);
        m.addRow("  Unidades:", units);
        m.addRow("  Precio:", price);
        m.addRow("  Descuento:", discount);
        m.append("%");
        m.addRow("  IVA:", taxRate);
        m.append("%");

        m.addGap(2);
        // Sets the focus order units, price, date, with discount also moving straight to date.
        UiUtil.setNextFocus(units, price, date);
        UiUtil.setNextFocus(discount, date);
        m.append(" Alm:", FormPanel.LABEL);
        m.addCell(warehouse, 4);
        m.addRow("  Fecha:", date);
        m.append(Icons.MARKER);
        m.addRow("  ", invisible);

        // date is the registered last field whatever the read-only state, unlike the labor form.
        parent.registerLastFields(date);
        TabbedPane tabPanel = new TabbedPane();
        tabPanel.addTab("Datos", m);
        tabPanel.addTab("Observaciones", remarks);
        tabPanel.addTab("Observaciones Internas", internalRemarks);
        configureTabs(tabPanel, true);
        SplitPane splitPanel = new SplitPane(true, getTable(), tabPanel);
        splitPanel.setResizeWeight(1);
        return splitPanel;
    }

    private void refreshArticle() {
        // only reload the article data when the code differs from the last accepted one
        if (!ObjectUtil.equal(article.getObject(), change.getObject())) {
            fillArticleData();
            updateTaxRate();
        }
    }

    /**
     * A code whose lookup found no name is stored in change as null, so it stays unaccepted and
     * the next refresh tries it again; with a name, the description takes that name. Boxes are
     * editable only when the article has a units-per-box value, and are otherwise reset to 0.
     */
    private void fillArticleData() {
        Object code = article.getObject();
        // unitsPerBox comes from the same lookups that fill the name.
        BigDecimal unidades = (BigDecimal) unitsPerBox.getObject();
        if (code != null) {
            Object name = articleName.getObject();
            if (name != null) {
                description.setObject(name);
            } else {
                code = null;
            }
        }

        change.setObject(code);

        setFieldEnabled(boxes, unidades != null);
        if (unidades == null) {
            boxes.setObject((Object) 0);
        }
    }

    /**
     * The description is typed by hand only on lines without an article. Clearing the code also
     * forgets the accepted code and locks boxes at 0.
     */
    private void clearArticleData() {
        Object code = article.getObject();
        setFieldEnabled(description, code == null);
        if (code == null) {
            change.setObject(null);
            setFieldEnabled(boxes, false);
            boxes.setObject((Object) 0);
        }
    }

    @Override
    public void refreshDefaults() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        super.refreshDefaults();
        Object year = parent.job.yearField.getObject();
        if (year == null) {
            year = 1;
        }
        warehouse.setObject(year);
    }

    @Override
    public void afterLoad() {
        // Runs the same article handling as a code change, without the tax update: change,
        // description and boxes follow the loaded article, and the description is locked when an
        // article is set.
        fillArticleData();
        setFieldEnabled(description, article.getObject() == null);
    }

    @Override
    public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        super.newRecord();
        // The tax rate is worked out after the inherited new-record handling, from the job and
        // whatever article is then in the form.
        updateTaxRate();
    }

    /**
     * Precedence for the tax rate: the job's own tax type wins. Otherwise hasCustomTax decides:
     * null gives the getTaxType() value, true gives the article's type, and false clears the
     * rate.
     */
    private void updateTaxRate() {
        if (parent.job.taxTypeField.getObject() != null) {
            taxRate.setObject(parent.job.taxTypeField.getObject());
        } else {
            Boolean b = parent.hasCustomTax();
            if (b == null) {
                taxRate.setObject(parent.context.getTaxType());
            } else if (b) {
                boolean genérico = article.getObject() == null || articleName.getObject() == null;
                // lines without a found article use the default type instead of the article's
                Integer tipo = genérico ? parent.context.getTaxType() : (Integer) articleTax.getObject();
                taxRate.setObject(tipo);
            } else {
                taxRate.setObject(null);
            }
        }
    }

    @Override
    protected void loadRow(ResultSet rs, String orderBy) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        super.loadRow(rs, orderBy);
        // Each loaded row brings the job's materials total and status, and they go into the job
        // form as on the labor lines.
        parent.job.materialsTotal.setObject(rs.getObject("TOTALMAT"));
        String status = rs.getString("SITUACION");
        parent.job.statusField.setObject((Object) status);
        parent.job.getExtraData().put("SITUACION", status);
        // They are the stored ones, as read: no change of the user's, so the job's Menú opens.
        for (String column : new String[] { "TOTALMAT", "SITUACION" }) parent.job.getOriginalRow().set(column, parent.job.getRow().getValue(column));
        // Read from every row, so hasFees reports the value of the last row loaded.
        fees = rs.getBoolean("CANONES");
    }

    protected boolean hasFees() {
        return fees;
    }

    @Override
    public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // No menu is shown while the job has a PREFACTURA value.
        Object preInvoice = parent.job.getRow().getValue("PREFACTURA");
        if (preInvoice != null) {
            return;
        }

        String warehouseText = "Cambiar almacén de materiales";
        String feeText = "Recalcular cánones";
        String salesText = "Consultar últimas ventas";

        // Items are matched by their label text below, so the labels added here and the compared
        // strings must stay identical.
        if (menu == null) {
            menu = new PopupMenu(getFrame(), "Trabajos - Menú");
            menu.addItem(warehouseText);
            menu.addItem(feeText);
            menu.addItem(salesText);
        }

        // Last sales need an article, so that item is enabled only when one is set.
        menu.setItemEnabled(salesText, article.getObject() != null);
        String item = (String) menu.choose();
        // Calling equals on the constant labels means a null choice selects nothing.
        if (warehouseText.equals(item)) {
            openTransfers();
        } else if (feeText.equals(item)) {
            recalculateFees();
        } else if (salesText.equals(item)) {
            openLastSales();
        }
    }

    /**
     * The transfer dialog is created once and kept on the parent. It is refreshed before each
     * opening, and this form's refreshFilter runs after open returns.
     */
    public void openTransfers() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        if (parent.materialsDialog == null) {
            parent.materialsDialog = new JobMaterialsDialog(parent);
        }
        parent.materialsDialog.refresh();
        parent.materialsDialog.open();
        refreshFilter();
    }

    private void recalculateFees() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        runTask(() -> {
            // Inside runTask, the procedure gets one array argument holding the job's order year,
            // series and number, in that order; refreshFilter runs after the task.
            try (PreparedStatement proc = getConnection().prepareStatement("CALL FRM_TRABAMAT('CANONES',?)")) {
                XArray data = new XArray();
                data.add(parent.job.orderYear.getObject());
                data.add(parent.job.orderSeries.getObject());
                data.add(parent.job.orderNumber.getObject());
                proc.setObject(1, data);
                proc.executeUpdate();
            }
        });
        refreshFilter();
    }

    private void openLastSales() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // The sales report is built once and reused; each call passes the job's customer, cast to
        // Integer, with the article, price and discount fields.
        if (sales == null) {
            sales = new SalesReport(getFrame(), parent.context, false);
        }
        sales.open((Integer) parent.job.customer.getObject(),
                article, price, discount);
    }

}
