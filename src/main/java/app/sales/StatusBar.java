package app.sales;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** The line under a dialog that edits records: it tells what the dialog is doing (a new record...). */
@SuppressWarnings("serial")
public class StatusBar extends JPanel {

    final JLabel messageLabel = new JLabel(" ");

    public StatusBar() {
	super(new BorderLayout());
	setBorder(new EmptyBorder(2, 4, 2, 4));
	add(messageLabel, BorderLayout.WEST);
    }
}
