package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A field shown in a form cell beside the field it goes with (the kind of tax id and the tax id):
 * the cell takes the height of the taller of the two, so both line up in the row.
 */
public class PairField extends JPanel {

    private final JComponent partner;

    /** @param fill whether the field takes the width of the cell, or keeps its own */
    public PairField(JComponent field, JComponent partner, boolean fill) {
	super(new BorderLayout());
	this.partner = partner;
	setOpaque(false);
	add(field, fill ? BorderLayout.CENTER : BorderLayout.WEST);
    }

    @Override
    public Dimension getPreferredSize() {
	Dimension size = super.getPreferredSize();
	size.height = Math.max(size.height, partner.getPreferredSize().height);
	return size;
    }
}
