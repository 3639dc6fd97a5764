package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

/**
	Funcion: Informe de estado de condiciones de las ventas de clientes
**/
public class ClientCreditReport extends Procedure
{
	// Variables del modulo.
	private final SQLRow summaryRow;
	/**
	 * Also holds the previous open's query, so close() can release it when the report is reopened.
	 */
	private SQLQuery clientQuery;
	private SQLQuery vatQuery;
	private SQLQuery collectionQuery;
	/**
	 * Null when the collection history is off; nextRow() and the invoice loop test it to know
	 * whether to build detail rows.
	 */
	private LinkedList pendingRows;
	private ExistenceChecker clientFilter;
	private boolean typesExcluded;
	private XArray clientTypes;

	// Tipo de la fila resumen.
	private final static SQLRowType summaryRowType = new SQLRowType();

	/**
	 * Column names and codes set once for all instances; every summary row uses this layout.
	 */
	static
	{
		summaryRowType.add("SEGUROCLI",1);
		summaryRowType.add("DNICIF",1);
		summaryRowType.add("CLIENTE",4);
		summaryRowType.add("NOMBREF",1);
		summaryRowType.add("NOMBREC",1);
		summaryRowType.add("TOTAL",3);
		summaryRowType.add("DOCUMENTO",1);
		summaryRowType.add("ANYO",4);
		summaryRowType.add("SERIE",1);
		summaryRowType.add("NUMERO",4);
		summaryRowType.add("FECHA",91);
		summaryRowType.add("FECHAVEN",91);
		summaryRowType.add("IMPORTE",3);
		summaryRowType.add("FORMAPAGO",1);
		summaryRowType.add("RLIMITE",3);
		summaryRowType.add("RSEGURO",3);
	}

	// Inicia el modulo.
	public ClientCreditReport()
	{
		// A single row object is refilled and returned for every client, so the caller must read
		// it before calling nextRow() again.
		summaryRow = createRow(summaryRowType);
	}

	// Toma los datos del modulo y los abre.
	@Override
	public void execute(
		XArray data)
	{
		// Obtiene el rango de fechas, el seguro y los clientes.
		Iterator i = data.iterator();
		// Input is read by position and must come in this order: from date, to date, insurance,
		// client, history flag, exclude flag, type list.
		XDate fromDate = XDate.get(i.next());
		XDate toDate = XDate.get(i.next());
		Integer insurance = (Integer)i.next();
		Integer client = (Integer)i.next();

		// Obtiene la informacion de si se debe mostrar el historico de cobros.
		boolean history = ((Boolean)i.next()).booleanValue();

		// Obtiene los clientes de los tipos.
		typesExcluded = ((Boolean)i.next()).booleanValue();
		clientTypes = (XArray)i.next();

		// Asegura que no quedan mas datos de entrada.
		assert(!i.hasNext());
		// Releases the queries of any earlier open before new ones are created.
		close();

		// Si se pide un cliente directamente ignora tipos.
		if (client!=null)
			clientTypes = null;

		// Inicia la cola de filas.
		pendingRows = (history ? new LinkedList() : null);

		// Crea la query de los contactos seleccionados.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CODIGO,SEGUROCLI,RLIMITE,RSEGURO,");
		sb.append("C.NOMBREF,C.NOMBREC,C.DNICIF ");
		sb.append("FROM CLIENTES,CONTACTOS C ");
		sb.append("WHERE TIPO=C.TIPO AND CODIGO=C.CODIGO ");
		sb.append("ORDER BY SEGUROCOD,CODIGO ");
		// Always narrows to one insurance code, and also to one client when a client was given.
		sb.append("INDEX SEGUROCOD="+insurance);
		if (client!=null)
			sb.append(",CODIGO="+client);
		clientQuery = createQuery(sb.toString());

		// Crea la query de las facturas del cliente segun las fechas.
		sb = new StringBuilder();
		sb.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,CAMBIO,");
		sb.append("BASERET,PORRET,IMPRET,BASEEX,GASTOSF");
		// The invoice table has five VAT slots, each with base, rate and amount for both VAT and
		// surcharge.
		for (int j = 1; j<=5; j++)
		{
			sb.append(",IVABIM"+j+",IVAPOR"+j+",IVAIMP"+j);
			sb.append(",RECBIM"+j+",RECPOR"+j+",RECIMP"+j);
		}
		sb.append(" FROM IVAREP");
		ArrayList conditions = new ArrayList();
		if (fromDate!=null)
			conditions.add("FECHAREG>='"+fromDate+"'");
		if (toDate!=null)
			conditions.add("FECHAREG<='"+toDate+"'");
		// The first date condition opens the WHERE and the others follow with AND; with no dates
		// every invoice is read.
		if (conditions.size()>0)
		{
			sb.append(" WHERE "+conditions.get(0));
			for (int j = 1; j<conditions.size(); j++)
				sb.append(" AND "+conditions.get(j));
		}
		sb.append(" ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		// The single parameter is the client code, set in nextRow() before each run.
		sb.append(" INDEX CONTIP='C',CONCOD=?");
		vatQuery = createQuery(sb.toString());

		// Si se requiere el historico crea la query de
		// las formas de pago de las facturas.
		if (history)
		{
			sb = new StringBuilder();
			sb.append("SELECT C.FECHAVEN,C.CAMBIO,C.IMPORTE,F.NOMBRE ");
			sb.append("FROM COBROSIVA,COBROS C,FORMASPAGO F ");
			sb.append("WHERE COBRO=C.CODIGO AND C.FORMAPAGO=F.CODIGO ");
			sb.append("ORDER BY ANYO,SERIE,NUMERO,COBRO ");
			// Run once per invoice with its year, series and number.
			sb.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
			collectionQuery = createQuery(sb.toString());
		}

		// Ejecuta la query de contactos.
		clientQuery.run();
	}

	// Devuelve la siguiente fila de datos o null.
	@Override
	public SQLRow nextRow()
		throws SQLException
	{
		// Si hay filas de salida las devuelve.
		if (pendingRows!=null && !pendingRows.isEmpty())
			return (SQLRow)pendingRows.removeFirst();

		// Mientras exista algun contacto busca ventas.
		while (clientQuery.hasNext())
		{
			// Obtiene el codigo del cliente.
			Integer code = (Integer)clientQuery.get("CODIGO");

			// Si no cumple los requisititos de tipos salta.
			if (!clientMatches(code))
			{
				// Every path out of this loop body advances the client query first; without that
				// the same client would be read again forever.
				clientQuery.next();
				continue;
			}

			// Busca las facturas del cliente y si no hay ninguna salta.
			vatQuery.set(1,code);
			vatQuery.run();
			// Clients with no invoices in the date range produce no summary row.
			if (!vatQuery.hasNext())
			{
				clientQuery.next();
				continue;
			}

			// Calcula el total de las facturas.
			BigDecimal total = Amounts.ZERO;
			while (vatQuery.hasNext())
			{
				// Obtiene el total de la factura.
				BigDecimal lineTotal = convertedValue("BASEEX");
				// Invoice total is BASEEX + GASTOSF - retention + the sum over the five slots of
				// base + VAT + surcharge, all in base currency.
				lineTotal = lineTotal.add(convertedValue("GASTOSF"));
				lineTotal = lineTotal.subtract(retentionAmount());
				for (int j = 1; j<=5; j++)
					lineTotal = lineTotal.add(convertedValue("IVABIM"+j)).
						add(vatAmount("IVA",j)).add(vatAmount("REC",j));

				// Procesa el historico.
				if (pendingRows!=null)
				{
					// Inicia la generacion de cobros.
					BigDecimal pending = lineTotal;
					// Document name is ANYO, SERIE and NUMERO joined by dots.
					StringBuilder name = new StringBuilder();
					name.append(vatQuery.get("ANYO")+".");
					name.append(vatQuery.get("SERIE")+".");
					name.append(vatQuery.get("NUMERO"));
					collectionQuery.set(1,vatQuery.get("ANYO"));
					collectionQuery.set(2,vatQuery.get("SERIE"));
					collectionQuery.set(3,vatQuery.get("NUMERO"));
					collectionQuery.run();

					// Agrega los cobros.
					while (collectionQuery.hasNext())
					{
						// Obtiene el importe del cobro.
						BigDecimal amount = collectedAmount();

						// Actualiza el valor pendiente.
						pending = pending.subtract(amount);

						// Genera la fila.
						SQLRow row = newRow();
						row.set("DOCUMENTO",name.toString());
						row.set("ANYO",vatQuery);
						row.set("SERIE",vatQuery);
						row.set("NUMERO",vatQuery);
						row.set("FECHA",vatQuery,"FECHAREG");
						row.set("FECHAVEN",collectionQuery,"C.FECHAVEN");
						row.set("IMPORTE",amount);
						row.set("FORMAPAGO",collectionQuery,"F.NOMBRE");
						pendingRows.add(row);

						// Pasa al siguiente registro.
						collectionQuery.next();
					}

					// Si no se ha cobrado toda la factura agrega
					// el resto a los pendientes.
					if (pending.signum()!=0)
					{
						// Genera la fila.
						SQLRow row = newRow();
						row.set("DOCUMENTO",name.toString());
						row.set("ANYO",vatQuery);
						row.set("SERIE",vatQuery);
						row.set("NUMERO",vatQuery);
						row.set("FECHA",vatQuery,"FECHAREG");
						row.set("IMPORTE",pending);
						pendingRows.add(row);
					}
				}

				// Actualiza el total de la venta.
				total = total.add(lineTotal);

				// Pasa a la siguiente venta de la lista.
				vatQuery.next();
			}

			// Genera la fila con el total para el cliente.
			summaryRow.set("SEGUROCLI",clientQuery);
			// Field names match the query columns, so the values are copied by name.
			summaryRow.set("RLIMITE",clientQuery);
			summaryRow.set("RSEGURO",clientQuery);
			summaryRow.set("DNICIF",clientQuery,"C.DNICIF");
			summaryRow.set("CLIENTE",code);
			summaryRow.set("NOMBREF",clientQuery,"C.NOMBREF");
			summaryRow.set("NOMBREC",clientQuery,"C.NOMBREC");
			summaryRow.set("TOTAL",total);

			// Pasa al siguiente cliente.
			clientQuery.next();
			return summaryRow;
		}

		// Indica que no hay siguiente elemento.
		return null;
	}

	// Comprueba si para el cliente se han seleccionado los tipos adecuados.
	boolean clientMatches(
		Integer code)
		throws SQLException
	{
		// Si no se usan tipos lo acepta directamente.
		if (clientTypes==null)
			return true;

		// Obtiene el filtro de clientes.
		if (clientFilter==null)
		{
			// Created on first use only, and kept for the following clients.
			clientFilter = new ExistenceChecker();
			clientFilter.attach(this);
		}

		// Devuelve el resultado de la comprobacion.
		return clientFilter.checkExists(
			"CLITIPOS","CLIENTE",code,typesExcluded,clientTypes);
	}

	// Calcula el total de conversion a moneda base de una
	// columna de datos de la factura.
	private BigDecimal convertedValue(
		String columnName)
	{
		return AmountMath.roundedProduct(
			vatQuery.getBigDecimal(columnName),vatQuery.getBigDecimal("CAMBIO"));
	}

	// Calcula el total de un dato de iva o recargo.
	private BigDecimal vatAmount(
		String columnName, int rate)
	{
		// compareTo ignores scale, so an exchange rate of 1 and 1.00 both take the stored amount.
		if (vatQuery.getBigDecimal("CAMBIO").compareTo(Amounts.ONE)==0)
			return vatQuery.getBigDecimal(columnName+"IMP"+rate);
		else
		{
			// With another exchange rate the amount is recomputed from the converted base and
			// rounded half up to 2 decimals: 33.33 at 21 percent gives 6.9993, which becomes 7.00.
			BigDecimal base = convertedValue(columnName+"BIM"+rate);
			BigDecimal vat = vatQuery.getBigDecimal(columnName+"POR"+rate);
			return base.multiply(vat).divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
		}
	}

	// Calcula el total de una retencion de una factura.
	private BigDecimal retentionAmount()
	{
		if (vatQuery.getBigDecimal("CAMBIO").compareTo(Amounts.ONE)==0)
			return vatQuery.getBigDecimal("IMPRET");
		else
		{
			BigDecimal base = convertedValue("BASERET");
			BigDecimal rate = vatQuery.getBigDecimal("PORRET");
			return base.multiply(rate).divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
		}
	}

	// Calcula el importe de un vencimiento del historico.
	private BigDecimal collectedAmount()
	{
		return AmountMath.roundedProduct(
			collectionQuery.getBigDecimal("C.IMPORTE"),
			collectionQuery.getBigDecimal("C.CAMBIO"));
	}

	// Cierra el modulo.
	@Override
	public void close()
	{
		closeQuietly(clientQuery); clientQuery = null;
		closeQuietly(vatQuery); vatQuery = null;
		closeQuietly(collectionQuery); collectionQuery = null;
		closeQuietly(clientFilter);
	}
}
