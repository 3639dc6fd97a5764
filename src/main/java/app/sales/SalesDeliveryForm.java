package app.sales;

/**
 * The quote window's "Generar albarán de venta": a sales delivery note (VENALBARANES) of the quote's
 * customer with the quote's lines chosen, in the series (VENSERIES) and on the date given.
 */
class SalesDeliveryForm extends BudgetDocumentDialog {

    SalesDeliveryForm(BudgetForm2 app) {
        super(app, "Generar albar\u00e1n de venta", "VENALBARANES", "VENSERIES", "Serie");
        buildContent();
    }
}
