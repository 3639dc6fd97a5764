/*
 * Builds label pages for ArticleLabelModule. It reads the warehouse code from the selection and
 * keeps the format row, a DecimalFormatter(6, 2) whose decimal comma follows COMADECIMAL, and a
 * DateFormatter using the FFECHACAD pattern with "es". createPrintable passes itself to a new
 * ArticleLabelRenderer, which reads these fields.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

class LabelReportFactory extends LabelPageLayout
{
	Integer warehouseCode; 
	DataRow params;
	DecimalFormatter decimalFormat;
	DateFormatter dateFormat;

	final ArticleLabelModule owner;

	LabelReportFactory(ArticleLabelModule owner, DataRow selection, Dimension size, Insets margins, DataRow p)
	    throws ValidationException, EOFException, FileNotFoundException,
	       InterruptedIOException, SocketException
	{
		super(owner, selection, size, margins, p);
		warehouseCode = selection.getInteger("ALMACEN");
		params = p;
		decimalFormat = new DecimalFormatter(6, 2);
		decimalFormat.setDecimalComma(p.getBoolean("COMADECIMAL"));
		dateFormat = new DateFormatter(p.getString("FFECHACAD"), "es");
		this.owner = owner;
	}
	
	@Override
	public ReportSection2 createPrintable(Rectangle box, Connection con, DataRow p)
	{
		return new ArticleLabelRenderer(this, box, con);
	}
}
