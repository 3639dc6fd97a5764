package app.sales;

import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
	Funcion: Listado de lineas de ventas de un cliente.
**/
public class ClientSalesLines extends RecordListing
{
	// Opciones especificas de la version.
	private boolean seriesInclusive;
	private boolean departmentsInclusive;
	private boolean ivaSeriesInclusive;
	private XArray series;
	private XArray departments;
	private XArray ivaSeries;
	private boolean useSalePrice;

	// Inicia el listado.
	public ClientSalesLines()
	{
		// Option values below are read after the ones taken by the base listing.
		super("CLIENTES","CLIENTE","Cliente");
	}

	// Carga opciones especificas.
	@Override
	protected void loadOptions(
		Iterator i)
	{
		// Obtiene las series de ventas de los clientes.
		seriesInclusive = ((Boolean)i.next()).booleanValue();
		// Each option pair is a flag and a list, read in this fixed order, then the sale price
		// flag.
		series = (XArray)i.next();

		// Obtiene los departamentos a usar.
		departmentsInclusive = ((Boolean)i.next()).booleanValue();
		departments = (XArray)i.next();

		// Obtiene las series de iva a usar.
		ivaSeriesInclusive = ((Boolean)i.next()).booleanValue();
		ivaSeries = (XArray)i.next();

		// Obtiene si es necesario usar los precios de venta.
		useSalePrice = ((Boolean)i.next()).booleanValue();
	}

	// Calcula el precio efectivo para una linea.
	@Override
	protected BigDecimal effectivePrice(
		SQLQuery query,
		BigDecimal basePrice)
	{
		BigDecimal price = query.getBigDecimal("A.PVENTA1");
		// Falls back to the base price when the option is off or the article has no PVENTA1.
		return (useSalePrice && price!=null ? price : basePrice);
	}

	// Construye la query de lineas de ventas.
	@Override
	protected void buildSalesQuery()
		throws SQLException
	{
		// Si no se usan debe salir.
		if (!salesEnabled)
			return;

		// Agrega las tablas y columnas obligatorias.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ARTICULO,ARTSERIE,");
		sb.append("A.FAMILIA,A.UNICAJA,A.PVENTA1,");
		sb.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
		sb.append("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		sb.append("FROM VENALBLIN,VENALBARANES B,ARTICULOS A");

		// Agrega las condiciones obligatorias.
		ArrayList conditions = new ArrayList();
		ArrayList params = new ArrayList();
		conditions.add("ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");

		// Si hay que comprobar facturas agrega la tabla.
		if ("F".equals(invoiceType) && (invoiceFrom!=null || invoiceTo!=null))
		{
			// The invoice table is joined only when the F.FECHA conditions below will use it; both
			// checks must stay the same.
			sb.append(",VENFACTURAS F");
			conditions.add("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
		}

		// Agrega las tablas y condiciones opcionales simples.
		if (project!=null)
			conditions.add("B.PROYECTO="+project);
		if (family!=null)
		{
			conditions.add("A.FAMILIA=?");
			params.add(family);
		}
		if (ivaSeries!=null)
		{
			// S.IVASERIE in the VAT series condition needs this join.
			sb.append(",VENSERIES S");
			conditions.add("SERIE=S.CODIGO");
		}

		// Agrega las tablas de filtros avanzados.
		conditions.add("TIPOLIN<>'V'");
		if (article==null && !articleOptional)
			conditions.add("ARTICULO<>NULL");
		if (typeCheck!=null)
		{
			// Placeholders in the FROM clause come before all WHERE placeholders, so the type
			// values must be set first.
			sb.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
			conditions.add("TIPOS_COMPROBAR");
		}
		if (warehouse!=null)
			conditions.add("ALMACEN="+warehouse);
		if (invoiceType!=null)
		{
			// Si se piden sin factura.
			if (invoiceType.equals("P"))
				conditions.add("B.FACANYO=NULL");

			// Si se piden facturados.
			else if (invoiceType.equals("F"))
			{
				conditions.add("B.FACANYO<>NULL");
				if (invoiceFrom!=null)
					conditions.add("F.FECHA>='"+invoiceFrom+"'");
				if (invoiceTo!=null)
					conditions.add("F.FECHA<='"+invoiceTo+"'");
			}
			else
				throw new SQLException();
		}

		// Si hay series implicitas las agrega.
		if (series!=null)
		{
			// Agrega todas las series.
			StringBuilder imp = new StringBuilder();
			// Inclusive mode gives SERIE=? joined by OR; exclusive mode gives SERIE<>? joined by
			// AND, which leaves out every listed series.
			String op = (seriesInclusive ? "=" : "<>");
			String link = (seriesInclusive ? " OR " : " AND ");
			for (int i = 0; i<series.size(); i++)
			{
				if (i>0)
					imp.append(link);
				imp.append("SERIE"+op+"?");
				params.add(series.get(i));
			}

			// Incluye todas las series en la busqueda.
			conditions.add("("+imp+")");
		}

		// Si existen series de iva implicitas las agrega.
		if (ivaSeries!=null)
		{
			// Agrega todas las series de iva.
			StringBuilder imp = new StringBuilder();
			StringBuilder exp = new StringBuilder();
			String op = (ivaSeriesInclusive ? "=" : "<>");
			String link = (ivaSeriesInclusive ? " OR " : " AND ");
			for (int i = 0; i<ivaSeries.size(); i++)
			{
				if (i>0)
				{
					imp.append(link);
					exp.append(link);
				}
				imp.append("S.IVASERIE"+op+"?");
				exp.append("B.FACSERIE"+op+"?");
			}
			// The list is added twice because each placeholder group uses every series once.
			// Series X and Y give the parameters X, Y, X, Y: first the S.IVASERIE group, then the
			// B.FACSERIE group.
			for (int i = 0; i<ivaSeries.size(); i++)
				params.add(ivaSeries.get(i));
			for (int i = 0; i<ivaSeries.size(); i++)
				params.add(ivaSeries.get(i));

			// Busca importes sin factura por los procedimientos
			// normales y con factura por las series usadas en ella.
			conditions.add("((B.FACSERIE=NULL AND ("+imp+")) OR (B.FACSERIE<>NULL AND ("+exp+")))");
		}

		// Agrega todas las condiciones de la conexion.
		for (int i = 0; i<conditions.size(); i++)
		{
			sb.append((i==0 ? " WHERE " : " AND "));
			sb.append(conditions.get(i));
		}

		// Agrega el orden y el indice.
		if (article==null)
			sb.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		else
		{
			sb.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
			sb.append(" INDEX CLIENTE=?,ARTICULO=?");
		}

		// Agrega las fechas si es necesario.
		if (dateFrom!=null)
			sb.append(",FECHA>'"+dateFrom+"'");
		if (dateTo!=null)
			sb.append(",FECHA<'"+dateTo+"'");

		// Crea la query.
		salesQuery = createQuery(sb.toString());

		// Agrega los parametros que se han usado.
		int index = 1;
		// Parameter order follows the text: type check, family, sales series, VAT series. With a
		// type check, a family and two series these take 1 to 5.
		if (typeCheck!=null)
		{
			salesQuery.set(index++,typeValue);
			salesQuery.set(index++,typeCheck);
		}
		for (int i = 0; i<params.size(); i++)
			salesQuery.set(index++,params.get(i));
		// Holds the next free index, where the client code goes, not the number of parameters; in
		// the example above it is 6 and the article goes at 7.
		salesParamCount = index;
		if (article!=null)
			salesQuery.set(index+1,article);
	}

	// Construye la query de lineas de tickets.
	@Override
	protected void buildTicketsQuery()
	{
		// Si no se usan debe salir.
		if (!ticketsEnabled || "P".equals(invoiceType) || project!=null)
			return;

		// Agrega las tablas y columnas obligatorias.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ARTICULO,ARTSERIE,");
		sb.append("A.FAMILIA,A.UNICAJA,A.PVENTA1,");
		sb.append("UNIDADES,CAJAS,PRECIO ");
		sb.append("FROM TICKETSLIN,ARTICULOS A");

		// Agrega las condiciones obligatorias.
		if (typeCheck!=null)
			sb.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
		sb.append(" WHERE ARTICULO=A.CODIGO");

		// Completa cada una de las lineas con las condiciones opcionales.
		if (family!=null)
			sb.append(" AND A.FAMILIA=?");
		if (article==null && !articleOptional)
			sb.append(" AND ARTICULO<>NULL");
		if (warehouse!=null)
			sb.append(" AND ALMACEN="+warehouse);
		if (typeCheck!=null)
			sb.append(" AND TIPOS_COMPROBAR");

		// Agrega el orden y el indice.
		if (article==null)
			sb.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		else
		{
			sb.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
			sb.append(" INDEX CLIENTE=?,ARTICULO=?");
		}

		// Agrega las fechas si es necesario.
		XDate fromDate = dateFrom;
		XDate toDate = dateTo;
		// For invoiced listings the ticket dates are limited by both ranges: the later start date
		// and the earlier end date are used.
		if ("F".equals(invoiceType))
		{
			if (invoiceFrom!=null &&
				(fromDate==null ? true : invoiceFrom.compareTo(fromDate)>0))
				fromDate = invoiceFrom;
			if (invoiceTo!=null &&
				(toDate==null ? true : invoiceTo.compareTo(toDate)<0))
				toDate = invoiceTo;
		}
		if (fromDate!=null)
			sb.append(",FECHA>'"+fromDate+"'");
		if (toDate!=null)
			sb.append(",FECHA<'"+toDate+"'");

		// Crea la query.
		ticketsQuery = createQuery(sb.toString());

		// Agrega los parametros que se han usado.
		int index = 1;
		if (typeCheck!=null)
		{
			ticketsQuery.set(index++,typeValue);
			ticketsQuery.set(index++,typeCheck);
		}
		if (family!=null)
			ticketsQuery.set(index++,family);
		// Next free index, for the client code; the article follows it.
		ticketsParamCount = index;
		if (article!=null)
			ticketsQuery.set(index+1,article);
	}

	// Construye la query de lineas de trabajos.
	@Override
	protected void buildWorkQuery()
		throws SQLException
	{
		// Si no se usan debe salir.
		if (!workEnabled)
			return;

		// Agrega las tablas y columnas obligatorias.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ARTICULO,ARTSERIE,");
		sb.append("A.FAMILIA,A.UNICAJA,A.PVENTA1,");
		sb.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
		sb.append("UNIDADES,CAJAS,PRECIO,DESCUENTO ");
		sb.append("FROM TRABAMAT,TRABAJOS B,ARTICULOS A");

		// Agrega las condiciones obligatorias.
		ArrayList conditions = new ArrayList();
		ArrayList params = new ArrayList();
		// The join to the job and the article is split into two conditions; together they match
		// year, department and number.
		conditions.add("ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO ");
		conditions.add("NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");

		// Si hay que comprobar facturas agrega la tabla.
		if ("F".equals(invoiceType) && (invoiceFrom!=null || invoiceTo!=null))
		{
			sb.append(",VENFACTURAS F");
			conditions.add("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
		}

		// Agrega las tablas y condiciones opcionales simples.
		if (project!=null)
			conditions.add("B.PROYECTO="+project);
		if (family!=null)
		{
			conditions.add("A.FAMILIA=?");
			params.add(family);
		}
		if (ivaSeries!=null)
		{
			// D.IVASERIE in the VAT series condition needs this join.
			sb.append(",DEPARTAMENTOS D");
			conditions.add("DEPARTAMENTO=D.CODIGO");
		}

		// Agrega las tablas de filtros avanzados.
		if (article==null && !articleOptional)
			conditions.add("ARTICULO<>NULL");
		if (typeCheck!=null)
		{
			sb.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
			conditions.add("TIPOS_COMPROBAR");
		}
		if (warehouse!=null)
			conditions.add("ALMACEN="+warehouse);
		conditions.add("B.SITUACION='2'");
		if (invoiceType!=null)
		{
			// Si se piden sin factura.
			if (invoiceType.equals("P"))
				conditions.add("B.FACANYO=NULL");

			// Si se piden facturados.
			else if (invoiceType.equals("F"))
			{
				conditions.add("B.FACANYO<>NULL");
				if (invoiceFrom!=null)
					conditions.add("F.FECHA>='"+invoiceFrom+"'");
				if (invoiceTo!=null)
					conditions.add("F.FECHA<='"+invoiceTo+"'");
			}
			else
				throw new SQLException();
		}

		// Si hay departamentos los agrega.
		if (departments!=null)
		{
			// Agrega todos los departamentos.
			StringBuilder imp = new StringBuilder();
			// Same rule as the sales series: equal joined by OR to include, not equal joined by
			// AND to exclude.
			String op = (departmentsInclusive ? "=" : "<>");
			String link = (departmentsInclusive ? " OR " : " AND ");
			for (int i = 0; i<departments.size(); i++)
			{
				if (i>0)
					imp.append(link);
				imp.append("DEPARTAMENTO"+op+"?");
				params.add(departments.get(i));
			}

			// Incluye todos los departamentos en la busqueda.
			conditions.add("("+imp+")");
		}

		// Si existen series de iva implicitas las agrega.
		if (ivaSeries!=null)
		{
			// Agrega todas las series de iva.
			StringBuilder imp = new StringBuilder();
			StringBuilder exp = new StringBuilder();
			String op = (ivaSeriesInclusive ? "=" : "<>");
			String link = (ivaSeriesInclusive ? " OR " : " AND ");
			for (int i = 0; i<ivaSeries.size(); i++)
			{
				if (i>0)
				{
					imp.append(link);
					exp.append(link);
				}
				imp.append("D.IVASERIE"+op+"?");
				exp.append("B.FACSERIE"+op+"?");
			}
			// Added twice, first for the D.IVASERIE group and then for the B.FACSERIE group, in
			// the order they appear in the text.
			for (int i = 0; i<ivaSeries.size(); i++)
				params.add(ivaSeries.get(i));
			for (int i = 0; i<ivaSeries.size(); i++)
				params.add(ivaSeries.get(i));

			// Busca importes sin factura por los procedimientos
			// normales y con factura por las series usadas en ella.
			conditions.add("((B.FACSERIE=NULL AND ("+imp+")) OR (B.FACSERIE<>NULL AND ("+exp+")))");
		}

		// Agrega todas las condiciones de la conexion.
		for (int i = 0; i<conditions.size(); i++)
		{
			sb.append((i==0 ? " WHERE " : " AND "));
			sb.append(conditions.get(i));
		}

		// Agrega el orden y el indice.
		if (article==null)
			sb.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
		else
		{
			sb.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
			sb.append(" INDEX CLIENTE=?,ARTICULO=?");
		}

		// Agrega las fechas si es necesario.
		if (dateFrom!=null)
			sb.append(",FECHA>'"+dateFrom+"'");
		if (dateTo!=null)
			sb.append(",FECHA<'"+dateTo+"'");

		// Crea la query.
		workQuery = createQuery(sb.toString());

		// Agrega los parametros que se han usado.
		int index = 1;
		if (typeCheck!=null)
		{
			workQuery.set(index++,typeValue);
			workQuery.set(index++,typeCheck);
		}
		for (int i = 0; i<params.size(); i++)
			workQuery.set(index++,params.get(i));
		// Next free index, for the client code; the article follows it.
		workParamCount = index;
		if (article!=null)
			workQuery.set(index+1,article);
	}
}
