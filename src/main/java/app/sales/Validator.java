package app.sales;

import java.awt.Component;

import lib.util.Callback;

/**
 * A check of a form or dialog, run before its work: validate() refuses by throwing. The static
 * validate(owner) runs all the checks of a dialog or form again.
 */
public abstract class Validator implements Callback {

    public abstract void validate() throws Exception;

    @Override
    public void run() throws Exception {
	validate();
    }

    /**
     * Runs the checks of a dialog (or form) again: the required fields, the lookups and the
     * validators. A refusal is shown and gives false.
     */
    public static boolean validate(Object owner) {
	try {
	    if (owner instanceof BaseDialog d) d.fields.validate();
	    else if (owner instanceof BaseForm f) f.validate();
	    return true;
	} catch (Exception e) {
	    if (owner instanceof BaseDialog d) d.showError(e);
	    else UiUtil.showError(owner instanceof Component c ? c : null, e);
	    return false;
	}
    }
}
