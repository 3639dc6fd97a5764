package app.sales;

/**
 * Purchase orders window (FRM_COMPEDIDOS): the order's header form (PurchaseOrderHeader) with the
 * order's lines (PurchaseOrderLines) in its tabs, on the tables of the purchase orders (COMPEDIDOS,
 * COMPEDLIN) and for suppliers. The header's menu receives the order into a delivery note.
 */
public class PurchaseOrderWindow extends OrderContext {

	PurchaseOrderHeader purchaseHeader;
	PurchaseOrderLines purchaseLines;

	public PurchaseOrderWindow(AppContext2 context, ManagementParams params) {
		super(context, params, false, "COMPRAS");
		initComponents();
	}

	@Override
	protected void initComponents() {
		purchaseHeader = new PurchaseOrderHeader(this);
		header = purchaseHeader;
		// The lines' article search reads the header's Cambio: its columns are bound before the lines are built.
		purchaseHeader.bindFields(purchaseHeader.getRow());
		purchaseLines = new PurchaseOrderLines(this);
		purchaseHeader.setUp();
	}

	/** The Print command: the order shown, once stored, goes to its print's dialog (INF_COMPEDIDOSFICHAS) on format 1. */
	@Override
	public void print() {
		if (header.isNewRecord() || header.isModified()) return;
		DataRow key = new DataRow("ANYO", "SERIE", "NUMERO", "FORMATO");
		for (String name : new String[] { "ANYO", "SERIE", "NUMERO" }) key.set(name, getCurrentKey().getValue(name));
		key.set("FORMATO", 1);
		getContext().printReport("ComPedidosFichas", key);
	}
}
