package app.sales;

import javax.swing.Timer;

/**
 * The clock of a CancelDialog: each second, once started, the dialog's message shows the title of
 * the process and the time it has been running. It stops when the dialog refuses the message (the
 * process has been cancelled).
 */
class CancelTimer extends Timer {

    private long started;

    CancelTimer(CancelDialog dialog, String title) {
	super(1000, null);
	addActionListener(e -> {
	    long s = (System.currentTimeMillis() - started) / 1000;
	    try {
		dialog.showMessage(String.format("%s  %d:%02d:%02d", title, s / 3600, s / 60 % 60, s % 60));
	    } catch (RuntimeException cancelled) {
		stop();
	    }
	});
    }

    @Override
    public void start() {
	started = System.currentTimeMillis();
	super.start();
    }
}
