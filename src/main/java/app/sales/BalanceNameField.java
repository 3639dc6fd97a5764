/*
 * A text field that mirrors every value set into it onto the owning dialog's title field.
 */
package app.sales;

class BalanceNameField extends TextField {

	final OfficialBalancesReport owner;

	final BalanceDialog dialog;

	BalanceNameField(BalanceDialog dialog, int columns, OfficialBalancesReport owner) {
		super(columns);
		this.dialog = dialog;
		this.owner = owner;
	}

	@Override public void setObject(Object value) {
		super.setObject(value);
		dialog.titleField.setObject(value);
	}

}
