package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XArray;

/** Calcula el informe de ventas mensuales por cliente.
  */
public class MonthlyClientSalesReport extends ReportJob
{	// Componentes de la clase
	AccountingParams settings;
	TypeFilter cliTypeFilter;


	/** Crea la clase. */
	public MonthlyClientSalesReport( AppContext2 ctx, AccountingParams stt)
	{	super( ctx, "Ventas mensuales por cliente");
		// Settings and the filter must exist before the dialog is built, because its constructor
		// reads the settings and adds the filter as a tab.
		settings = stt;
		setShowPreview( true);
		cliTypeFilter = new TypeFilter( ctx);
		cliTypeFilter.setTable( "TIPOSCLI");
		new MonthlyClientSalesDialog( this);
	} // constructor


	/** Formatea el informe para su impresión.
	  * @param b Márgenes del papel
	  * @return Listado de páginas del informe para su impresión
	  */
	@Override
	public ReportSection2 createPrintable( Rectangle b, Connection c, DataRow wh)
	{	return new MonthlyClientSalesPager( this, b, c, wh);
	} // createPrintable


	/** Formatea el informe para su volcado a fichero.
	  * @param os Stream de destino del listado.
	  */
	@Override
	public RowReader createStreamWriter( OutputChannel os, Connection c, DataRow p)
		throws IOException
	{	return new MonthlyClientSalesWriter( this, os, c, p);
	} // createStreamWriter


	/** Crea la consulta desde la que se generará el informe.
	  * @param cn Conexión con la base de datos
	  * @param wh Cláusula where para definir el informe.
	  */
	@Override
	public SQLQuery createQuery( Connection cn, DataRow wh)
	{	// Reconvierte los parámetros para encajarlos en la consulta de lectura
			XArray params = new XArray();
			// One array is bound to the single placeholder, so order is positional: year,
			// customer, gross amounts flag, then the type filter's mode and codes.
			params.add( wh.getValue( "ANYO"));
			params.add( wh.getValue( "CLIENTE"));
			params.add( wh.getValue( "IMPBRUTOS"));
			params.add( cliTypeFilter.getMode());
			params.add( cliTypeFilter.getCodes());

		// Instala los parámetros de la consulta y devuelve el resultado
			SQLQuery q = new SQLQuery( cn, "CALL INF_VENTAS_MENSUALES_CLIENTE (?)");
			q.set( 1, params);
			return q;
	} // createQuery


	/** Crea un resultset de clientes a partir de los parámetros de la consulta.
	  */
	SQLQuery runCustomerQuery( Connection cn, DataRow wh)
	{	// Instala la consulta
			SQLQuery q = new SQLQuery( cn, "CALL INF_VENTAS_MENSUALES_CLIENTE (?)");
			q.set( 1, null);
			// The query is already run here, so the writer reads rows directly with hasNext and
			// next.
			q.run();
			return q;
	} // runCustomerQuery
} // MonthlyClientSalesReport
