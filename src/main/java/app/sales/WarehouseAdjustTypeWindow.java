package app.sales;

/**
 * Ventana de tipos de ajustes de almacén.
 */
public class WarehouseAdjustTypeWindow extends BaseFrame {

    public WarehouseAdjustTypeWindow(AppContext2 sess) {
        super(sess);
        new WarehouseAdjustTypeEditor(this);
    }

    // Descriptor de tabla
    public static TableDefinition createDescriptor(AppContext2 sess) {
        // Descriptor used to list and pick rows of AJUSTIPOS.
        return new TableDefinition(sess, "Tipos de ajustes de almacén", "AJUSTIPOS", 2, 30);
    }
}
