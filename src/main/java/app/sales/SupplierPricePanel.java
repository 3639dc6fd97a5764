/*
 * Detail form over TARIFASPRO, with one row per article and supplier, tied to the article tab as
 * its master. A required lookup on PROVEEDORES, with type fixed to P, fills the supplier's
 * currency. Further lookups fill the contact name and the currency symbol. The net price is
 * derived from the price and the combined discounts, and is recomputed on every row load and every
 * price or discount change. Choosing a different supplier on an edited record resets the price to
 * the article's gross cost and all discounts to zero.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

class SupplierPricePanel extends FormBase {
    private TextField supplierField;
    private TextField contactNameField;
    private TextField referenceField;
    private TextField dateField;
    private lib.util.ValueHolder currencyField;
    private TextField symbolField;
    private DecimalField priceField;
    private DecimalField netPriceField;
    private DecimalField minUnitsField;
    private DecimalField discount1Field;
    private DecimalField discount2Field;
    private DecimalField discount3Field;
    private lib.util.ValueSource discountGroup;
    private CheckBox netLabel;
    private lib.util.ValueHolder lastSupplier;
    final SupplierReferenceWindow parent;

    SupplierPricePanel(SupplierReferenceWindow parent) {
        super(parent, "TARIFASPRO", null);
        this.parent = parent;
        // The supplier field's width comes from the parameters held by the window.
        this.supplierField = new LookupField(this.parent.window.getGeneralIntValue());
        this.contactNameField = new TextField(40);
        this.referenceField = new TextField(15);
        this.dateField = new DateField();
        this.currencyField = new lib.util.ValueHolder();
        this.symbolField = new TextField(3);
        this.priceField = new DecimalField(6, false);
        this.netPriceField = new DecimalField(8, 2, false);
        this.minUnitsField = new ArticleCodeField(6, this.parent.window, false);
        this.discount1Field = new DecimalField(4, 2, false);
        this.discount2Field = new DecimalField(4, 2, false);
        this.discount3Field = new DecimalField(4, 2, false);
        this.discountGroup = new DiscountCalculator(this.discount1Field, this.discount2Field, this.discount3Field);
        this.netLabel = new CheckBox("Neto:");
        this.lastSupplier = new lib.util.ValueHolder();

        // The net price is computed by recalcNet and is never typed in.
        this.netPriceField.setEnabled(false);

        DataRow row = getRow();
        row.addColumn("ARTICULO");
        row.bind("PROVEEDOR", this.supplierField);
        row.bind("PRECIO", this.priceField);
        row.bind("DESCUENTO", this.discountGroup);
        row.bind("DTO1", this.discount1Field);
        row.bind("DTO2", this.discount2Field);
        row.bind("DTO3", this.discount3Field);
        row.bind("FECHA", this.dateField);
        // NETO is bound to the check box labelled Neto:, and new rows default it to true.
        row.bind("NETO", this.netLabel);
        row.bind("REFERENCIA", this.referenceField);
        row.bind("COMPEDMINIMO", this.minUnitsField);

        this.setKeyColumns("ARTICULO,PROVEEDOR");
        // parent.articleTab must already exist here. SupplierReferenceWindow creates it before
        // this panel.
        this.setMaster(parent.articleTab);
        this.setAutoCode(false);

        this.setDefault(this.priceField, Amounts.ZERO);
        this.setDefault(this.discount1Field, Amounts.ZERO);
        this.setDefault(this.discount2Field, Amounts.ZERO);
        this.setDefault(this.discount3Field, Amounts.ZERO);

        // lastSupplier starts as null on new rows, so the first supplier picked always differs and
        // triggers the reset.
        this.setDefault(this.lastSupplier, null);
        this.setDefault(this.netLabel, true);

        // The constant P is shared by the supplier and contact lookups. It restricts both to
        // supplier-type entries and supplies the TIPO half of the contact key.
        lib.util.ConstantValue type = new lib.util.ConstantValue("P");
        DataRow supplierDialog = new DataRow();
        supplierDialog.bind("CODIGO", this.supplierField);
        supplierDialog.bind("TIPO", type);
        supplierDialog.bind("MONEDA", this.currencyField);
        this.addRequiredLookup("CODIGO", supplierDialog, "PROVEEDORES", "Proveedor");

        DataRow contactDialog = new DataRow();
        contactDialog.bind("TIPO", type);
        contactDialog.bind("CODIGO", this.supplierField);
        contactDialog.bind("NOMBREF", this.contactNameField);
        this.addLookup("TIPO,CODIGO", contactDialog, "CONTACTOS");
        // The link follows CODIGO from the contact row to PROVEEDORES.
        this.addLink("CODIGO", contactDialog, "PROVEEDORES");

        DataRow currencyDialog = new DataRow();
        currencyDialog.bind("CODIGO", this.currencyField);
        currencyDialog.bind("SIMBOLO", this.symbolField);
        this.addLookup("CODIGO", currencyDialog, "MONEDAS");

        lib.util.Callback recalc = this::recalcNet;
        // The same callback runs on row load and on each price or discount change, so the net
        // price always matches the shown values.
        this.addRowListener(recalc);
        this.onChange(this.priceField, recalc);
        this.onChange(this.discount1Field, recalc);
        this.onChange(this.discount2Field, recalc);
        this.onChange(this.discount3Field, recalc);

        this.setupTable();

        // A newly chosen supplier starts from the article's gross cost with no discounts.
        this.supplierField.setValidator((Function<Boolean, Boolean>) enabled -> {
            // The reset happens only while enabled, on a modified record, and when the supplier
            // differs from the last one seen. For example, picking supplier 42 on a new row copies
            // the gross cost and zeroes the discounts, and picking 42 again changes nothing.
            if (enabled && this.isModified() && !lib.util.ObjectUtil.equal(this.supplierField.getObject(), this.lastSupplier.getObject())) {
                this.lastSupplier.setObject(this.supplierField.getObject());
                this.priceField.setObject(this.parent.articleTab.grossCostField.getObject());
                this.discount1Field.setObject(Amounts.ZERO);
                this.discount2Field.setObject(Amounts.ZERO);
                this.discount3Field.setObject(Amounts.ZERO);
                this.recalcNet();
            }

            // The validator always returns true, so the supplier value itself is never rejected
            // here.
            return true;
        });
    }

    private void recalcNet() {
        BigDecimal price = this.priceField.getDecimal();
        BigDecimal discount = (BigDecimal) this.discountGroup.getObject();
        // The net price is the price with the combined discount rate applied by AmountMath.
        BigDecimal net = AmountMath.applyDiscountRate(price, discount);
        this.netPriceField.setObject(net);
    }

    private void setupTable() {
        CobrosTable table = this.createTable(7);
        table.addColumn("PROVEEDOR", "", this.parent.window.getGeneralIntValue(), "ARTICULO,PROVEEDOR");
        table.addColumn(this.columnOf(this.contactNameField), "Proveedor", 15);
        table.addColumn("PRECIO", "Precio", 6);
        table.addColumn(this.columnOf(this.symbolField), "", 3);
        table.addDecimalColumn("DESCUENTO", "% Dto", 4, 2);
        // Column N shows NETO as text.
        table.addComputedColumn("N", (Function<DataRow, Object>) row -> row.getString("NETO"));
        table.addColumn("FECHA", "Fecha");
        table.addColumn("REFERENCIA", "Referencia", 15);
        // Column m shows the negation of the COMPEDMINIMO boolean.
        table.addComputedColumn("m", (Function<DataRow, Object>) row -> !row.getBoolean("COMPEDMINIMO"));
    }

    final JComponent buildPanel() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Proveedor:", this.supplierField);
        form.append(this.contactNameField);
        form.append("  Fecha:");
        form.append(this.dateField);
        form.addGap(2);
        form.addRow("Precio:", this.priceField);
        form.append(this.symbolField);
        form.append("  Descuentos:");
        form.append(this.discount1Field);
        form.append(this.discount2Field);
        form.append(this.discount3Field);
        form.append("%  ");
        form.append(this.netLabel);
        form.append(this.netPriceField);
        form.addGap(2);
        form.addRow("Referencia:", this.referenceField);
        form.append("  Unidades pedido mínimo:");
        form.append(this.minUnitsField);
        form.append(Icons.DEFAULT);
        this.parent.registerLastFields(new JComponent[]{this.minUnitsField});

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.getTable(), "Center");
        panel.add(form, "South");
        return panel;
    }
}
