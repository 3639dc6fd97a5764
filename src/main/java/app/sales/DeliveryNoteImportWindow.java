/*
 * Keeps the parent module and the options dialog for delivery-note imports; parentModule is
 * assigned first because the dialog reads it while being built.
 */
package app.sales;

public class DeliveryNoteImportWindow extends ImportWindow {

    public DeliveryNoteImportWindow(AppContext2 context, ManagementParams parentModule) {
        super(context, "Importación de albaranes de compra");
        this.parentModule = parentModule;
        optionsDialog = new DeliveryNoteImportDialog(this);
    }

    ManagementParams parentModule;
    DeliveryNoteImportDialog optionsDialog;
}
