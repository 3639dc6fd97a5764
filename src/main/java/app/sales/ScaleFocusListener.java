/*
 * Gaining focus shows any pending scale error, then sets focused and wakes the poll thread waiting
 * on the lock. Losing focus clears the flag, so polling pauses.
 */
package app.sales;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import lib.util.Guard;

class ScaleFocusListener implements FocusListener {
	ScaleFocusListener(ScaleClient owner) {
		this.owner = owner;
	}

	private final ScaleClient owner;

	@Override
	public void focusGained(FocusEvent e) {
		this.owner.showPendingError();
		try (Guard h = this.owner.lock.acquire()) {
			this.owner.focused = true;
			h.signal();
		}
	}
	@Override
	public void focusLost(FocusEvent e) {
		try (Guard h = this.owner.lock.acquire()) {
			this.owner.focused = false;
		}
	}
}
