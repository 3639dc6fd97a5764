package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XDate;

/** Genera el flujo de caracteres de salida del informe.
  */
class MonthlyClientSalesWriter extends RowReader
{	// Atributos de la clase
	private SQLQuery query;

	// Referencias
	final MonthlyClientSalesReport report;


	/** Crea la clase. */
	MonthlyClientSalesWriter( MonthlyClientSalesReport report, OutputChannel os,
		Connection cn, DataRow wh)
		throws IOException
	{	// Llama al constructor de la clase base
			super( os);
			this.report = report;

		// Prepara la consulta
			query = report.runCustomerQuery( cn, wh);

		// Escribe los encabezados de columna
			addCell( "Cliente");
			addCell( "Nombre");
			// Headers follow the row order: twelve months, then the chosen year, then the previous
			// year.
			for (int i=0; i<12; i++) addCell( XDate.getMes( i));
			addCell( wh.getValue( "ANYO").toString());
			addCell( Integer.toString( wh.getInt( "ANYO") - 1));
			endRow();
	} // constructor


	/** Procesa la siguiente línea de datos. */
	@Override
	public boolean nextRow() throws IOException
	{	// Sal si no hay datos
			if (! query.hasNext()) return false;

		// Escribe los datos mensuales
			addCell( query.get( "CODIGO"));
			addCell( query.get( "NOMBRE"));
			// MES1..MES12 are the months and MES13 the chosen year. MES0, the previous year, is
			// written last to match the header.
			for (int i=1; i<=12; i++) addCell( query.getBigDecimal( "MES" + i));
			addCell( query.getBigDecimal( "MES13"));
			addCell( query.getBigDecimal( "MES0"));
			endRow();
			// Advance only after writing. False is returned only once no row remains.
			query.next();
			return true;
	} // nextRow
} // MonthlyClientSalesWriter
