/*
 * Label whose minimum and preferred sizes copy the owning panel's first debit balance field, so it
 * lines up with that amount column.
 */
package app.sales;

import java.awt.Dimension;

import javax.swing.JLabel;

class BalanceLabel extends JLabel
{
	final AccountPanel owner;

	BalanceLabel( AccountPanel rm, String text, int align ) {
		super( text, align );
		owner = rm;
	}

	@Override
	public Dimension getMinimumSize() {
		return owner.debitBalanceFields[0].getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize() {
		return owner.debitBalanceFields[0].getPreferredSize();
	}

}
