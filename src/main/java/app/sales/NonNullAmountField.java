/*
 * Decimal field that replaces a null value with Amounts.ZERO before storing it, so a null amount
 * becomes zero.
 */
package app.sales;

class NonNullAmountField extends DecimalField
{
	final AccountPanel owner;

	NonNullAmountField(AccountPanel o, int dig, int fra) {
		super(dig, fra);
		owner = o;
	}

	@Override
	public void setObject( Object x ) {
		if( x == null ) x = Amounts.ZERO;
		super.setObject( x );
	}
	
}
