package app.sales;

import lib.util.ValueListener;

class ClientChangeListener extends ValueListener {

    final ArticlePriceDialog dialog;

    ClientChangeListener(ArticlePriceDialog dialog) {
	this.dialog = dialog;
    }

    @Override
    public void valueChanged(Object value) {
	super.valueChanged(value);
	// The special rates option is active only while the selected client has a tariff value.
	dialog.specialRatesCheck.setActive(value != null);
    }
}
