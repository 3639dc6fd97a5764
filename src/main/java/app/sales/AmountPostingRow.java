/*
 * CobrosTable handler that keeps the owning ArticlePriceReader's running total in step with the
 * rows: each loaded row adds its amount, and each selection change adds or subtracts it.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;

class AmountPostingRow extends CobrosTable
{	final ArticlePriceReader owner;

	AmountPostingRow(ArticlePriceReader owner, int num, Connection connection, String sql, String name, int l, boolean b)
	{	super(num,connection,sql,name,l,b);
		this.owner=owner;
	}

	/**
	 * For an amount of 12.50, success true adds 12.50 and false adds -12.50, which undoes an
	 * earlier addition.
	 */
	@Override
	public boolean onSelectionChange(DataRow row, boolean success, boolean loading)
	{	BigDecimal imp=owner.getAmount(row);
		owner.addAmount(success?imp:imp.negate());
		return true;
	}

	@Override
	public boolean onRowLoaded(DataRow row)
	{	owner.addAmount(owner.getAmount(row));
		return true;
	}
}
