package app.sales;

import javax.swing.JComponent;

/**
 * The jobs of the invoice shown in the invoice window (TRABAJOS whose FACANYO, FACSERIE and
 * FACNUMERO hold the invoice's key). Only listed here.
 */
class InvoiceSummaryPanel extends FormBase {

    final InvoiceWindow owner;

    InvoiceSummaryPanel(InvoiceWindow owner) {
	super(owner, "TRABAJOS", "Trabajos");
	this.owner = owner;
	setInsertEnabled(false);
	setEditable(false);
	setDeleteEnabled(false);
	DataRow row = getRow();
	for (String column : new String[] { "FACANYO", "FACSERIE", "FACNUMERO", "ANYO", "DEPARTAMENTO", "NUMERO" })
	    row.addColumn(column);
	String keys = "FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO";
	setKeyColumns(keys);
	setMaster(owner.invoiceList);
	CobrosTable table = createTable(6);
	table.addColumn("ANYO", "Año", 4, keys);
	table.addColumn("DEPARTAMENTO", "D", 2, keys);
	table.addColumn("NUMERO", "Nº", 6, keys);
	table.addColumn("FECHA", "Fecha");
	table.addColumn("REFERENCIA", "Referencia", 30);
    }

    /** The tab: the list of the jobs. */
    JComponent getPanel() {
	return getTable();
    }
}
