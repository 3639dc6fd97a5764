/*
 * Holds the contact's account number. Each new non-null value is copied into the owner's
 * counterpart field and the owner is reloaded. A null value leaves the counterpart untouched. Any
 * failure goes to the owner's error handler.
 */
package app.sales;

import lib.util.ValueHolder;

/**
 * Campo de cuenta cuyo valor se copia a la contrapartida.
 */
class ContactAccountField extends ValueHolder {

    final PaymentOrderPanel2 owner;


    ContactAccountField(PaymentOrderPanel2 owner) {
        super();
        this.owner = owner;
    }


    @Override
    public void onValueChanged(Object value) {
        super.onValueChanged(value);
        if (value != null) {
            try {
                owner.counterpartField.setObject(value);
                owner.reload();
            } catch (Exception ex) {
                owner.handleError(ex);
            }
        }
    }
}
