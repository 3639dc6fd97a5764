package app.sales;

import lib.util.ValueHolder;
import lib.util.ValueSource;

/**
 * The counterpart account that a looked-up row brings (a VAT series' CONTRAP): it goes to the
 * dialog's counterpart field only while that is empty, so an account already there (the
 * supplier's) wins; the imputation field, when given, is then emptied for the new account.
 */
class CounterpartFilter extends ValueHolder {

	private final ValueSource counterpart, imputation;

	CounterpartFilter(DataDialog dialog, ValueSource counterpart, ValueSource imputation) {
		this.counterpart = counterpart;
		this.imputation = imputation;
	}

	@Override
	protected void onValueChanged(Object value) {
		if (value != null && counterpart.getObject() == null) {
			counterpart.setObject(value);
			if (imputation != null)
				imputation.setObject(null);
		}
	}
}
