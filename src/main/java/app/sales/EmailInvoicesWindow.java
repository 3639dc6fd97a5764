/*
 * Window for emailing invoices that holds the settings and shared popup menu used by the panel it
 * creates.
 */
package app.sales;

public class EmailInvoicesWindow extends ImportWindow {

    AccountingParams settings;
    PopupMenu menu;


    public EmailInvoicesWindow (AppContext2 context, AccountingParams settings) {
        super(context, "Envío de facturas por e-mail");
        this.settings = settings;

        new EmailInvoicesPanel(this);
    }

}
