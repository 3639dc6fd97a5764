/*
 * Configures the shared sales import dialog for delivery notes through constructor arguments
 * alone, adding no behaviour of its own.
 */
package app.sales;

/** 
 * Importación de albaranes de venta.
 */
public class ImportacionAlbaranes extends SalesDialogBase {

    public ImportacionAlbaranes(AppContext2 ctx, AccountingParams parms) {
        super(ctx, parms, "albarán","VENSERIES","IMPORTAR_VENALBARANES","Importación de albaranes");
    }

}
