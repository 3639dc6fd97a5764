package app.sales;

import javax.swing.JComponent;

/**
 * The delivery notes of the invoice shown in the invoice window (VENALBARANES whose FACANYO,
 * FACSERIE and FACNUMERO hold the invoice's key). Only listed here.
 */
class InvoiceDetailPanel extends FormBase {

    final InvoiceWindow owner;

    InvoiceDetailPanel(InvoiceWindow owner) {
	super(owner, "VENALBARANES", "Albaranes");
	this.owner = owner;
	setInsertEnabled(false);
	setEditable(false);
	setDeleteEnabled(false);
	DataRow row = getRow();
	for (String column : new String[] { "FACANYO", "FACSERIE", "FACNUMERO", "ANYO", "SERIE", "NUMERO" })
	    row.addColumn(column);
	String keys = "FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO";
	setKeyColumns(keys);
	setMaster(owner.invoiceList);
	CobrosTable table = createTable(6);
	table.addColumn("ANYO", "Año", 4, keys);
	table.addColumn("SERIE", "S", 2, keys);
	table.addColumn("NUMERO", "Nº", 6, keys);
	table.addColumn("FECHA", "Fecha");
	table.addColumn("REFERENCIA", "Referencia", 30);
	table.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
    }

    /** The tab: the list of the delivery notes. */
    JComponent getPanel() {
	return getTable();
    }
}
