package app.sales;

/**
 * Read-only delivery notes (VENALBARANES) of the customer shown in linesTab, on the sales tab: the same
 * list as TotalsTab on the consumption tab.
 */
class SummaryTab extends TotalsTab {

	SummaryTab(ContractWindow parent) {
		super(parent);
	}
}
