/*
 * Holds the options of the purchase invoice listing. The date range, supplier and order fields are
 * bound to the report parameters FECHAINI, FECHAFIN, PROVEEDOR and ORDEN, and shown in a
 * "Selección" tab above the listing's own panel. The listing's type filter sits in a second tab.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Options of the purchase invoice listing (PurchaseInvoiceList): the dates, the supplier and the
 * order that INF_COMFACTURAS reads, and the supplier classification of its type filter.
 */
class PurchaseInvoiceListSetup extends ReportFrame {

    private final TextField dateFrom = new DateField();
    private final TextField dateTo = new DateField();
    private final TextField supplier;
    private final TextField supplierName = new TextField(40);
    private final ComboBox order = new ComboBox(false);
    final PurchaseInvoiceList owner;

    PurchaseInvoiceListSetup(PurchaseInvoiceList owner) {
	super(owner);
	this.owner = owner;
	// The supplier field's width comes from the listing's report source level limit, so it is
	// built here once owner is known.
	supplier = new LookupField(owner.reportSource.getLevelLimit());
	order.addOption("Proveedor", "PROVEEDOR");
	order.addOption("Fecha", "FECHA");
	DataRow params = getParams();
	params.bind("FECHAINI", dateFrom);
	params.bind("FECHAFIN", dateTo);
	params.bind("PROVEEDOR", supplier);
	params.bind("ORDEN", order);
	Dictionaries.bind(this, supplier, supplierName, "PROVEEDORES", "Proveedor");
	// By default the listing is ordered by supplier, sending ORDEN as "PROVEEDOR"; the other
	// option sends "FECHA".
	setDefault(order, "PROVEEDOR");
	FormPanel selection = new FormPanel();
	selection.setBorder(new PanelBorder());
	selection.addRow("Fecha inicio:", dateFrom);
	selection.append(" Fin:");
	selection.append(dateTo);
	selection.addRow("Proveedor:", supplier, supplierName);
	selection.addRow("Orden:", order);
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(selection, BorderLayout.NORTH);
	panel.add(owner.createPanel(true), BorderLayout.SOUTH);
	TabbedPane tabs = new TabbedPane();
	tabs.add("Selección", panel);
	tabs.add("Clasificación de proveedores", owner.typeFilter);
	getContentPane().add(tabs);
    }

    @Override
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	super.refresh();
	// The type filter is not bound to the parameter row, so it is refreshed on its own.
	owner.typeFilter.refresh();
    }
}
