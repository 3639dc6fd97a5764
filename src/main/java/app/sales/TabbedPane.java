package app.sales;

import javax.swing.JTabbedPane;

/**
 * The tabs of a window, each holding a panel.
 */
public class TabbedPane extends JTabbedPane {
}
