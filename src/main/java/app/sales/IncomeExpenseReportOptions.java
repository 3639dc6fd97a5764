/*
 * Sets up the income and expense report job with two account filters at the company's movement
 * level, each stored under its own parameter. createDocument then builds the report from these
 * options and names its sheet after the owner.
 */
package app.sales;

public class IncomeExpenseReportOptions extends ReportJob
{	
	AccountingParams company; // empresa actual con los datos usados generalmente
	TypeFilter incomeAccounts ,expenseAccounts;
					
	public IncomeExpenseReportOptions(AppContext2 context,AccountingParams company)
	{
		super(context,"Ingresos y gastos");
		this.company = company;
		incomeAccounts = new TypeFilter(context,
				"Cuentas de ingresos\n",
				this.company.getMovementLevel(),25,"Incluir","Excluir");
		// Each account filter is registered under its own parameter name.
		incomeAccounts.setParamName("CUENTAS");
		expenseAccounts = new TypeFilter(context,
				"Cuentas de gastos\n",
				this.company.getMovementLevel(),25,"Incluir","Excluir");
		expenseAccounts.setParamName("CUENTASGASTOS");
		new IncomeExpenseEditor(this);
	}
	
	@Override
	public ReportTemplate createDocument()
	{
		// Each call builds a new report document from the current options.
		ReportTemplate doc = new IncomeExpenseReport(this);
		doc.setSheetName(getOwnerName());
		return doc;
	}
	
}
