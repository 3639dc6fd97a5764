package app.sales;

import javax.swing.AbstractButton;

/**
 * The move and search buttons of a data dialog's tool bar. They act on the task of the field that
 * last had the focus (a ValueTask sets itself as the target when its field gains the focus).
 */
public class NavigationControls {

    private final AbstractButton first, previous, next, last, search;
    private ValueTask target;

    /** The last two buttons (new and delete) may be null: a dialog without them. */
    public NavigationControls(AbstractButton first, AbstractButton previous, AbstractButton next,
	    AbstractButton last, AbstractButton search, AbstractButton create, AbstractButton delete) {
	this.first = first;
	this.previous = previous;
	this.next = next;
	this.last = last;
	this.search = search;
	listen(first, ValueTask.FIRST);
	listen(previous, ValueTask.PREVIOUS);
	listen(next, ValueTask.NEXT);
	listen(last, ValueTask.LAST);
	if (search != null) search.addActionListener(e -> run(() -> target.runSearch()));
	setEnabled(false, false);
    }

    private void listen(AbstractButton button, int direction) {
	if (button != null) button.addActionListener(e -> run(() -> target.move(direction)));
    }

    private void run(lib.util.Callback work) {
	if (target == null) return;
	try {
	    work.run();
	} catch (Exception e) {
	    target.handleError(e);
	}
    }

    public ValueTask getTarget() {
	return target;
    }

    public void setTarget(ValueTask task) {
	target = task;
    }

    /** Enables the move buttons, and the search button. */
    public void setEnabled(boolean move, boolean searching) {
	for (AbstractButton b : new AbstractButton[] { first, previous, next, last })
	    if (b != null) b.setEnabled(move);
	if (search != null) search.setEnabled(searching);
    }
}
