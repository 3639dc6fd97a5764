/*
 * Edits the per-family discounts (TARIFASFAM rows) of the tariff selected in the host window's
 * tariff panel, which is set as this page's master. The constructor calls init, which runs
 * setupFields and then setupTable. buildPanel places the table above an edit form. The three
 * discount fields are combined into one value bound as DESCUENTO. A lookup on FAMILIAS fills the
 * family name, and its row also binds the family's DESCUENTO1 to the first discount field.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

class FamilyTariffPage extends TariffBase {
    private TextField familyField = new TextField(10);
    private TextField descriptionField = new TextField(30);
    private TextField dateField = new DateField();
    private DecimalField discount1Field = new DecimalField(4, 2, false);
    private DecimalField discount2Field = new DecimalField(4, 2, false);
    private DecimalField discount3Field = new DecimalField(4, 2, false);
    /**
     * This value is built from the three discount fields. Because it is bound as DESCUENTO, it is
     * what the table's % Dto column shows, not any single DTO field.
     */
    private lib.util.ValueSource discountGroup = new DiscountCalculator(discount1Field, discount2Field, discount3Field);
    final SpecialTariffWindow host;

    FamilyTariffPage(SpecialTariffWindow parent) {
        super(parent, "TARIFASFAM", "Familias");
        host = parent;
        // init has to come after host is assigned, because setupFields reads host.tariffPanel and
        // would otherwise find host still null.
        init();
    }

    private void registerFields(DataRow dr) {
        // TARIFA has no field of its own. It is the first key column, and its value ties each row
        // to the master tariff.
        dr.addColumn("TARIFA");
        dr.bind("FAMILIA", familyField);
        dr.bind("DESCUENTO", discountGroup);
        dr.bind("DTO1", discount1Field);
        dr.bind("DTO2", discount2Field);
        dr.bind("DTO3", discount3Field);
        dr.bind("FECHA", dateField);
    }

    @Override
    protected void addLabels(Map map) {
        map.put("FAMILIA", "Familia");
        map.put("DTO1", "Descuento 1");
        map.put("DTO2", "Descuento 2");
        map.put("DTO3", "Descuento 3");
        map.put("FECHA", "Fecha");
    }

    @Override
    protected void setupFields() {
        registerFields(getRow());

        // There is one row per tariff and family, so the same family cannot appear twice in a
        // tariff.
        setKeyColumns("TARIFA,FAMILIA");

        setMaster(host.tariffPanel);

        // This lookup row maps FAMILIAS columns onto this page's fields. The description field is
        // filled only through this lookup and is never stored in TARIFASFAM.
        DataRow instance = new DataRow();
        instance.bind("CODIGO", familyField);
        instance.bind("NOMBRE", descriptionField);
        // The DefaultedValue wrapper is given a null default here, unlike the ZERO default that
        // the price page gives its PVENTA1.
        instance.bind("DESCUENTO1", new lib.util.DefaultedValue(discount1Field, null));

        addLookup("CODIGO", instance, "FAMILIAS", "Familia");

        // New rows start with all three discounts at zero instead of empty.
        setDefault(discount1Field, Amounts.ZERO);
        setDefault(discount2Field, Amounts.ZERO);
        setDefault(discount3Field, Amounts.ZERO);
    }

    @Override
    protected void setupTable() {
        CobrosTable viewAdapter = createTable(9);
        viewAdapter.addColumn("FAMILIA", "Familia", 10, "TARIFA,FAMILIA");
        // The name column is taken from the lookup-filled description field, because TARIFASFAM
        // has no name column.
        viewAdapter.addColumn(columnOf(descriptionField), "Nombre", 30);
        viewAdapter.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
        viewAdapter.addColumn("FECHA", "Fecha");
    }

    final JComponent buildPanel() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());

        form.addRow("Familia:", familyField, descriptionField);
        form.addRow("Descuentos:", discount1Field, discount2Field);
        form.append(discount3Field);
        form.append("%    Fecha:", dateField);

        form.append(Icons.DEFAULT);
        // The date field is registered as this form's last field.
        host.registerLastFields(new JComponent[]{dateField});

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTable(), "Center");
        panel.add(form, "South");
        return panel;
    }
}
