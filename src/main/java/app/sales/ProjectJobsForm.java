/*
 * Lists the jobs linked to a budget under document.mainPanel. Rows are keyed by the budget's
 * PRESANYO, PRESSERIE and PRESNUMERO plus the job's ANYO, DEPARTAMENTO and NUMERO, and the grid
 * shows these with date, reference, status, end date and invoice.
 */
package app.sales;

@SuppressWarnings("serial")
class ProjectJobsForm extends BaseDocumentList
{
	ProjectJobsForm(BudgetForm2 document)
	{
		super(document,"TRABAJOS","Trabajos");
		this.document = document;
		registerColumns(getRow());
		// The same key string is used for the key columns and for each key grid column.
		String q = "PRESANYO,PRESSERIE,PRESNUMERO,ANYO,DEPARTAMENTO,NUMERO";
		setKeyColumns(q);
		setMaster(document.mainPanel);

		CobrosTable p = getTable();
		p.addColumn("ANYO","A\u00f1o",4,q);
		p.addColumn("DEPARTAMENTO","D",2,q);
		p.addColumn("NUMERO","N\u00ba",6,q);
		p.addColumn("FECHA","Fecha");
		p.addColumn("REFERENCIA","Referencia",30);

    	p.addHiddenColumn("SITUACION");
    	p.addComputedColumn("Sit.",5,row ->
    	{
    		// Code 2 shows Fact. when FACANYO is present and Fin. when it is null; unknown codes
    		// show ?.
    		switch (row.getString("SITUACION"))
    		{
    			case "0": return "Pdte.";
    			case "1": return "Curso";
    			case "2": return row.isNull("FACANYO")? "Fin." : "Fact.";
    			case "3": return "Anul.";
    			default:  return "?";
    		}
    	});

		p.addColumn("FECHAFIN","Fecha fin");

    	p.addHiddenColumn("FACANYO");
    	p.addHiddenColumn("FACSERIE");
    	p.addHiddenColumn("FACNUMERO");
    	p.addComputedColumn("Factura",14,row ->
    	{
    		// Invoice is year-series.number, so year 24, series A and number 15 give 24-A.15; a
    		// null FACANYO gives a null cell.
    		Integer fci = row.getInteger("FACANYO");
    		return (fci == null) ? null : (fci+"-"+row.getValue("FACSERIE")+"."+row.getValue("FACNUMERO"));
		});

	}

	@Override
	protected void registerColumns(DataRow row)
	{
		super.registerColumns(row);
		row.addColumn("ANYO");
		row.addColumn("DEPARTAMENTO");
		row.addColumn("NUMERO");
	}

	final BudgetForm2 document;
}
