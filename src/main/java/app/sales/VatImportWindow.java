/*
 * Import window for VAT: it keeps the whole AccountingParams object rather than one derived
 * length, and builds its options panel.
 */
package app.sales;

public class VatImportWindow extends ImportWindow {
    AccountingParams ivaParams;

    VatImportPanel optionsPanel;

    public VatImportWindow(AppContext2 context, AccountingParams params) {
        super(context, "Importaci\u00f3n de IVA");
        this.ivaParams = params;
        this.optionsPanel = new VatImportPanel(this);
    }
}
