/*
 * Payment editor for a PaymentsPanel2, taking settings and context from it; its detail dialog is
 * built once and reused, and building the title deactivates the data panel.
 */
package app.sales;

class PaymentsEditor extends PaymentsPanelBase
{	private PaymentDetailDialog detailDialog;
	final PaymentsPanel2 owner;

	PaymentsEditor(PaymentsPanel2 owner)
	{	super(owner, owner.settings, owner.getContext());
		this.owner = owner;
	}

	@Override
	protected void openDetails()
	{	if (detailDialog == null) {
			detailDialog = new PaymentDetailDialog(owner);
		}
		detailDialog.showDialog();
	}

	@Override
	protected String buildTitle()
	{	dataPanel.setActive(false);
		return super.buildTitle();
	}

}
