package app.sales;

/**
 * Purchase orders made from a budget (the quote window's "Pedidos compra" tab): the COMPEDIDOS rows
 * whose PRESANYO, PRESSERIE and PRESNUMERO hold the budget's key, with the order's total and
 * pending amount.
 */
@SuppressWarnings("serial")
class BudgetSummaryPanel extends BaseDocumentList
{
	BudgetSummaryPanel(BudgetForm2 document)
	{
		super(document,"COMPEDIDOS","Compras - Pedidos");
		registerColumns(getRow());
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKeyColumns(q);
		setMaster(document.mainPanel);

		CobrosTable p = getTable();
		p.addColumn("ANYO","A\u00f1o",4,q);
		p.addColumn("SERIE","S",2,q);
		p.addColumn("NUMERO","N\u00ba",6,q);
		p.addColumn("FPEDIDO","Fecha");
		p.addColumn("PROVEEDOR","Proveedor",6);
		p.addDecimalColumn("TOTPEDIDO","Total",9,2);
		p.addDecimalColumn("TOTPENDIENTE","Pendiente",9,2);
	}

	@Override
	protected void registerColumns(DataRow row)
	{
		super.registerColumns(row);
		row.addColumn("ANYO");
		row.addColumn("SERIE");
		row.addColumn("NUMERO");
	}
}
