package app.sales;

/**
 * The quote window's "Generar pedido de venta": a sales order (VENPEDIDOS) of the quote's customer
 * with the quote's lines chosen, in the series (VENPEDSER) and on the date given.
 */
class SalesOrderForm extends BudgetDocumentDialog {

    SalesOrderForm(BudgetForm2 app) {
        super(app, "Generar pedido de venta", "VENPEDIDOS", "VENPEDSER", "Serie");
        buildContent();
    }
}
