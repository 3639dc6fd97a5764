package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XArray;

/** Genera un informe de ventas mensuales de artículos.
  */
public class MonthlyArticleSalesReport extends ReportJob
{	// Componentes de la clase
	ManagementParams settings;
	TypeFilter cliTypeFilter, artTypeFilter;


	/** Crea la clase. */
	public MonthlyArticleSalesReport( AppContext2 ctx, ManagementParams settings)
	{	super( ctx, "Ventas mensuales de artículos");
		// Settings and both filters must exist before the dialog is built, because its constructor
		// reads the settings and adds the filters as tabs.
		this.settings = settings;
		setShowPreview( true);
		cliTypeFilter = new TypeFilter( ctx);
		cliTypeFilter.setTable( "TIPOSCLI");
		artTypeFilter = new TypeFilter( ctx);
		artTypeFilter.setTable( "TIPOSART");
		new MonthlyArticleSalesDialog( this);
	} // constructor


	/** Formatea el informe para su impresión.
	  * @param b Márgenes del papel
	  * @return Listado de páginas del informe para su impresión
	  */
	@Override
	public ReportSection2 createPrintable( Rectangle b, Connection c, DataRow wh)
	{	return new MonthlyArticleSalesPager( this, b, c, wh);
	} // createPrintable


	/** Formatea el informe para su volcado a fichero.
	  * @param os Stream de destino del listado.
	  */
	@Override
	public RowReader createStreamWriter( OutputChannel os, Connection c, DataRow p)
		throws IOException
	{	return new MonthlyArticleSalesWriter( this, os, c, p);
	} // createStreamWriter


	/** Crea la consulta desde la que se generará el informe.
	  * @param cn Conexión con la base de datos
	  * @param wh Cláusula where para definir el informe.
	  */
	@Override
	public SQLQuery createQuery( Connection cn, DataRow wh)
	{	// Reconvierte los parámetros para encajarlos en la consulta de lectura
			XArray params = new XArray();
			// All values travel as one array bound to the single placeholder, so their order is
			// positional: year, customer, article, family, customer detail, gross amounts, then
			// mode and codes for customer types and for article types.
			params.add( wh.getValue( "ANYO"));
			params.add( wh.getValue( "CLIENTE"));
			params.add( wh.getValue( "ARTICULO"));
			params.add( wh.getValue( "FAMILIA"));
			params.add( wh.getValue( "CLIENTES"));
			params.add( wh.getValue( "IMPBRUTOS"));
			params.add( cliTypeFilter.getMode());
			params.add( cliTypeFilter.getCodes());
			params.add( artTypeFilter.getMode());
			params.add( artTypeFilter.getCodes());

		// Instala los parámetros de la consulta y devuelve el resultado
			SQLQuery q = new SQLQuery( cn, "CALL INF_VENTAS_MENSUALES (?)");
			q.set( 1, params);
			return q;
	} // createQuery


	/** Crea un resultset de clientes a partir de los parámetros de la consulta.
	  */
	SQLQuery runCustomerQuery( Connection cn, DataRow wh)
	{	// Instala los parámetros en un array
			XArray params = new XArray();
			params.add( wh.getValue( "CLIENTES"));

		// Instala la consulta
			SQLQuery q = new SQLQuery( cn, "CALL INF_VENTAS_MENSUALES (?)");
			q.set( 1, params);
			// The query is already run here, so callers read rows directly with hasNext and next.
			q.run();
			return q;
	} // runCustomerQuery


	/** Realiza una división segura.
	  */
	BigDecimal safeDivide
		( BigDecimal dividendo, BigDecimal divisor, int scale)
	{	if (dividendo.signum() == 0 || divisor.signum() == 0)
				return Amounts.ZERO;
			// Reached only with both values non-zero, so a period with amount but no units gives
			// zero instead of failing. Both values must be non-null. Example: 5 / 2 at scale 0
			// gives 3, since HALF_UP rounds the half upward.
			return dividendo.divide( divisor, scale, RoundingMode.HALF_UP);
	} // safeDivide
} // MonthlyArticleSalesReport
