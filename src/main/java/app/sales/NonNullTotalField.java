package app.sales;

import lib.util.SimpleValueHolder;

class NonNullTotalField extends SimpleValueHolder
{
	final AccountPanel owner;

	NonNullTotalField( AccountPanel panel ) {
		owner = panel;
	}

	@Override
	public void setValue( Object x ) {
		// Null input is stored as zero, so the total holds an amount.
		if( x == null ) x = Defaults.ZERO;
		super.setValue( x );
	}
}
