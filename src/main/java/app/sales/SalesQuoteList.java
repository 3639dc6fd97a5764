package app.sales;

/**
 * Read-only budgets (PRESUPUESTOS) of the customer shown in linesTab, listed as the orders are.
 */
class SalesQuoteList extends DocumentsTab {

	SalesQuoteList(ContractWindow parent) {
		super(parent, "PRESUPUESTOS", "Presupuestos");
	}
}
