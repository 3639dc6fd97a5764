/*
 * Holds the settings shared by a delivery note's header and line forms, all derived once from the
 * direction. COMPRAS selects the purchase tables, supplier labels and prefix P; VENTAS selects the
 * sales ones with prefix C. The header form sets headerForm itself.
 */
package app.sales;

public class DeliveryNoteForm extends BaseFrame {
	protected ManagementParams source;
	protected AccountingParams sourceTable;
	protected final String direction;
	protected final String headerTable, lineTable;
	protected final String prefix;
	protected final String partyLabel;
	protected final String partyType, partyTable;
	DeliveryNoteHeaderForm headerForm;

	public DeliveryNoteForm(AppContext2 app, ManagementParams source, String direction) {
		super(app);
		setResizable(true);
		this.source = source;
		this.sourceTable = source.getGeneralParams();
		boolean p = direction.equals("COMPRAS");
		// Any other direction fails only when assertions are enabled; otherwise it gets the sales
		// settings.
		assert p || direction.equals("VENTAS");
		this.direction = direction;
		this.headerTable = p ? "COMALBARANES" : "VENALBARANES";
		this.lineTable = p ? "COMALBLIN" : "VENALBLIN";
		this.prefix = p ? "P" : "C";
		this.partyLabel = p ? "Proveedor" : "Cliente";
		this.partyType = p ? "PROVEEDOR" : "CLIENTE";
		this.partyTable = p ? "PROVEEDORES" : "CLIENTES";
	}

	/**
	 * Checks the direction's option in the hidden items; an unknown direction raises
	 * AssertionError.
	 */
	protected boolean canChangeConditions() {
		HiddenItems hi = getContext().getHiddenItems();
		if (this.direction.equals("COMPRAS"))
			return hi.isOptionVisible("CAMBIAR_CONDICIONES_COMPRAS");
		else if (this.direction.equals("VENTAS"))
			return hi.isOptionVisible("CAMBIAR_CONDICIONES_VENTAS");
		else
			throw new AssertionError();
	}
}
