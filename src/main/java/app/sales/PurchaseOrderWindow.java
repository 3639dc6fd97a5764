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
		purchaseLines = new PurchaseOrderLines(this);
		purchaseHeader.setUp();
	}
}
