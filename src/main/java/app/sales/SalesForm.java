package app.sales;

/**
 * The suppliers' inquiry ("ProveedoresConsulta", the supplier card's Menú): the supplier's data and
 * terms (CustomerTermsPanel), its VAT records, payments, classification, follow-up and documents, its
 * purchase invoices, the delivery notes of the invoice chosen, the lines bought and its orders.
 */
public class SalesForm extends ContactWindow {

    final CustomerTermsPanel generalPanel;
    final CustomerListTab invoicesPanel, consumptionPanel;
    final SalesDeliveryNoteTab deliveryNoteTab;
    final SalesOrderTab orderTab;

    public SalesForm(AppContext2 context, ManagementParams params) {
	super(context, params, "PROVEEDORES");
	generalPanel = new CustomerTermsPanel(this);
	invoicesPanel = new CustomerListTab(this, generalPanel, "CODIGO", "COMFACTURAS", "Facturas", "PROVEEDOR,FECHA,NUMERO");
	invoicesPanel.getTable().addColumn("FECHA", "Fecha", "PROVEEDOR,FECHA DESC,NUMERO");
	invoicesPanel.getTable().addColumn("NUMERO", "Factura", 15);
	consumptionPanel = new CustomerListTab(this, generalPanel, "CODIGO", "COMALBLIN", "Consumo", "PROVEEDOR,FECHA,NUMERO,LINEA");
	consumptionPanel.getTable().addColumn("FECHA", "Fecha", "PROVEEDOR,FECHA DESC,NUMERO,LINEA");
	consumptionPanel.getTable().addColumn("ARTICULO", "Artículo", 15);
	consumptionPanel.getTable().addColumn("NOMBRE", "Descripción", 30);
	consumptionPanel.getTable().addDecimalColumn("UNIDADES", "Unidades", 9, 3);
	consumptionPanel.getTable().addDecimalColumn("PRECIO", "Precio", 9, 4);
	deliveryNoteTab = new SalesDeliveryNoteTab(this);
	orderTab = new SalesOrderTab(this);
	build(generalPanel);
    }
}
