package app.sales;

@SuppressWarnings("serial")
class SalesDeliveryNotesForm extends BaseDocumentList
{
	/**
	 * Delivery notes linked to this budget through PRESANYO, PRESSERIE and PRESNUMERO.
	 */
	SalesDeliveryNotesForm(BudgetForm2 document)
	{
		super(document,"VENALBARANES","Ventas - Albaranes");
		this.document = document;
		registerColumns(getRecord());
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,SERIE,NUMERO";
		setKey(q);
		setMaster(document.header);

		CobrosTable p = getTable();
		p.addNumber("ANYO","A\u00f1o",4,q);
		p.addText("SERIE","S",2,q);
		p.addNumber("NUMERO","N\u00ba",6,q);
		p.addDate("FECHA","Fecha");
		p.addLongText("REFERENCIA","Referencia",30);

		p.addDecimal("TOTALBARAN","Total",9,2);

    	p.addHidden("FACANYO");
    	p.addHidden("FACSERIE");
    	p.addHidden("FACNUMERO");
    	p.addComputed("Factura",14,row ->
    	{
    		Integer fci = row.getInteger("FACANYO");
    		// Here the parts are joined with dots: 24, A, 15 gives "24.A.15"; blank when FACANYO
    		// is null.
    		return (fci == null) ? null : (fci+"."+row.getValue("FACSERIE")+"."+row.getValue("FACNUMERO"));
		});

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
