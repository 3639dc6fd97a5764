/*
 * Master form over ARTICULOS that loads one article for the rates window. Records can be browsed
 * here but not inserted or deleted. Article columns are bound to package-visible holders, which
 * the price and discount panels read for defaults, cost and margin settings. A FAMILIAS lookup
 * supplies the family discount. buildLayout stacks the article header above tabs that hold the
 * prices and discounts views.
 */
package app.sales;

import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.ValueHolder;

public class SpecialRatesPanel extends BaseForm {
    TextField code = new TextField(15);
    private TextField name = new TextField(45);
    ValueHolder salePrice1;
    ValueHolder discount1;
    ValueHolder discountFamily;
    private ValueHolder grossCost;
    private ValueHolder fixedCost;
    ValueHolder scaleValue;
    ValueHolder marginValue;
    DecimalField totalCost;
    final ArticleRates owner;

    protected SpecialRatesPanel(ArticleRates rates, boolean state) {
        super(rates, "ARTICULOS", "Tarifas especiales por artículo");
        this.salePrice1 = new ValueHolder();
        this.discount1 = new ValueHolder();
        this.discountFamily = new ValueHolder();
        this.grossCost = new ValueHolder();
        this.fixedCost = new ValueHolder();
        this.scaleValue = new ValueHolder();
        this.marginValue = new ValueHolder();
        this.totalCost = new DecimalField(6);
        this.owner = rates;
        this.setInsertEnabled(false);
        this.setDeleteEnabled(false);
        // totalCost is display only; the row listener fills it.
        this.totalCost.setEnabled(false);
        if (state) {
            this.initialize();
        }
    }

    protected void initialize() {
        ValueHolder family = new ValueHolder();
        DataRow row = this.getRow();
        row.bind("CODIGO", this.code);
        row.bind("NOMBRE", this.name);
        row.bind("PVENTA1", this.salePrice1);
        row.bind("DESCUENTO1", this.discount1);
        row.bind("FAMILIA", family);
        row.bind("COSTEBRUTO", this.grossCost);
        row.bind("COSTEFIJO", this.fixedCost);
        row.bind("ESCALAV", this.scaleValue);
        row.bind("MARGENV", this.marginValue);
        // Subclasses bind extra columns here, after the base columns and before the key is set.
        this.defineColumns(row);
        this.setKeyColumns("CODIGO");
        this.setFieldEditable(this.name, false);
        this.addIndex("CODIGO,NOMBRE");
        DataRow familyRow = new DataRow();
        familyRow.bind("CODIGO", family);
        familyRow.bind("DESCUENTO1", this.discountFamily);
        this.addLookup("CODIGO", familyRow, "FAMILIAS");
        // On each row, totalCost is the gross cost plus the fixed cost, with a missing value
        // counted as zero. For example, 12.50 and null give 12.50. PricesPanel uses this total as
        // the base cost.
        this.addRowListener(() -> {
            BigDecimal gross = (BigDecimal)this.grossCost.getObject();
            BigDecimal fixed = (BigDecimal)this.fixedCost.getObject();
            if (gross == null)
                gross = Amounts.ZERO;
            if (fixed == null)
                fixed = Amounts.ZERO;
            this.totalCost.setObject((Object) gross.add(fixed));
        });
    }

    protected void defineColumns(DataRow _row) {
    }

    /**
     * This must run after the owner has built priceRates and discounts, because their views are
     * added as tabs.
     */
    final void buildLayout() {
        FormPanel header = new FormPanel();
        header.setBorder(new PanelBorder());
        header.addRow("Artículo:", this.code);
        header.addRow("  Nombre:", this.name, new JLabel(Icons.HINT));
        this.owner.registerFields(new JComponent[]{this.name});
        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Precios", this.owner.priceRates.buildView());
        tabs.addTab("Descuentos", this.owner.discounts.buildView());
        this.getContentPanel().add(header, "North");
        this.getContentPanel().add(tabs, "Center");
    }

}
