/*
 * Label whose minimum and preferred sizes copy the owning panel's first period date field, so it
 * lines up with the date column.
 */
package app.sales;

import java.awt.Dimension;

import javax.swing.JLabel;

class SummaryLabel extends JLabel
{
	final AccountPanel owner;

	SummaryLabel( AccountPanel account, String text, int align ) {
		super( text, align );
		owner = account;
	}

	@Override
	public Dimension getMinimumSize() {
		return owner.rowInfoFields[0].getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize() {
		return owner.rowInfoFields[0].getPreferredSize();
	}

}
