/*
 * Frame that stores the accounting parameters, creates its one DepartamentoForm, and supplies the
 * DEPARTAMENTOS list definition.
 */
package app.sales;

public class DepartamentosWindow extends BaseFrame {
	AccountingParams context;

	public DepartamentosWindow(AppContext2 context, AccountingParams params) {
		super(context);
		// Set before the form is created, because DepartamentoForm's constructor reads context.
		this.context = params;
		new DepartamentoForm(this);
	}

	public static TableDefinition createDefinition(AppContext2 context) {
		return new TableDefinition(context, "Departamentos", "DEPARTAMENTOS", -2, 30);
	}
}
