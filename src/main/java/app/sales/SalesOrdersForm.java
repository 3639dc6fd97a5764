/*
 * Lists sales orders tied to a budget with the same six-column key as the delivery note list,
 * showing order and service dates, reference, order total and pending amount.
 */
package app.sales;

@SuppressWarnings("serial")
class SalesOrdersForm extends BaseDocumentList
{
	SalesOrdersForm(BudgetForm2 document)
	{
		super(document,"VENPEDIDOS","Ventas - Pedidos");
		this.document = document;
		// ANYO, SERIE and NUMERO are registered before setKeyColumns names them.
		registerColumns(getRow());
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKeyColumns(q);
		setMaster(document.mainPanel);

		CobrosTable p = getTable();
		p.addColumn("ANYO","A\u00f1o",4,q);
		p.addColumn("SERIE","S",2,q);
		p.addColumn("NUMERO","N\u00ba",6,q);
		p.addColumn("FPEDIDO","Fecha");
		p.addColumn("FSERVICIO","F. servicio");
		p.addColumn("REFERENCIA","Referencia",30);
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

	final BudgetForm2 document;
}
