/*
 * Value holder that stores Amounts.ZERO in place of null, used for totals that have no visible
 * widget.
 */
package app.sales;

import lib.util.ValueHolder;

class NonNullTotalField extends ValueHolder
{
	final AccountPanel owner;

	NonNullTotalField( AccountPanel panel ) {
		owner = panel;
	}

	@Override
	public void setObject( Object x ) {
		if( x == null ) x = Amounts.ZERO;
		super.setObject( x );
	}
}
