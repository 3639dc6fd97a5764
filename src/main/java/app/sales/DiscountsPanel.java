/*
 * Detail form over TARIFASDTO with one discount row per article and rate, keyed by ARTICULO and
 * TARIFA under the article master panel. The rate code is checked against TARIFAS, and the
 * currency code it returns feeds a second lookup into MONEDAS for the symbol. The three editable
 * discounts feed discountGroup, which is bound to the DESCUENTO column. The first discount
 * defaults from the article or its family. buildView puts the table above the edit form, and the
 * master panel's layout calls it.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueHolder;
import lib.util.ValueSource;

public class DiscountsPanel extends FormBase {
    private TextField rateCode = new TextField(10);
    private TextField name = new TextField(30);
    private TextField currencySymbol = new TextField(3);
    private TextField date = new DateField();
    private DecimalField discount1 = new DecimalField(4, 2, false);
    private DecimalField discount2 = new DecimalField(4, 2, false);
    private DecimalField discount3 = new DecimalField(4, 2, false);
    private ValueSource discountGroup = new DiscountCalculator(this.discount1, this.discount2, this.discount3);
    final ArticleRates owner;

    /**
     * owner is set before initialize because configureFields reads owner.specialRates, which the
     * owning window builds before this panel.
     */
    protected DiscountsPanel(ArticleRates _owner) {
        super(_owner, "TARIFASDTO", "Descuentos");
        this.owner = _owner;
        this.initialize();
    }

    private void initialize() {
        this.configureFields();
        this.buildTableColumns();
    }

    private void defineColumns(DataRow row) {
        row.addColumn("ARTICULO");
        row.bind("TARIFA", this.rateCode);
        row.bind("DESCUENTO", this.discountGroup);
        row.bind("DTO1", this.discount1);
        row.bind("DTO2", this.discount2);
        row.bind("DTO3", this.discount3);
        row.bind("FECHA", this.date);
    }

    private void configureFields() {
        this.defineColumns(this.getRow());
        // currencyCode is never displayed. It carries MONEDA from the rate lookup into the key of
        // the currency lookup.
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
        // The fallback reads the current article's discounts whenever it is asked. Discounts 2 and
        // 3 start at zero, while discount 1 follows the article.
        this.setDefault(this.discount1, new DiscountFallbackField(this));
        this.setDefault(this.discount2, Amounts.ZERO);
        this.setDefault(this.discount3, Amounts.ZERO);
    }

    private void buildTableColumns() {
        CobrosTable tableView = this.createTable(9);
        tableView.addColumn("TARIFA", "Tarifa", 10, "ARTICULO,TARIFA");
        tableView.addColumn(this.columnOf(this.name), "Nombre", 20);
        tableView.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
        tableView.addColumn("FECHA", "Fecha");
    }

    final JComponent buildView() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Tarifa:", this.rateCode, this.name);
        form.addRow("Descuentos:", this.discount1, this.discount2);
        form.addRow(this.discount3);
        form.append("%    Fecha:");
        form.addRow(this.date);
        form.append(Icons.HINT);
        this.owner.registerFields(new JComponent[]{this.date});
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.getTable(), "Center");
        panel.add(form, "South");
        return panel;
    }

}
