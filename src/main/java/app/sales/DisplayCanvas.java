/*
 * Scales the graphics so that 800 logical units span the component's width, then stores the
 * matching logical height in the owner and hands drawing to paintReceipt. For example, a 400x300
 * canvas gives a scale of 0.5 and a panelHeight of 600.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class DisplayCanvas extends JComponent {
	DisplayCanvas(CustomerDisplay owner) {
		this.owner = owner;
	}

	final CustomerDisplay	owner;

	@Override
	public void paint(Graphics g) {
		final Dimension size = this.getSize();
		final double scale = size.width / 800d;
		this.owner.panelHeight = size.height * 800 / size.width;
		// Widths under 8 pixels give a scale below 0.01, and nothing is painted.
		if (scale < 0.01)
			return;
		final Graphics2D g2 = (Graphics2D) g;
		g2.scale(scale, scale);
		g2.setStroke(new BasicStroke(3));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		this.owner.paintReceipt(g2);
	}

	@Override
	public Dimension getPreferredSize() {
		return this.owner.getContentPane().getSize();
	}

}
