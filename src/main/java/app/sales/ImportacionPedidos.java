/*
 * Configures the shared sales import dialog for sales orders through constructor arguments alone,
 * adding no behaviour of its own.
 */
package app.sales;

/** 
 * Importación de pedidos de venta.
 */
public class ImportacionPedidos extends SalesDialogBase {

    public ImportacionPedidos(AppContext2 ctx, AccountingParams parms) {
        super(ctx, parms, "pedido","VENPEDSER","IMPORTAR_VENPEDIDOS","Importación de pedidos");
    }

}
