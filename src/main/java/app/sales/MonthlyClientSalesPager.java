package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

/** Páginas del informe de ventas mensuales por cliente (MonthlyClientSalesReport): por cada
  * cliente, su código y nombre y debajo los importes de los doce meses, del año y del anterior.
  */
class MonthlyClientSalesPager extends ReportSection2
{	private final SQLQuery query;
	private final TableBuilder table;
	private final ArrayList headerRow;

	MonthlyClientSalesPager( MonthlyClientSalesReport report, Rectangle bounds, Connection cn, DataRow wh)
	{	super( bounds);
		query = report.createQuery( cn, wh);
		query.run();
		DecimalFormatter mf = new DecimalFormatter( 7);
		DecimalFormatter tf = new DecimalFormatter( 8);
		table = new TableBuilder( getArea(), FontStyle.BODY);
		for (int i=1; i<=12; i++)
		{	if (i > 1) table.addGap( 4);
			table.addColumn( "MES" + i, XDate.getMes( i-1), mf);
		} // for
		table.addGap();
		table.addColumn( "MES13", wh.getValue( "ANYO").toString(), tf);
		table.addGap();
		table.addColumn( "MES0", Integer.toString( wh.getInt( "ANYO") - 1), tf);
		headerRow = table.getColumns();
		table.endGroup();
		table.addColumn( "CLIENTE", FontStyle.SUBGROUP);
		table.endGroup();
	} // constructor

	@Override
	public ReportPage getPage( int pageNum)
	{	if (! query.hasNext()) return null;
		ReportPage rp = newPage();
		TableBuilder lines = new TableBuilder( table);
		lines.printHeaders( headerRow);
		rp.add( lines);
		while (query.hasNext() && lines.remainingLines() >= 2)
		{	lines.setValue( "CLIENTE", query.get( "CODIGO") + " : " + query.get( "NOMBRE"));
			lines.newLine();
			for (int i=0; i<=13; i++)
				lines.setValue( "MES" + i, query.getBigDecimal( "MES" + i));
			lines.newLine( "MES1", "MES0");
			query.next();
		} // while
		return rp;
	} // getPage
} // MonthlyClientSalesPager
