package app.sales;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The bar of a window's commands, shown by the panel that is given it (LinesController shows its
 * document commands on it).
 */
public class ActionBar extends JPanel {

    public ActionBar(AppContext2 context) {
	super(new FlowLayout(FlowLayout.LEFT));
    }
}
