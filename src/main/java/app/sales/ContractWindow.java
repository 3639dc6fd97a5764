/*
 * Builds the contract window by creating its tabs in a fixed order, each with this window as
 * parent. linesTab comes first because pricesTab and workOrdersTab receive it, and NoticesTab's
 * constructor attaches to it as master. Once every tab exists, linesTab's binding is cleared and
 * its layout is built.
 */
package app.sales;

import java.math.BigDecimal;

public class ContractWindow extends BaseFrame {

	/**
	 * Supplies the general parameters and the quantity scale used by computeAmount.
	 */
	ManagementParams params;
	AccountingParams app;
	CustomerInquiryForm linesTab;
	CustomerClassificationForm deliveriesTab;
	FollowUpPanel pricesTab;
	LinesController workOrdersTab;
	FollowUpTab followUpTab;
	InvoicesTab invoicesTab;
	NoticesListTab noticesTab;
	ContactsTab contactsTab;
	ContractTab contractTab;
	TotalsTab totalsTab;
	AttachmentsTab attachmentsTab;
	HistoryTab historyTab;
	SummaryTab summaryTab;
	DocumentsTab documentsTab;
	SalesQuoteList reportsTab;
	PrintTab printTab;
	ExportTab exportTab;
	NoticesTab filterTab;
	ProjectList toolbarTab;

	public ContractWindow(AppContext2 appContext, ManagementParams params) {
		super(appContext);
		setResizable(true);
		this.params = params;

		// The general parameters are read once, kept in a field and handed to pricesTab.
		AccountingParams gc = params.getGeneralParams();
		app = gc;

		linesTab = new CustomerInquiryForm(this);
		deliveriesTab = new CustomerClassificationForm(this);
		pricesTab = new FollowUpPanel(this, linesTab, gc);
		workOrdersTab = new LinesController(this, linesTab);
		followUpTab = new FollowUpTab(this);
		invoicesTab = new InvoicesTab(this);
		noticesTab = new NoticesListTab(this);
		contactsTab = new ContactsTab(this);
		contractTab = new ContractTab(this);
		totalsTab = new TotalsTab(this);
		attachmentsTab = new AttachmentsTab(this);
		historyTab = new HistoryTab(this);
		summaryTab = new SummaryTab(this);
		documentsTab = new DocumentsTab(this);
		reportsTab = new SalesQuoteList(this);
		printTab = new PrintTab(this);
		exportTab = new ExportTab(this);
		filterTab = new NoticesTab(this);
		toolbarTab = new ProjectList(this);

		linesTab.setBinding((BaseForm) null);
		linesTab.buildLayout();
	}

	// Without an explicit number of decimals the configured quantity scale is used.
	private BigDecimal computeAmount(BigDecimal units, Integer decimals, BigDecimal discount) {
		if (decimals == null) {
			decimals = params.getQuantityScaleV();
		}
		// The single discount is wrapped in a one-element array for applyDiscounts, with the
		// resolved scale passed as the decimals.
		return AmountMath.applyDiscounts(units, decimals.intValue(), new BigDecimal[] { discount });
	}

}
