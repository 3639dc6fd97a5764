/*
 * Draws a customer-facing view of the sale in a dialog that never takes focus. The total is shown
 * in large type across the top, followed by a header row and the latest receipt lines with name,
 * quantity, net price and line total. All drawing uses a logical width of 800 units. Before
 * calling paintReceipt, DisplayCanvas scales the graphics to the window width and sets
 * panelHeight. Every figure is read from the DisplayHost during painting, so a repaint shows the
 * current lines and total.
 */
package app.sales;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class CustomerDisplay extends JDialog {

	private final JComponent	canvas	= new DisplayCanvas(this);
	private final DisplayHost	source;
	/**
	 * Logical height in 800-wide units, written by the canvas on each paint; e.g. a 1600x900
	 * window gives 450.
	 */
	int							panelHeight;

	public CustomerDisplay(DisplayHost source, boolean undecorated) {
		super((java.awt.Window) source.getWindow(), source.getTitle2() + " - Visor");
		this.source = source;
		this.setUndecorated(undecorated);
		// A non-focusable window state keeps keyboard focus in the window the cashier is using,
		// even when the display is clicked.
		this.setFocusableWindowState(false);
		this.setBackground(Color.black);
		this.getContentPane().add(this.canvas);
		this.canvas.addMouseListener(new DoubleClickMaximizer(this));
	}

	/**
	 * Paints the total and the receipt lines.
	 */
	final void paintReceipt(Graphics2D g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, 800 + 1, this.panelHeight + 1);
		Font font;
		Font font_s;
		final float fontSize = 100f;
		{
			final Font baseFont = UiUtil.BASE_FONT;
			font_s = baseFont.deriveFont(fontSize * 0.7f);
			font = baseFont.deriveFont(fontSize);
		}
		final String totalWord = "total: ";
		final String total = this.source.getTotal();
		final String spaceCurrencySymbol = " " + this.source.getSale().getCurrencySymbol();
		final int wordWidth = this.measureWidth(g, font_s, totalWord);
		final int totalWidth = this.measureWidth(g, font, total);
		// Centers word, total and symbol as one run: widths 150, 300 and 50 give a left edge of
		// (800 - 500) / 2 = 150.
		final int x_start = (800 - wordWidth - totalWidth - this.measureWidth(g, font_s, spaceCurrencySymbol)) / 2;
		final int baseline_y = font.getSize();
		g.setColor(Color.cyan);
		g.setFont(font_s);
		g.drawString(totalWord, x_start, baseline_y);
		g.drawString(spaceCurrencySymbol, x_start + wordWidth + totalWidth, baseline_y);
		g.setFont(font);
		g.setColor(Color.green);
		g.drawString(total, x_start + wordWidth, baseline_y);
		final Font font2 = UiUtil.BASE_FONT.deriveFont(fontSize * 0.3f);
		final String word2_name = " Descripción ";
		final String word2_quantity = " Uds. ";
		final String word2_price = " Neto ";
		final String word2_total = " Total ";
		final DecimalFormatter formatter2_quantity = ArticleCodeField.quantityFormat(3, this.source.getCurrency());
		final DecimalFormatter formatter2_price = new DecimalFormatter(5, 2);
		final int width2_quantity;
		final int width2_price;
		final int width2_total;
		{
			// Column widths come from each formatter's toString, padded with a space on each side,
			// not from the values shown. The price and total columns share one formatter, so they
			// are equally wide.
			final String sample2_quantity = formatter2_quantity.toString();
			width2_quantity = this.measureWidth(g, font2, " " + sample2_quantity + " ");
			width2_price = this.measureWidth(g, font2, " " + formatter2_price.toString() + " ");
			width2_total = this.measureWidth(g, font2, " " + formatter2_price.toString() + " ");
		}
		int y = baseline_y + 2 * font2.getSize();
		g.setFont(font2);
		g.setColor(Color.cyan);
		g.drawString(word2_name, 0, y);
		int x;
		// Columns are laid out right to left from x = 800, and each header is right-aligned to the
		// right edge of its column.
		x = 800 - width2_price - width2_total;
		g.drawString(word2_quantity, x - this.measureWidth(g, font2, word2_quantity), y);
		x = 800 - width2_total;
		g.drawString(word2_price, x - this.measureWidth(g, font2, word2_price), y);
		x = 800;
		g.drawString(word2_total, x - this.measureWidth(g, font2, word2_total), y);
		final int y2 = y + font2.getSize() / 3;
		g.drawLine(0, y2, 800, y2);
		y = y2 + 1 + font2.getSize();
		g.setColor(Color.yellow);
		// show product rows
		final int visible_line_count = (this.panelHeight - y) / font2.getSize();
		final int line_count = this.source.getLines().getRowCount();
		final int first_line_index;
		final int shown_line_count;
		{
			shown_line_count = Math.min(visible_line_count, line_count);
			first_line_index = line_count < visible_line_count ? 0 : line_count - visible_line_count;
		}
		int x0;
		int y0;
		int x1;
		int y1;
		{
			x0 = 0;
			x1 = 800 - width2_quantity - width2_price - width2_total;
			y1 = this.panelHeight;
			y0 = 0;
		}
		// Names are clipped to the space left of the three number columns, so a long name is cut
		// off rather than running under the figures.
		g.setClip(x0, y0, x1, y1);
		for (int i = 0; i < shown_line_count; ++i) {
			final DataRow line = this.source.getLines().getRow(first_line_index + i);
			// When indexOf gives 0, or the value is null, the name falls back to NOMBRE.
			String name = line.indexOf("A.NOMBRE") == 0 ? null : line.getString("A.NOMBRE");
			name = name == null ? line.getString("NOMBRE") : name;
			g.drawString(" " + name, x0, y + i * font2.getSize());
		}
		{
			x0 = 0;
			x1 = 800;
			y1 = this.panelHeight;
			y0 = 0;
		}
		g.setClip(x0, y0, x1, y1);
		for (int i = 0; i < shown_line_count; ++i) {
			final DataRow line = this.source.getLines().getRow(first_line_index + i);
			final BigDecimal quantity = line.getDecimal("UNIDADES");
			final BigDecimal price = this.source.getLineAmount(line);
			final int x3;
			final int x4;
			final int x5;
			{
				final int right = 800;
				x3 = right - width2_price - width2_total;
				x4 = right - width2_total;
				x5 = right;
			}
			final String quantityString = " " + formatter2_quantity.format(quantity) + " ";
			g.drawString(quantityString, x3 - this.measureWidth(g, font2, quantityString), y + i * font2.getSize());
			final String priceString = " " + formatter2_price.format(price) + " ";
			g.drawString(priceString, x4 - this.measureWidth(g, font2, priceString), y + i * font2.getSize());
			// The line total is quantity times the host's net unit price, e.g. 3 units at 2.50
			// give 7.50 before formatting.
			final String totalString = " " + formatter2_price.format(quantity.multiply(price)) + " ";
			g.drawString(totalString, x5 - this.measureWidth(g, font2, totalString), y + i * font2.getSize());
		}
	}
	/**
	 * Uses the graphics' current render context, so the width matches the scaled,
	 * fractional-metrics drawing; the result is truncated to an int.
	 */
	private int measureWidth(Graphics2D g, Font font, String s) {
		return (int) font.getStringBounds(s, g.getFontRenderContext()).getWidth();
	}

}
