/*
 * Import window for the accounting inventory: it stores the movement-level account length used to
 * format codes and creates the options panel its task reads.
 */
package app.sales;

public class InventoryImportWindow extends ImportWindow {
    int accountLength;

    InventoryImportPanel optionsPanel;

    public InventoryImportWindow(AppContext2 context, AccountingParams params) {
        super(context, "Importaci\u00f3n de inventario contable");
        this.accountLength = params.getMovementLevel();
        this.optionsPanel = new InventoryImportPanel(this);
    }
}
