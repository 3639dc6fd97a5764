package app.sales;

/**
 * Purchase delivery notes made from a budget (the quote window's "Albaranes compra" tab): the
 * COMALBARANES rows whose PRESANYO, PRESSERIE and PRESNUMERO hold the budget's key; a supplier's
 * note is keyed by supplier, date and number.
 */
@SuppressWarnings("serial")
class BudgetFooterPanel extends BaseDocumentList
{
	BudgetFooterPanel(BudgetForm2 document)
	{
		super(document,"COMALBARANES","Compras - Albaranes");
		registerColumns(getRow());
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,PROVEEDOR,FECHA,NUMERO";
		setKeyColumns(q);
		setMaster(document.mainPanel);

		CobrosTable p = getTable();
		p.addColumn("PROVEEDOR","Proveedor",6,q);
		p.addColumn("FECHA","Fecha");
		p.addColumn("NUMERO","N\u00famero",15);
		p.addDecimalColumn("TOTALBARAN","Total",9,2);
	}

	@Override
	protected void registerColumns(DataRow row)
	{
		super.registerColumns(row);
		row.addColumn("PROVEEDOR");
		row.addColumn("FECHA");
		row.addColumn("NUMERO");
	}
}
