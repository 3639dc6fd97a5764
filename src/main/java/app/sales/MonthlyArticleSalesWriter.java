package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XDate;

/** Genera la secuencia de datos para el volcado.
  */
class MonthlyArticleSalesWriter extends RowReader
{	// Variables y constantes de la clase
	private SQLQuery query;
	private boolean cliDetail, unitsDetail, salesDetail, averageDetail;

	// Referencias
	final MonthlyArticleSalesReport report;


	/** Crea la clase. */
	MonthlyArticleSalesWriter( MonthlyArticleSalesReport report, OutputChannel os,
		Connection cn, DataRow wh)
		throws IOException
	{	// Llama al constructor de la clase base y guárdate la consulta
			super( os);
			this.report = report;
			query = report.runCustomerQuery( cn, wh);
			cliDetail = wh.getBoolean( "CLIENTES");
			unitsDetail = wh.getBoolean( "UNIDADES");
			salesDetail = wh.getBoolean( "IMPORTE");
			averageDetail = wh.getBoolean( "PRECIO");

		// Escribe los encabezados de columna
			if (cliDetail)
			{	addCell( "Cliente");
				addCell( "Nombre Cliente");
			} // if

		// Escribe los encabezados de artículo y de cada mes
			addCell( "Artículo");
			addCell( "Descripción");
			// There are fourteen period groups: the twelve months, then the chosen year, then the
			// previous year. Example: units and amount with customer detail give 2 + 2 + 14 × 2 =
			// 32 columns.
			for (int i=0; i<12; i++) addMonthColumns( XDate.getMes( i));
			addMonthColumns( wh.getValue( "ANYO").toString());
			addMonthColumns( Integer.toString( wh.getInt( "ANYO") - 1));
			endRow();
	} // constructor


	/** Genera la línea de encabezamiento para un mes. */
	private void addMonthColumns( String month)
		throws IOException
	{	if (unitsDetail) addCell( month + " - unidades");
		if (salesDetail) addCell( month + " - importe");
		if (averageDetail) addCell( month + " - precio medio");
	} // addMonthColumns


	/** Escribe la línea de datos actual. */
	@Override
	public boolean nextRow() throws IOException
	{	// Sal si no hay datos
			if (! query.hasNext()) return false;

		// Escribe los datos habituales
			if (cliDetail)
			{	addCell( query.getInteger( "CLIENTE"));
				addCell( query.getString( "NOMBRE"));
			} // if
			addCell( query.get( "ARTICULO"));
			addCell( query.get( "DESCRIP"));

		// Escribe los datos mensuales
			int escala = query.getInt( "ESCALAV");
			for (int i=0; i<14; i++)
			{	int j = (i+1) % 14;
				BigDecimal units = query.getBigDecimal( "UNI" + j);
				BigDecimal imp = query.getBigDecimal( "IMP" + j);
				if (unitsDetail) addCell( units);
				if (salesDetail) addCell( imp);
				if (averageDetail)
					addCell( report.safeDivide( imp, units, escala));
			} // for

		// Cierra la línea y pasa al siguiente registro
			endRow();
			// Advance only after writing. False is returned only once no row is left.
			query.next();
			return true;
	} // nextRow
} // MonthlyArticleSalesWriter
