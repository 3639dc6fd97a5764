package app.sales;

import java.awt.KeyboardFocusManager;

import javax.swing.JInternalFrame;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A window of the main window's desktop that shows the progress of a process; closing it asks
 * confirmClose() first (a subclass offers to cancel the process there).
 */
public class ProgressDialog extends JInternalFrame {

    public ProgressDialog(String title) {
	super(title, false, true, false, false);
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameClosing(InternalFrameEvent e) {
		if (confirmClose()) closeDialog();
	    }
	});
    }

    /** Shows the window in the desktop of the active main window. */
    public void showDialog() {
	if (getParent() == null
		&& KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() instanceof AppContext2 main)
	    main.addFrame(this);
	setVisible(true);
    }

    /** Hook: asked when the user closes the window; false keeps it open. */
    public boolean confirmClose() {
	return true;
    }

    public void closeDialog() {
	setVisible(false);
	dispose();
    }

    public void showError(Throwable error) {
	UiUtil.showError(this, error);
    }
}
