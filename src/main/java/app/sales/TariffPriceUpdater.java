/*
 * Recomputes tariff prices with a VAT rate and writes them back to TARIFASPRE. With three
 * arguments it updates every tariff row of one article; with six it updates every article row of
 * one tariff, optionally limited by article range and family. Only rows whose MARGEN is null are
 * selected, and each new price comes from AmountMath.applyVatRate using the article's ESCALAV
 * value. execute runs the query, the update preparation and the loop in that order, between two
 * close calls.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class TariffPriceUpdater extends Procedure
{
	private SQLQuery tariffRows;
	private PreparedStatement updateStmt;
	
	@Override
	public void execute(XArray args) throws SQLException
	{
		// Six arguments mean per-tariff mode: tariff id, VAT rate, date, range begin, range end,
		// family. Three mean per-article mode.
		boolean toArticle = args.size() > 3;
		Iterator<Object> itr = args.iterator();
		Object sourcePk = itr.next();
		BigDecimal vatRate = (BigDecimal)itr.next();
		XDate priceDate = (XDate)itr.next();
		String tariffBegin = null;
		String tariffEnd = null;
		String familyId = null;
		
		if (toArticle)
		{
			tariffBegin = (String)itr.next();
			tariffEnd = (String)itr.next();
			familyId = (String)itr.next();
		}
		
		assert !itr.hasNext();
		
		// Releases any statement left from an earlier failed run before new ones are opened.
		close();
		queryTariffRows(toArticle,sourcePk,tariffBegin,tariffEnd,familyId);
		prepareUpdate(toArticle,sourcePk,priceDate);
		applyPrices(vatRate);
		close();
	}
	
	private void queryTariffRows(boolean toArticle, Object sourcePk, String tariffBegin, String tariffEnd, String familyId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT EXCLUSIVE ");
		
		if (toArticle)
			sb.append("ARTICULO");
		else
			sb.append("TARIFA");
		
		sb.append(",A.ESCALAV,PRECIO ");
		sb.append("FROM TARIFASPRE,ARTICULOS A ");
		sb.append("WHERE ARTICULO=A.CODIGO AND MARGEN=NULL ");
		
		if (toArticle)
		{
			// The family test sits before ORDER BY, so its parameter is bound first below.
			if (familyId != null)
				sb.append("AND A.FAMILIA=? ");
			
			sb.append("ORDER BY TARIFA,ARTICULO INDEX TARIFA=?");
			
			// Both range bounds are inclusive, so rows equal to the begin or end article are also
			// updated.
			if (tariffBegin != null)
				sb.append(",ARTICULO>?");
			
			if (tariffEnd != null)
				sb.append(",ARTICULO<?");
		}
		else
			sb.append("ORDER BY ARTICULO,TARIFA INDEX ARTICULO=?");
		
		tariffRows = createQuery(sb.toString());
		
		// Parameters follow their order in the statement text.
		int param = 1;
		
		// The optional parameters are null in per-article mode, so only sourcePk is bound there.
		if (familyId != null)
			tariffRows.set(param++,familyId);
		
		tariffRows.set(param++,sourcePk);
		
		if (tariffBegin != null)
			tariffRows.set(param++,tariffBegin);
		
		if (tariffEnd != null)
			tariffRows.set(param++,tariffEnd);
		
		tariffRows.run();
	}
	
	private void prepareUpdate(boolean toArticle, Object sourcePk, XDate priceDate) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE TARIFASPRE SET PRECIO=?");
		
		// A null date leaves FECHA unchanged.
		if (priceDate != null)
			sb.append(",FECHA='"+priceDate+'\'');
		
		sb.append(" WHERE ");
		
		if (toArticle)
		{
			sb.append("ARTICULO=? AND TARIFA=?");
		}
		else
		{
			sb.append("TARIFA=? AND ARTICULO=?");
		}
		
		updateStmt = prepare(sb.toString());
		// Parameter 3 stays fixed for the whole run, and parameter 2 takes the first selected
		// column of each row, so the two key columns line up with the query in both modes.
		updateStmt.setObject(3,sourcePk);
	}
	
	private void applyPrices(BigDecimal vatRate) throws SQLException
	{
		while (tariffRows.hasNext())
		{
			Object pk = tariffRows.get(1);
			int vatKey = tariffRows.getInt("A.ESCALAV");
			BigDecimal tariffPrice = tariffRows.getBigDecimal("PRECIO");
			BigDecimal newPrice = AmountMath.applyVatRate(tariffPrice,vatRate,vatKey);
			
			updateStmt.setObject(1,newPrice);
			updateStmt.setObject(2,pk);
			
			// Each selected row must still match; an update of zero rows aborts the run with an
			// exception.
			if (updateStmt.executeUpdate() == 0)
				throw new SQLException();
			
			tariffRows.next();
		}
	}
	
	@Override
	public void close()
	{
		closeQuietly(tariffRows);
		tariffRows = null;
		closeQuietly(updateStmt);
		updateStmt = null;
	}
}
