package app.sales;

import lib.util.XArray;

/**
 * The quote window's "Generar albarán de compra": the delivery note (COMALBARANES) of the supplier,
 * date and number given, with the quote's lines chosen at the supplier's prices, entering the
 * warehouse given.
 */
class PurchaseDeliveryForm extends BudgetDocumentDialog {

    TextField supplier, supplierName = new TextField(40);
    TextField number = new TextField(15, true);
    TextField warehouse = new LookupField(3), warehouseName = new TextField(30);

    PurchaseDeliveryForm(BudgetForm2 app) {
        super(app, "Generar albar\u00e1n de compra", "COMALBARANES", null, null);
        supplier = new LookupField(app.session.getLevelLimit());
        Dictionaries.bind(this, supplier, supplierName, "PROVEEDORES", "Proveedor");
        setRequired(supplier, "Proveedor");
        setRequired(number, "N\u00famero");
        showPair(warehouse, warehouseName, "ALMACENES", "Almac\u00e9n");
        setRequired(warehouse, "Almac\u00e9n");
        buildContent();
    }

    @Override
    void addFields(FormPanel header) {
        header.addRow("Proveedor:", supplier, supplierName);
        header.addRow("N\u00famero:", number);
        header.addRow("Almac\u00e9n:", warehouse, warehouseName);
    }

    @Override
    void addArguments(XArray args) {
        args.add(supplier.getObject());
        args.add(number.getObject());
        args.add(warehouse.getObject());
    }

    @Override
    DataRow documentKey(Object key) {
        DataRow row = new DataRow("PROVEEDOR", "FECHA", "NUMERO");
        row.set("PROVEEDOR", supplier.getObject());
        row.set("FECHA", date.getObject());
        row.set("NUMERO", key);
        return row;
    }
}
