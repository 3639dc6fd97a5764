/*
 * After the base handling, ticks the dialog's special-rates box when the new value is non-null and
 * clears it otherwise.
 */
package app.sales;

import lib.util.ValueHolder;

class ClientChangeListener extends ValueHolder {

    final ArticlePriceDialog dialog;

    ClientChangeListener(ArticlePriceDialog dialog) {
	this.dialog = dialog;
    }

    @Override
    public void onValueChanged(Object value) {
	super.onValueChanged(value);
	dialog.specialRatesCheck.setSelected(value != null);
    }
}
