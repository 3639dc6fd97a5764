package app.sales;

import lib.util.XArray;

/**
 * The quote window's "Generar trabajo": a job (TRABAJOS) of the quote's customer in the department
 * and on the date given, whose materials (TRABAMAT) are the quote's lines chosen, taken from the
 * warehouse given.
 */
class JobForm extends BudgetDocumentDialog {

    TextField warehouse = new LookupField(3), warehouseName = new TextField(30);

    JobForm(BudgetForm2 app) {
        super(app, "Generar trabajo", "TRABAJOS", "DEPARTAMENTOS", "Departamento");
        showPair(warehouse, warehouseName, "ALMACENES", "Almac\u00e9n");
        setRequired(warehouse, "Almac\u00e9n");
        buildContent();
    }

    @Override
    void addFields(FormPanel header) {
        header.addRow("Almac\u00e9n:", warehouse, warehouseName);
    }

    @Override
    void addArguments(XArray args) {
        args.add(warehouse.getObject());
    }

    @Override
    DataRow documentKey(Object number) {
        DataRow key = new DataRow("ANYO", "DEPARTAMENTO", "NUMERO");
        key.set("ANYO", year.getObject());
        key.set("DEPARTAMENTO", series.getObject());
        key.set("NUMERO", number);
        return key;
    }
}
