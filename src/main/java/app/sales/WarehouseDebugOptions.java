/*
 * Options for purging warehouse data: a year field from the base dialog and five checkboxes, read
 * by WarehouseDebugWindow. Manufacturing, adjustments and transfers start checked, while unused
 * series and unused articles start cleared. All of them appear on the year panel built from the
 * header field.
 */
package app.sales;

class WarehouseDebugOptions extends PriorYearPurgeDialog {

    /**
     * Initialized before the constructor body runs, so createYearPanel receives an existing field.
     */
    LookupField headerField = buildYearColumns();
    CheckBox manufacturing = new CheckBox("Fabricaciones");
    CheckBox adjustments = new CheckBox("Ajustes");
    CheckBox transfers = new CheckBox("Traspasos");
    CheckBox unusedSeries = new CheckBox("Series de artículos no usadas");
    CheckBox unusedArticles = new CheckBox("Artículos no usados");
    final WarehouseDebugWindow owner;

    WarehouseDebugOptions(WarehouseDebugWindow window) {
        super(window);
        owner = window;
        setDefault(manufacturing, Boolean.valueOf(true));
        setDefault(adjustments, Boolean.valueOf(true));
        setDefault(transfers, Boolean.valueOf(true));
        setDefault(unusedSeries, Boolean.valueOf(false));
        setDefault(unusedArticles, Boolean.valueOf(false));

        FormPanel panel = createYearPanel(headerField);
        panel.setColumns(4);
        panel.addRow("", manufacturing);
        panel.addRow("", adjustments);
        panel.addRow("", transfers);
        panel.addRow("", unusedSeries);
        panel.addRow("", unusedArticles);
    }

}
