package app.sales;

import javax.swing.JComponent;

/**
 * The delivery notes of the invoice shown in the invoice window (VENALBARANES whose FACANYO,
 * FACSERIE and FACNUMERO hold the invoice's key). Only listed here; {@link InvoiceSummaryPanel}
 * lists the invoice's jobs the same way.
 */
class InvoiceDetailPanel extends FormBase {

    final InvoiceWindow owner;

    InvoiceDetailPanel(InvoiceWindow owner) {
	this(owner, "VENALBARANES", "Albaranes", "SERIE", "S");
	getTable().addDecimalColumn("TOTALBARAN", "Total", 9, 2);
    }

    /** A list of the documents of table whose FACANYO, FACSERIE and FACNUMERO hold the invoice's key. */
    InvoiceDetailPanel(InvoiceWindow owner, String table, String title, String part, String partTitle) {
	super(owner, table, title);
	this.owner = owner;
	setInsertEnabled(false);
	setEditable(false);
	setDeleteEnabled(false);
	DataRow row = getRow();
	for (String column : new String[] { "FACANYO", "FACSERIE", "FACNUMERO", "ANYO", part, "NUMERO" })
	    row.addColumn(column);
	String keys = "FACANYO,FACSERIE,FACNUMERO,ANYO," + part + ",NUMERO";
	setKeyColumns(keys);
	setMaster(owner.invoiceList);
	CobrosTable list = createTable(6);
	list.addColumn("ANYO", "Año", 4, keys);
	list.addColumn(part, partTitle, 2, keys);
	list.addColumn("NUMERO", "Nº", 6, keys);
	list.addColumn("FECHA", "Fecha");
	list.addColumn("REFERENCIA", "Referencia", 30);
    }

    /** The tab: the list of the documents. */
    JComponent getPanel() {
	return getTable();
    }
}
