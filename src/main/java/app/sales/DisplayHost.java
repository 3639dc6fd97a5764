/*
 * Describes an owner that supplies a customer display with its window, title, sale, currency,
 * total text and receipt lines with their net unit prices. showAt creates the display if needed
 * and shows it at the given bounds. On a later event-queue turn it compares those bounds with the
 * display's screen bounds. A display that exactly fills its screen is swapped for an undecorated
 * one, and any other for a decorated one.
 */
package app.sales;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.math.BigDecimal;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Has a customer display.
 */
public interface DisplayHost {

	AppContext2 getWindow();

	String getTitle2();

	AccountingParams getSale();

	ManagementParams getCurrency();

	boolean isActive();

	Integer getPageIndex();

	Integer getPageCount();

	XDate getDate();

	XTime getTime();

	void refresh();

	Integer getCount();

	void clear();

	String getTotal();

	CobrosTable getLines();

	/**
	 * @param line
	 * @return the net unit price of the given line.
	 */
	BigDecimal getLineAmount(DataRow line);

	CustomerDisplay getDisplay();

	void setDisplay(CustomerDisplay display);

	default void showAt(int x, int y, int width, int height) {
		CustomerDisplay display = this.getDisplay();
		if (display == null)
			display = new CustomerDisplay(this, false);
		display.setVisible(true);
		display.setBounds(x, y, width, height);
		this.setDisplay(display);
		// Swing cannot change decoration on a displayable window, so the dialog is disposed and
		// rebuilt, then shown again at the same bounds.
		EventQueue.invokeLater(() -> {
			final Rectangle ownerUsableBounds = this.getDisplay().getGraphicsConfiguration().getBounds();
			if (this.getDisplay().isUndecorated()) {
				if (x != ownerUsableBounds.x || y != ownerUsableBounds.y
						|| width != ownerUsableBounds.width || height != ownerUsableBounds.height) {
					this.getDisplay().setVisible(false);
					this.getDisplay().dispose();
					this.setDisplay(new CustomerDisplay(this, false));
					this.getDisplay().setVisible(true);
					this.getDisplay().setBounds(x, y, width, height);
				}
			} else if (x == ownerUsableBounds.x && y == ownerUsableBounds.y
					&& width == ownerUsableBounds.width && height == ownerUsableBounds.height) {
				this.getDisplay().setVisible(false);
				this.getDisplay().dispose();
				this.setDisplay(new CustomerDisplay(this, true));
				this.getDisplay().setVisible(true);
				this.getDisplay().setBounds(x, y, width, height);
			}
		});
	}

}
