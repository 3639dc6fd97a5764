/*
 * Detail form over TARIFASPRE with one price row per article and rate, keyed by ARTICULO and
 * TARIFA under the article master panel. The rate is validated against TARIFAS, and its currency
 * is resolved through MONEDAS. The margin field is editable only for currency code 1. Editing the
 * margin recomputes the price from the article's total cost, scale and margin mode, and a new
 * row's price defaults to the article's PVENTA1. Subclasses can skip initialize through the
 * constructor flag and add table columns through customizeColumns.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectUtil;
import lib.util.ValueHolder;

public class PricesPanel extends FormBase {
    private TextField rateCode = new TextField(10);
    private TextField name = new TextField(30);
    private TextField currencySymbol = new TextField(3);
    private TextField date = new DateField();
    private DecimalField margin = new DecimalField(5,2, false);
    protected DecimalField price = new DecimalField(6, false);
    /**
     * lastPrice holds a margin, not a price: the margin the current price was last computed from,
     * so an unchanged margin triggers no recalculation.
     */
    private BigDecimal lastPrice;
    final ArticleRates owner;

    protected PricesPanel(ArticleRates rates, boolean b) {
        super(rates, "TARIFASPRE", "Precios");
        this.owner = rates;
        if (b) { this.initialize();}
    }

    protected void initialize() {
        this.configureFields();
        this.buildTableColumns();
    }

    protected void defineColumns(DataRow row) {
        row.addColumn("ARTICULO");
        row.bind("TARIFA", this.rateCode);
        row.bind("MARGEN", this.margin);
        row.bind("PRECIO", this.price);
        row.bind("FECHA", this.date);
    }

    protected void configureFields() {
        this.defineColumns(this.getRow());
        ValueHolder currencyCode = new ValueHolder();
        DataRow rateRow = new DataRow();
        rateRow.bind("CODIGO", this.rateCode);
        rateRow.bind("NOMBRE", this.name);
        rateRow.bind("MONEDA", currencyCode);
        this.addRequiredLookup("CODIGO", rateRow, "TARIFAS", "Tarifa");
        this.setKeyColumns("ARTICULO,TARIFA");
        this.setMaster(this.owner.specialRates);
        DataRow currencyRow = new DataRow();
        currencyRow.bind("CODIGO", currencyCode);
        currencyRow.bind("SIMBOLO", this.currencySymbol);
        this.addLookup("CODIGO", currencyRow, "MONEDAS");
        
        // Campos dependientes de <Moneda>:
        this.addRowListener(() -> {
            // The stored margin is taken as the base only while the row is unmodified. After
            // edits, the previous base is kept.
            if (this.getRow().equals(this.getOriginalRow())) {
                this.lastPrice = this.margin.getDecimal();
            }
            Integer currency = (Integer)currencyCode.getObject();
            // For example, currency 2 or no currency leaves the margin disabled.
            this.setFieldEnabled(this.margin, currency != null && currency == 1);
        });

        this.setDefault(this.price, this.owner.specialRates.salePrice1);
        
        // Cuando cambia <Margen>, recalcular <Precio>:
        this.onChange(this.margin, this::recalculatePrice);
    }

    protected void buildTableColumns() {
        CobrosTable t_pri = this.createTable(9);
        t_pri.addColumn("TARIFA", "Tarifa", 10, "ARTICULO,TARIFA");
      t_pri.addColumn(this.columnOf(this.name), "Nombre", 20);
      t_pri.addDecimalColumn("MARGEN", "% M.", 5, 2);
      t_pri.addColumn("PRECIO", "Precio", 6);
        customizeColumns(t_pri);
      t_pri.addColumn("FECHA", "Fecha");
    }

    /** Permite a las clases derivadas añadir columnas antes de la columna de fecha.
     * @param t_pri Tabla de precios
     */
    protected void customizeColumns(CobrosTable t_pri) {
    }

    protected FormPanel buildFormPanel(boolean _userMode) {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Tarifa:", this.rateCode, this.name);
        form.addRow("Precio coste:", this.owner.specialRates.totalCost, this.owner.articleId);
        form.addRow("  % Margen:", this.margin);
        form.addRow(" Precio:", this.price);
        form.addRow(this.currencySymbol);
        form.addRow(" Fecha:", this.date);
        if (_userMode) { form.append(Icons.HINT); this.owner.registerFields(new JComponent[]{this.date});}
        return form;
    }

    final JComponent buildView() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.getTable(), "Center");
        panel.add(this.buildFormPanel(true), "South");
        return panel;
    }

    private void recalculatePrice() {
        Integer scale = (Integer)this.owner.specialRates.scaleValue.getObject();
        // Without a scale on the article no price is computed, and lastPrice keeps its value.
        if (scale == null) {
            return;
        }
        boolean isMargin = (Boolean)this.owner.specialRates.marginValue.getObject();
        BigDecimal cost = this.owner.specialRates.totalCost.getDecimal();
        BigDecimal margin = this.margin.getDecimal();
        BigDecimal lastPrice = this.price.getDecimal();
        // Example: with lastPrice 10.00 and margin 12.00, the price is recomputed from cost and
        // margin, with the current price passed in, and lastPrice becomes 12.00. Typing 12.00
        // again then changes nothing.
        if (!ObjectUtil.equal(margin, this.lastPrice)) {
            BigDecimal price = AmountMath.computePriceWithMarginDefault(isMargin, scale, cost, margin, lastPrice);
            this.price.setObject(price);
            this.lastPrice = margin;
        }
    }
}
