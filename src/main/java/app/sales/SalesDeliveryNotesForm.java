/*
 * Lists the sales delivery notes tied to a budget, keyed by the budget's PRESANYO, PRESSERIE and
 * PRESNUMERO plus the note's ANYO, SERIE and NUMERO, showing date, reference, total and invoice.
 */
package app.sales;

@SuppressWarnings("serial")
class SalesDeliveryNotesForm extends BaseDocumentList
{
	SalesDeliveryNotesForm(BudgetForm2 document)
	{
		super(document,"VENALBARANES","Ventas - Albaranes");
		this.document = document;
		registerColumns(getRow());
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKeyColumns(q);
		setMaster(document.mainPanel);

		CobrosTable p = getTable();
		p.addColumn("ANYO","A\u00f1o",4,q);
		p.addColumn("SERIE","S",2,q);
		p.addColumn("NUMERO","N\u00ba",6,q);
		p.addColumn("FECHA","Fecha");
		p.addColumn("REFERENCIA","Referencia",30);

		p.addDecimalColumn("TOTALBARAN","Total",9,2);

    	p.addHiddenColumn("FACANYO");
    	p.addHiddenColumn("FACSERIE");
    	p.addHiddenColumn("FACNUMERO");
    	p.addComputedColumn("Factura",14,row ->
    	{
    		Integer fci = row.getInteger("FACANYO");
    		// Parts are joined by dots here, so 24, A and 15 give 24.A.15; a null FACANYO gives a
    		// null cell.
    		return (fci == null) ? null : (fci+"."+row.getValue("FACSERIE")+"."+row.getValue("FACNUMERO"));
		});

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
