/*
 * Keeps the parent module and options dialog for purchase-order imports; parentModule is set first
 * because the dialog reads its level limit while being built.
 */
package app.sales;

public class PurchaseOrderImportWindow extends ImportWindow {

    public PurchaseOrderImportWindow(AppContext2 context, AccountingParams parentModule) {
        super(context, "Compras - Importación de pedidos");
        this.parentModule = parentModule;
        optionsDialog = new PurchaseOrderImportDialog(this);
    }

    AccountingParams parentModule;
    PurchaseOrderImportDialog optionsDialog;
}
