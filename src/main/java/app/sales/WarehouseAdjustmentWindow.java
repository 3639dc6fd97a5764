/*
 * Window for warehouse adjustments that joins a header form and its lines. build must keep its
 * order. The header comes first because the lines use it as master and read its warehouse field.
 * buildForm comes last because it embeds the lines editor. createDescriptor lists AJUSTES by
 * warehouse and date, with the warehouse name joined from ALMACENES.
 */
package app.sales;

public class WarehouseAdjustmentWindow extends BaseFrame {


	// ═══════════════════════════════════════════════════
    // Attributes
    // ═══════════════════════════════════════════════════

    ManagementParams data;
	WarehouseAdjustmentHeader adjustmentPanel;
	WarehouseAdjustmentLines linesPanel;

	
	// ═══════════════════════════════════════════════════
    // Constructors
    // ════════════════════════─══════════════════════════

    /**
     * Creates the window and builds it at once.
     */
    public WarehouseAdjustmentWindow(AppContext2 sess, ManagementParams acd) {
		this(sess, acd, true);
	}


	/**
	 * Constructor.
	 * @param build  specifies to construct now
	 */
    public WarehouseAdjustmentWindow(AppContext2 sess, ManagementParams acd, boolean build) {
        super(sess);
        setResizable(true);
        // Set before build, since the lines constructor reads owner.data.
        this.data = acd;
        if (build) build();
	}

	
	protected void build() {
        adjustmentPanel = new WarehouseAdjustmentHeader(this);
        linesPanel = createLines();
        adjustmentPanel.buildForm();
	}

	
	/**
	 * Protected, so a subclass can supply its own lines panel.
	 */
	protected WarehouseAdjustmentLines createLines() {
        return new WarehouseAdjustmentLines(this, true);
	}


	// -- Table descriptor --
    public static TableDefinition createDescriptor(AppContext2 sess) {
		String vk = "ALMACEN,FECHA";
        TableDefinition p = new TableDefinition(sess, "Ajustes de almacén", "AJUSTES", vk);

        p.addColumn("ALMACEN", "", 3, vk);
        // Joins ALMACEN to ALMACENES.CODIGO to show the warehouse name.
        p.addJoin("ALMACEN", "CODIGO", "ALMACENES");
        p.addColumn("ALMACENES.NOMBRE", "Almacén", 40);
        p.addColumn("FECHA", "Fecha", vk);
		return p;
	}
}
