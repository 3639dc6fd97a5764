package app.sales;

/**
 * Read-only jobs (TRABAJOS) of the customer shown in linesTab, on the consumption tab: the jobs tab's
 * list with the invoiced amount.
 */
class AttachmentsTab extends ExportTab {

	AttachmentsTab(ContractWindow parent) {
		super(parent);
		getTable().addDecimalColumn("IMPORTEFAC", "Importe", 9, 2);
	}
}
