/*
 * Options for purging purchase documents: a year field from the base dialog, a supplier, and five
 * checkboxes for document kinds, all read by PurchaseDebugWindow. The constructor creates the
 * fields, binds the supplier lookup with the checkbox defaults, and lays everything out on the
 * year panel.
 */
package app.sales;

class PurchaseDebugOptions extends PriorYearPurgeDialog {

    /**
     * Initialized after the superclass constructor and before the constructor body, so it exists
     * when the layout uses it.
     */
    LookupField headerField = buildYearColumns();
    TextField supplierField;
    private TextField supplierName;
    CheckBox invoicesAndNotes;
    CheckBox pendingNotes;
    CheckBox receivedOrders;
    CheckBox pendingOrders;
    CheckBox purchaseOffers;
    final PurchaseDebugWindow owner;

    PurchaseDebugOptions(PurchaseDebugWindow window) {
        super(window);
        owner = window;
        // owner is assigned just before this because the supplier width is read from its context.
        supplierField = new LookupField(owner.context.getLevelLimit());
        supplierName = new TextField(40);
        invoicesAndNotes = new CheckBox("Facturas y albaranes");
        pendingNotes = new CheckBox("Albaranes pendientes");
        receivedOrders = new CheckBox("Pedidos recibidos");
        pendingOrders = new CheckBox("Pedidos pendientes");
        purchaseOffers = new CheckBox("Ofertas de compra");
        setupSupplierBindings();
        buildOptionsLayout();
    }

    private void setupSupplierBindings() {
        Dictionaries.bind(this, supplierField, supplierName, "PROVEEDORES", "Proveedor");
        // Invoices with delivery notes and received orders start checked; pending notes, pending
        // orders and offers start cleared.
        setDefault(invoicesAndNotes, Boolean.valueOf(true));
        setDefault(pendingNotes, Boolean.valueOf(false));
        setDefault(receivedOrders, Boolean.valueOf(true));
        setDefault(pendingOrders, Boolean.valueOf(false));
        setDefault(purchaseOffers, Boolean.valueOf(false));
    }

    private void buildOptionsLayout() {
        FormPanel panel = createYearPanel(headerField);
        panel.addRow("Proveedor:", supplierField, supplierName);
        panel.setColumns(4);
        panel.addRow("", invoicesAndNotes);
        panel.addRow("", pendingNotes);
        panel.addRow("", receivedOrders);
        panel.addRow("", pendingOrders);
        panel.addRow("", purchaseOffers);
    }

}
