package app.sales;

import lib.util.XArray;

/**
 * The quote window's "Generar pedido de compra": a purchase order (COMPEDIDOS) to the supplier given,
 * in the series (COMPEDSER) and on the date given, that orders what the quote's lines chosen need
 * (PRESUPLIN_COMPEDLIN), at the supplier's prices.
 */
class PurchaseOrderForm extends BudgetDocumentDialog {

    TextField supplier, supplierName = new TextField(40);

    PurchaseOrderForm(BudgetForm2 app) {
        super(app, "Generar pedido de compra", "COMPEDIDOS", "COMPEDSER", "Serie");
        supplier = new LookupField(app.session.getLevelLimit());
        Dictionaries.bind(this, supplier, supplierName, "PROVEEDORES", "Proveedor");
        setRequired(supplier, "Proveedor");
        buildContent();
    }

    @Override
    void addFields(FormPanel header) {
        header.addRow("Proveedor:", supplier, supplierName);
    }

    @Override
    void addArguments(XArray args) {
        args.add(supplier.getObject());
    }
}
