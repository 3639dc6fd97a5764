package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.ValueHolder;

/**
 * The article of the articles window (ARTICULOS, by CODIGO, saved through FRM_ARTICULOS): its
 * name, family, VAT type, prices and costs, units per box, series type and the stock in units and
 * boxes, which only the warehouse lines change. It lays out the window: its fields over the tabs
 * of the blocks that follow it (warehouses, classification, series, languages, canons, bar codes,
 * photo and documents).
 */
public class StockBlock extends BaseForm {

    final ArticleStockForm owner;
    final TextField articleCode = new TextField(15, true);
    private final TextField name = new TextField(40);
    private final TextField family = new TextField(10);
    private final TextField familyName = new TextField(30);
    private final TextField vatType = new LookupField(2);
    private final TextField vatTypeName = new TextField(20);
    private final DecimalField salePrice = new DecimalField(9, 4);
    private final DecimalField grossCost = new DecimalField(9, 4);
    private final DecimalField fixedCost = new DecimalField(9, 4);
    final DecimalField unitsPerBoxField;
    final DecimalField unitStockField;
    final LookupField boxStockField = new LookupField(7);
    final TextField serialType = new LookupField(2);
    private final TextField serialTypeName = new TextField(30);
    final ValueHolder serialNumbering = new ValueHolder();
    /** The stock control (PSTOCKN): no stock kept (null), negative stock allowed (true) or not (false). */
    private final ComboBox stockControl = new ComboBox(false);
    private final ValueHolder costScale = new ValueHolder(), vatRate = new ValueHolder(), priceWithVat = new ValueHolder();
    private boolean laidOut;

    StockBlock(ArticleStockForm owner, boolean init) {
	super(owner, "ARTICULOS", "Artículos");
	this.owner = owner;
	unitsPerBoxField = new ArticleCodeField(7, owner.article);
	unitStockField = new ArticleCodeField(9, owner.article, true);
	if (init) initialize();
    }

    protected void initialize() {
	DataRow row = getRow();
	row.bind("CODIGO", articleCode);
	row.bind("NOMBRE", name);
	row.bind("FAMILIA", family);
	row.bind("TIPOIVA", vatType);
	row.bind("PVENTA1", salePrice);
	row.bind("COSTEBRUTO", grossCost);
	row.bind("COSTEFIJO", fixedCost);
	row.bind("UNICAJA", unitsPerBoxField);
	row.bind("SERTIP", serialType);
	row.bind("ESCALAC", costScale);
	row.bind("PVENTAIVA", priceWithVat);
	stockControl.addOption("Sin gestión", null);
	stockControl.addOption("Permite negativo", true);
	stockControl.addOption("No permite negativo", false);
	row.bind("PSTOCKN", stockControl);
	// A new article takes the purchase decimals of the settings (PARGEST.ESCALAC) and no gross or fixed cost, until
	// its purchases give it one (the lines that sell it add both up).
	setDefault(costScale, owner.article.getQuantityScaleC());
	setDefault(grossCost, Amounts.ZERO);
	setDefault(fixedCost, Amounts.ZERO);
	// It sells at the settings' sale decimals (PARGEST.ESCALAV) and, as the year's article 1, keeps
	// stock, prices by margin on cost, takes its cost from the purchases and queues one label when its
	// price changes; it has no margins (MARGEN1-5) until its family's are given to it.
	setDefault(stockControl, true); // negative stock allowed
	Object[] saleDefaults = { "ESCALAV", owner.article.getQuantityScaleV(), "MARGENV", false,
		"COSTEMANUAL", false, "FETIQN", 1 };
	for (int i = 0; i < saleDefaults.length; i += 2) {
	    ValueHolder value = new ValueHolder();
	    row.bind((String) saleDefaults[i], value);
	    setDefault(value, saleDefaults[i + 1]);
	}
	setKeyColumns("CODIGO");
	// The procedure that saves the articles (ArticleForm2), and duplicates one.
	setProcedure("FRM_ARTICULOS");
	addSearchColumn("NOMBRE", "Nombre");
	setRequired(articleCode, "Código");
	setRequired(name, "Nombre");
	addLookup(family, familyName, "FAMILIAS", "Familia");
	DataRow vat = new DataRow();
	vat.bind("CODIGO", vatType);
	vat.bind("NOMBRE", vatTypeName);
	vat.bind("PORCENT", vatRate);
	addLookup("CODIGO", vat, "IVATIPOS", "Tipo de IVA");
	DataRow series = new DataRow();
	series.bind("CODIGO", serialType);
	series.bind("NOMBRE", serialTypeName);
	series.bind("NUMERACION", serialNumbering);
	addLookup("CODIGO", series, "ARTSERTIP", "Tipo de serie");
	// The stock is changed by the warehouse lines, with the date of the adjustment; a new article has none.
	setDefault(unitStockField, Amounts.ZERO);
	setDefault(boxStockField, Integer.valueOf(0));
	setFieldEnabled(unitStockField, false);
	setFieldEnabled(boxStockField, false);
    }

    /** The price with VAT (PVENTAIVA, that the labels print) is the sale price with the rate of the article's VAT type. */
    @Override
    public void beforeSave() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
	    java.net.SocketException, java.sql.SQLException {
	java.math.BigDecimal price = (java.math.BigDecimal) salePrice.getObject();
	priceWithVat.setObject(price == null ? null : AmountMath.applyVatRate(price, (java.math.BigDecimal) vatRate.getObject(), 2));
    }

    /** The article's stock is that of its warehouses (ARTICALM) added up. */
    @Override
    public void afterLoad() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException,
	    java.io.InterruptedIOException, java.net.SocketException {
	super.afterLoad();
	try (java.sql.PreparedStatement ps = getConnection()
		.prepareStatement("SELECT SUM(STOCKUNI),SUM(STOCKCAJ) FROM ARTICALM WHERE ARTICULO=?")) {
	    ps.setObject(1, articleCode.getObject());
	    try (java.sql.ResultSet rs = ps.executeQuery()) {
		// An article in no warehouse yet has no stock.
		boolean found = rs.next() && rs.getObject(1) != null;
		unitStockField.setObject(found ? rs.getBigDecimal(1) : Amounts.ZERO);
		boxStockField.setObject(found ? rs.getObject(2) : Integer.valueOf(0));
	    }
	} catch (java.sql.SQLException e) {
	    throw sneaky(e);
	}
    }

    /** Lays out the window once all the blocks that follow the article exist. */
    @Override
    void prepare() {
	if (!laidOut) buildLayout();
	laidOut = true;
	super.prepare();
    }

    private void buildLayout() {
	FormPanel fields = new FormPanel();
	fields.setBorder(new PanelBorder());
	fields.addRow("Código:", articleCode);
	fields.addRow("Nombre:", name);
	fields.addRow("Familia:", family, familyName);
	fields.addRow("Tipo de IVA:", vatType, vatTypeName);
	fields.addRow("Precio de venta:", salePrice);
	fields.append("  Coste bruto:", grossCost);
	fields.append("  Coste fijo:", fixedCost);
	fields.addRow("Unidades por caja:", unitsPerBoxField);
	fields.append("  Stock:", unitStockField);
	fields.append("  Cajas:", boxStockField);
	fields.addRow("Tipo de serie:", serialType, serialTypeName);
	fields.addRow("Gestión de stock:", stockControl);
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Almacenes", owner.warehouseBlock.buildPanel());
	tabs.addTab("Clasificación", owner.serialBlock.createPanel());
	tabs.addTab("Series", owner.lotBlock.createPanel());
	tabs.addTab("Series en almacén", owner.expiryBlock.createPanel());
	tabs.addTab("Idiomas", owner.priceBlock.createPanel());
	tabs.addTab("Cánones", owner.costBlock.createPanel());
	tabs.addTab("Códigos de barras", owner.barcodeBlock.buildPanel());
	tabs.addTab("Foto", owner.stockAdjuster);
	tabs.addTab("Documentos", owner.relatedTabs.createPanel());
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(fields, BorderLayout.NORTH);
	panel.add(tabs, BorderLayout.CENTER);
	getContentPanel().add(panel);
    }

    private ArticleDuplicateDialog duplicateDialog;

    /** The window's Duplicar: asks the code of the copy of the article shown, which the procedure makes. */
    @Override
    public void copyRecord() {
	if (isNewRecord()) return;
	if (duplicateDialog == null) duplicateDialog = new ArticleDuplicateDialog(owner);
	duplicateDialog.open();
    }
}
