package app.sales;

import java.awt.Component;
import java.awt.Cursor;

/**
 * The busy cursor on the main window while a piece of work runs: taken when created, given back
 * with release() (in a finally block).
 */
public class BusyToken {

    private final Component window;
    private final Cursor cursor;

    public BusyToken(AppContext2 context) {
	window = context instanceof Component c ? c : null;
	cursor = window == null ? null : window.getCursor();
	if (window != null) window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void release() {
	if (window != null) window.setCursor(cursor);
    }
}
