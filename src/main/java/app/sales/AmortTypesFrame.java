/*
 * Opens the amortization types form with account codes as long as the movement level, which must
 * be set before the form reads it. It also describes the AMORTIP and AMORMET tables; the methods
 * table hides code 0, which the form also rejects.
 */
package app.sales;

public class AmortTypesFrame extends BaseFrame {
    int codeLength;

    public AmortTypesFrame(AppContext2 context, AccountingParams session) {
        super(context);

        codeLength = session.getMovementLevel();
        new AmortTypeForm(this);
    }

    public static TableDefinition buildAmortTypesTable(AppContext2 context) {
        TableDefinition table = new TableDefinition(context, "Tipos de amortización", "AMORTIP", 2, 40);
        table.addColumn("MATERIAL", "M");
        return table;
    }

    public static TableDefinition buildAmortMethodsTable(AppContext2 context) {
        TableDefinition table = new TableDefinition(context, "Métodos de amortización", "AMORMET", 1, 40);
        table.setFilter("CODIGO<>0"); // se excluye el código 0
        return table;
    }

}
