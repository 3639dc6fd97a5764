/*
 * Window for warehouses that keeps the AccountingParams its editor needs and, when built, shows
 * the editor's panel with search enabled. createDescriptor describes ALMACENES under its display
 * title.
 */
package app.sales;

/**
 * Warehouse window.
 */
public class WarehouseWindow extends BaseFrame {

	// -- Fields --
	AccountingParams owner;
	
	// -- Constructors --
    public WarehouseWindow(AppContext2 ctx, AccountingParams owner) {
		this(ctx, owner, true);
    }

	
    public WarehouseWindow(AppContext2 ctx, AccountingParams owner, boolean build) {
		super(ctx);
		// Assigned before build because the editor constructor reads getLevelLimit through this
		// field.
		this.owner = owner;
	
        if (build)
            build();
	}

	
	// -- Table descriptor --
    public static TableDefinition createDescriptor(AppContext2 ctx) {
        return new TableDefinition(ctx, "Almacenes", "ALMACENES", 3, 40);
	}

	
	// -- Methods --
	
    protected void build() {
		WarehouseEditor editor = createEditor();
		getContentPane().add(editor.buildPanel(true));
	}

	
    /**
     * Protected, so a subclass can supply a different editor.
     */
    protected WarehouseEditor createEditor() {
        return new WarehouseEditor(this, true);
	}	
}
