/*
 * Lists COMALBARANES rows in a six-row table whose master is the invoice panel, so the lines
 * follow the selected invoice. Insert, delete, editing and sorting are all switched off, which
 * leaves the tab display-only.
 */
package app.sales;

class DeliveryNoteTab extends FormBase
{
	final PurchaseInvoiceWindow window;

	DeliveryNoteTab(PurchaseInvoiceWindow parent)
	{
		super(parent, "COMALBARANES", "Albaranes");
		this.window = parent;

		setInsertEnabled(false);
		setDeleteEnabled(false);
		setEditable(false);
		setSortAllowed(false);
		setEditable(false);

		// crear campos
		DataRow s = getRow();
		s.addColumn("PROVEEDOR");
		s.addColumn("FACFECHA");
		s.addColumn("FACNUMERO");
		s.addColumn("FECHA");
		s.addColumn("NUMERO");
		
		// Rows are identified by all five columns together, and the same string is reused for both
		// table columns below.
		String k = "PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO";
		this.setKeyColumns(k);
		
		// crear tabla
		setMaster(parent.panel);
		CobrosTable t = createTable(7);
		t.setVisibleRows(6);
		t.addColumn("FECHA", "Fecha", k);
		t.addColumn("NUMERO", "Número", 15, k);
		t.addDecimalColumn("PORTES", "Portes", 11, 2);
		t.addDecimalColumn("EMBALAJES", "Embalajes", 11, 2);
		t.addDecimalColumn("TOTALBARAN", "Total", 11, 2);
	}

	@Override
	public void linkToParent() {
		getContext().openForm("COMALBARANES", getRow());
	}
}
