package app.sales;

import javax.swing.JComponent;

/**
 * Sales orders window (FRM_VENPEDIDOS): the order's header form (SalesOrderHeader) with the order's lines
 * (SalesOrderLines) in its tabs. It holds what the header and line forms share: the parameters, the
 * party the orders are made for (customers) and the forms themselves.
 */
public class OrderContext extends BaseFrame {

	final ManagementParams fiscalYear, unitsFormat;
	final AccountingParams settings;
	/** The tables of the orders and of their lines; the party of the orders: customers (VENTAS) or suppliers (COMPRAS). */
	final String headerTable, parent, direction, partyTable, partyColumn, partyLabel, contactType;
	/** What the article search of a line prices for: a customer or a supplier. */
	final Object articleLookup;

	OrderFormBase header;
	SalesOrderHeader orderForm;
	SalesOrderLines linesForm;
	OrderLineDocuments deliveryNotes, transfers;
	LineFormHelper lineForm;
	AssignTariffAction tariffAction;
	/** The form of the order's party, whose code the line's sales report is for. */
	SalesOrderHeader customerForm;

	public OrderContext(AppContext2 context, ManagementParams params) {
		this(context, params, true);
	}

	/**
	 * The orders of a series still to be served (VenPedidosPdtesSerie), by order date: the till
	 * serves the one chosen.
	 */
	public static TableDefinition createPendingOrdersList(AppContext2 context, AccountingParams settings) {
		String order = "SERIE,SERVIDO,FPEDIDO,NUMERO";
		TableDefinition table = new TableDefinition(context, "Pedidos pendientes de servir", "VENPEDIDOS", "ANYO,SERIE,NUMERO");
		table.addColumn("FPEDIDO", "Fecha", order);
		table.addColumn("ANYO", "A\u00f1o", 4);
		table.addColumn("NUMERO", "N\u00ba", 6);
		table.addColumn("CLIENTE", "", settings.getLevelLimit());
		table.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		table.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
		table.addColumn("CX.NOMBREF", "Cliente", 30);
		table.addDecimalColumn("TOTPENDIENTE", "Pendiente", 9, 2);
		return table;
	}

	/**
	 * The orders still to be served (VenPedidosPdtes), of the customer when the row searched holds
	 * one: the order service serves the one chosen.
	 */
	public static TableDefinition createCustomerPendingOrdersList(AppContext2 context, AccountingParams settings) {
		String keys = "SERVIDO,CLIENTE,ANYO,SERIE,NUMERO";
		TableDefinition table = new TableDefinition(context, "Pedidos pendientes de servir", "VENPEDIDOS", keys, 2);
		table.addColumn("CLIENTE", "", settings.getLevelLimit(), keys);
		table.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		table.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
		table.addColumn("CX.NOMBREF", "Cliente", 30);
		table.addColumn("ANYO", "A\u00f1o", 4);
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "N\u00ba", 6);
		table.addColumn("FPEDIDO", "Fecha", "SERVIDO,CLIENTE,FPEDIDO,NUMERO");
		table.addDecimalColumn("TOTPENDIENTE", "Pendiente", 9, 2);
		return table;
	}

	/** With build false, nothing is built: a subclass assigns its own fields first and calls initComponents. */
	public OrderContext(AppContext2 context, ManagementParams params, boolean build) {
		this(context, params, build, "VENTAS");
	}

	/** The orders of the direction given: "VENTAS" (VENPEDIDOS, customers) or "COMPRAS" (COMPEDIDOS, suppliers). */
	protected OrderContext(AppContext2 context, ManagementParams params, boolean build, String direction) {
		super(context);
		boolean p = direction.equals("COMPRAS");
		this.direction = direction;
		headerTable = p ? "COMPEDIDOS" : "VENPEDIDOS";
		parent = p ? "COMPEDLIN" : "VENPEDLIN";
		partyTable = p ? "PROVEEDORES" : "CLIENTES";
		partyColumn = p ? "PROVEEDOR" : "CLIENTE";
		partyLabel = p ? "proveedor" : "cliente";
		contactType = p ? "P" : "C";
		articleLookup = contactType;
		setResizable(true);
		fiscalYear = unitsFormat = params;
		settings = params.getGeneralParams();
		if (build) initComponents();
	}

	/** The header needs the lines for its tabs, and the lines need the header as their master. */
	protected void initComponents() {
		orderForm = new SalesOrderHeader(this, false);
		header = customerForm = orderForm;
		// The lines' article search reads the header's Cambio: its columns are bound before the lines are built.
		orderForm.bindFields(orderForm.getRow());
		deliveryNotes = new OrderLineDocuments(this, "VENALBLIN", "Albaranes");
		transfers = new OrderLineDocuments(this, "TRASPLIN", "Traspasos");
		linesForm = new SalesOrderLines(this, true);
		orderForm.setUp();
	}

	/** The key of the order shown, with its print format. */
	DataRow getCurrentKey() {
		return header.keyRow;
	}

	boolean hasExtendedFeatures() {
		return getContext().hasExtendedFeatures();
	}

	void markExtended(JComponent[] fields) {
		markComponents(fields);
	}

	void markReadOnly(JComponent... fields) {
		markComponents(fields);
	}

	boolean usesRepresentatives() {
		return getContext().hasModule("REPRESENTANTES");
	}

	boolean showsCommissions() {
		return getContext().hasPermission("VER_COMISIONES_REPRESENTANTES");
	}

	/** Whether the user may change the prices and discounts of the lines. */
	boolean canEdit() {
		return getContext().hasPermission("CAMBIAR_CONDICIONES_" + direction);
	}
}
