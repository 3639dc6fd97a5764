package app.sales;

@SuppressWarnings("serial")
class SalesOrdersForm extends BaseDocumentList
{
	/**
	 * Sales orders linked to this budget by its year, series and number plus the order's own;
	 * shows order total and pending amount.
	 */
	SalesOrdersForm(BudgetForm2 document)
	{
		super(document,"VENPEDIDOS","Ventas - Pedidos");
		this.document = document;
		registerColumns(getRecord());
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKey(q);
		setMaster(document.header);

		CobrosTable p = getTable();
		p.addNumber("ANYO","A\u00f1o",4,q);
		p.addText("SERIE","S",2,q);
		p.addNumber("NUMERO","N\u00ba",6,q);
		p.addDate("FPEDIDO","Fecha");
		p.addDate("FSERVICIO","F. servicio");
		p.addLongText("REFERENCIA","Referencia",30);
		p.addDecimal("TOTPEDIDO","Total",9,2);
		p.addDecimal("TOTPENDIENTE","Pendiente",9,2);
	}

	@Override
	protected void registerColumns(DataRow row)
	{
		super.registerColumns(row);
		row.add("ANYO");
		row.add("SERIE");
		row.add("NUMERO");
	}

	final BudgetForm2 document;
}
