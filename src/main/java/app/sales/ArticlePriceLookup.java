/*
 * Looks up the sale price of an article for a given size and color, after checking that both exist
 * for the series type. execute validates the inputs, then reads the price either from the latest
 * COMALBLIN line or from ARTSERIES, and stores it in a one-column row that nextRow hands back
 * once. Prepared statements are created on first use, reused across calls and released together by
 * close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class ArticlePriceLookup extends Procedure
{
	private PreparedStatement sizeCheckStmt;
	private PreparedStatement colorCheckStmt;
	private PreparedStatement seriesPriceStmt;
	private PreparedStatement tariffPriceStmt;
	/**
	 * True only between a successful lookup and the next nextRow call.
	 */
	private boolean priceFound;
	/**
	 * Single PRECIO column, reused for every call; rowType is filled by the static block when the
	 * class is initialized, before any instance builds this row.
	 */
	private SQLRow priceRow = createRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	
	static
	{
		rowType.add("PRECIO",Types.DECIMAL);
	}
	
	@Override
	public void execute(XArray args) throws SQLException
	{
		// Arguments are positional: tariff flag, article id, series type, has-series flag, size,
		// color.
		Iterator<Object> itr = args.iterator();
		boolean isTariff = (boolean)itr.next();
		String articleId = (String)itr.next();
		Integer seriesType = (Integer)itr.next();
		boolean hasSerie = (boolean)itr.next();
		String size = (String)itr.next();
		String color = (String)itr.next();
		assert !itr.hasNext();
		
		// Reset first so nextRow never hands back a price from an earlier call.
		priceFound = false;
		priceRow.setNull("PRECIO");
		
		// Validation runs even when hasSerie is false, so an unknown size or color fails the call
		// with an SQLException before any price is read.
		checkSize(seriesType,size);
		checkColor(seriesType,color);
		
		// Without a series no price is looked up, and nextRow returns null.
		if (hasSerie)
		{
			if (isTariff)
				loadPrice(articleId,size,color);
			else
				loadSeriesPrice(articleId,size,color);
		}
	}
	
	private void checkSize(Integer seriesType, String size) throws SQLException
	{
		// A null size is not checked, matching combineKey, which then uses only the color.
		if (size == null)
			return;
		
		if (sizeCheckStmt == null)
			sizeCheckStmt = prepare("SELECT CODIGO FROM ARTTALLAS WHERE SERTIP=? AND CODIGO=?");
		
		sizeCheckStmt.setObject(1,seriesType);
		sizeCheckStmt.setObject(2,size);
		
		ResultSet rset = sizeCheckStmt.executeQuery();
		
		// Only existence matters; the selected code itself is never read.
		if (!rset.next())
			throw new SQLException("No existe la talla: " + size);
	}
	
	private void checkColor(Integer seriesType, String color) throws SQLException
	{
		if (color == null)
			return;
		
		if (colorCheckStmt == null)
			colorCheckStmt = prepare("SELECT CODIGO FROM ARTCOLORES WHERE SERTIP=? AND CODIGO=?");
		
		colorCheckStmt.setObject(1,seriesType);
		colorCheckStmt.setObject(2,color);
		
		ResultSet rset = colorCheckStmt.executeQuery();
		
		if (!rset.next())
			throw new SQLException("No existe el color: " + color);
	}
	
	private void loadPrice(String articleId, String size, String color) throws SQLException
	{
		if (tariffPriceStmt == null)
		{
			tariffPriceStmt = prepare(
				"SELECT PRECIO FROM COMALBLIN "+
				"ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC "+
				"INDEX ARTICULO=?,ARTSERIE=?");
			// Only the first row is read, so one row per fetch is enough.
			tariffPriceStmt.setFetchSize(1);
		}
		
		tariffPriceStmt.setObject(1,articleId);
		// The series column is matched against the combined key, e.g. size "M" and color "RED"
		// give "M-RED".
		tariffPriceStmt.setObject(2,combineKey(size,color));
		
		ResultSet rset = tariffPriceStmt.executeQuery();
		
		// With the descending FECHA order, the first row for this article and series has the
		// latest date; if there is no row, the price stays null and priceFound stays false.
		if (rset.next())
		{
			priceRow.set("PRECIO",rset.getObject(1));
			priceFound = true;
		}
	}
	
	private void loadSeriesPrice(String articleId, String size, String color) throws SQLException
	{
		if (seriesPriceStmt == null)
			seriesPriceStmt = prepare("SELECT PVENTA FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");
		
		seriesPriceStmt.setObject(1,articleId);
		seriesPriceStmt.setObject(2,combineKey(size,color));
		
		ResultSet rset = seriesPriceStmt.executeQuery();
		
		if (rset.next())
		{
			// PVENTA goes into the PRECIO column, so callers see the same row shape from both
			// sources.
			priceRow.set("PRECIO",rset.getObject(1));
			priceFound = true;
		}
	}
	
	// Series key: size and color joined by '-', or whichever of them is present.
	static String combineKey(String size, String color)
	{
		// When both are null the key is null.
		return
			size == null ? color :
			color == null ? size :
			(size + '-' + color);
	}
	
	// Returns the price row only once after a successful lookup.
	@Override
	public SQLRow nextRow()
	{
		// Clearing the flag makes a second call return null, so a caller looping until null
		// receives exactly one row per execute.
		boolean found = priceFound;
		priceFound = false;
		return found ? priceRow : null;
	}
	
	@Override
	public void close()
	{
		closeQuietly(sizeCheckStmt);
		// Nulling the fields lets a later execute prepare the statements again after close.
		sizeCheckStmt = null;
		closeQuietly(colorCheckStmt);
		colorCheckStmt = null;
		closeQuietly(seriesPriceStmt);
		seriesPriceStmt = null;
		closeQuietly(tariffPriceStmt);
		tariffPriceStmt = null;
	}
}
