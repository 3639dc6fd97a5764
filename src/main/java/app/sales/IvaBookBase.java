/*
 * Builds a VAT book report as a queue of rows that callers drain through nextRow. generate clears
 * previous state, reads PARIVA settings, loads the calculator and builds three queries: issued
 * invoices, received invoices and DUA imports. Each query row is validated and then split into
 * amounts handed to the subclass's addDetail. Calculator entries are apportioned and summed per
 * rate through summarize and accumulate. Subclasses turn their per-rate maps into output rows with
 * addSection and addRow during finish.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

import lib.util.XDate;


public abstract class IvaBookBase extends Procedure
{
	/**
	 * Start of the period in the last generate call; kept for subclasses.
	 */
	protected XDate from;
	/**
	 * When true, addSection emits a "Total:" row after each section, and onStart is not called.
	 */
	protected boolean withTotals;
	/**
	 * Output queue filled by addRow and addSection and drained first-in-first-out by nextRow;
	 * close clears it.
	 */
	private lib.util.XQueue rows = new lib.util.XQueue();
	protected SQLQuery ivaRepQuery;
	protected SQLQuery ivaSopQuery;
	protected SQLQuery duaQuery;
	/**
	 * Created on the first generate and reused by later calls; close closes it but does not
	 * discard it.
	 */
	private IvaCalculator calculator;
	protected boolean requiv;			// REQUIV de PARIVA
	protected String dateColumn;		// campo de fecha a usar


	/**
	 * Called last in generate, after every query and calculator entry has been passed to addDetail
	 * or accumulate.
	 */
	protected abstract void finish();
	/**
	 * Returns the map that accumulate fills for the given invoice kind and rate; its keys are
	 * rates normalized by computeRate.
	 */
	protected abstract Map summarize(String tipofac, String tiporeg, BigDecimal porc);
	/**
	 * Called by addAmounts once for each amount of each row: iva is false for DUA rows, rec is
	 * true only for the RECBIM/RECPOR/RECIMP lines, and rate-less amounts arrive with porc and
	 * cuota zero.
	 */
	protected abstract void addDetail(boolean iva, String tipofac, String tiporeg,
									  String tipoper, boolean rebu, boolean isp,
									  boolean nsrloc, boolean iva369, boolean servicios,
									  boolean agyp, boolean criterioDeCaja,
									  BigDecimal currate, BigDecimal importe,
									  BigDecimal porc, BigDecimal cuota, boolean rec)
		throws SQLException;
	/** The rate that the amounts of a given rate are summed under: without trailing zeros, 21.00 as 21. */
	protected BigDecimal computeRate(BigDecimal porc)
	{
		BigDecimal rate = porc.stripTrailingZeros();
		// Normalizing matters because BigDecimal.equals compares scale, so 21.0 and 21.00 would
		// otherwise be separate map keys. For 20.00, stripTrailingZeros gives 2E+1 with scale -1,
		// and setScale(0) turns it back into 20.
		return rate.scale() < 0 ? rate.setScale(0) : rate;
	}


	protected void generate(XDate from, XDate till, boolean withTotals)
		throws SQLException
	{
		this.from = from;
		this.withTotals = withTotals;
		// Empties the row queue and closes queries left from an earlier run, so repeated calls do
		// not mix output.
		close();
		if (!withTotals) onStart();
		InvoiceFormatter.checkPeriod(from, till);
		// Must run before loadQueries: dateColumn picks the received-invoice date column, and
		// requiv is read by validate.
		loadParams();
		// The calculator must be loaded before loadQueries, because processEntries reads its
		// entries.
		runCalculator(till);
		loadQueries(from, till);
		finish();
	}


	protected void onStart()
	{
	}


	private void loadParams() throws SQLException
	{
		try (Statement st = createStatement())
		{
			// let's hope that this table has only one row...:
			ResultSet result = st.executeQuery("SELECT REQUIV,FECHAOPE FROM PARIVA WHERE CODIGO=1");
			// Reads only the first row; REQUIV sets requiv, and the FECHAOPE flag picks which date
			// column orders received invoices.
			result.next();
			this.requiv = result.getBoolean("REQUIV");
			this.dateColumn = result.getBoolean("FECHAOPE") ? "FECHAOPE" : "FECHAREG";
		}
	}


	private void runCalculator(XDate till) throws SQLException
	{
		if (this.calculator == null)
		{
			this.calculator = new IvaCalculator();
			this.calculator.attach(this);
		}
		this.calculator.load(till);
	}


	protected void loadQueries(XDate from, XDate till) throws SQLException
	{
		// Issued invoices always use FECHAOPE; only received invoices follow the PARIVA setting.
		this.ivaRepQuery = buildIvaQuery("IVAREP", "FECHAOPE", from, till);
		this.ivaSopQuery = buildIvaQuery("IVASOP", this.dateColumn, from, till);
		this.duaQuery = buildDuaQuery(from, till);

		processQuery(this.ivaRepQuery);	// facturas emitidas
		processQuery(this.ivaSopQuery);	// facturas recibidas
		processQuery(this.duaQuery);	// DUA

		// Runs after all three queries, adding calculator entries straight into the summary maps
		// without going through addDetail.
		processEntries(from, till); 	// suma los importes del calculador
	}


	private void processQuery(SQLQuery query) throws SQLException
	{
		for (query.run(); query.hasNext(); query.next())
		{
			validate(query);
			addAmounts(query);
		}
	}


	private void validate(SQLQuery query) throws SQLException
	{
		// determinamos qué tipo de factura es
		boolean ivaRep = query == this.ivaRepQuery;
		boolean ivaSop = query == this.ivaSopQuery;
		boolean dua = query == this.duaQuery;
		boolean rebu = ivaRep ? query.getBoolean("S.REBU") : false;
		boolean isp = query.getBoolean("S.ISP");
		boolean inverDua = ivaRep ? false : query.getBoolean("S.DUA");
		boolean crit = ivaSop ? query.getBoolean("RECC") : false;
		assert ivaRep || ivaSop || dua;

		// obtenemos los datos necesarios para la validación
		String tipoper = query.getString("S.TIPOPER");

		// no puede haber importes con porcentaje 0
		if (dua)
		{
			// DUA rows are checked only on their DUA lines, and other rows on both their IVA and
			// REC lines.
			checkAmounts(query, "DUA");
		}
		else
		{
			checkAmounts(query, "IVA");
			checkAmounts(query, "REC");
		}

		// las importaciones no pueden computar como inversiones del sujeto pasivo
		if (isp && "X".equals(tipoper) && inverDua)
			throw new SQLException(errorPrefix(query) + "Una importación con DUA no puede ser inversión del sujeto pasivo.");

		// comprobamos si hay líneas de recargo de equivalencia:
		boolean recequ = false;
		boolean norec = false;
		if (!dua)
		{
			// The first line with a nonzero REC base or quota sets recequ for issued invoices and
			// norec for received ones, then the scan stops.
			for (int i = 1; i <= 5; i++)
			{
				BigDecimal impor = query.getBigDecimal("RECBIM" + i);
				BigDecimal cuota = query.getBigDecimal("RECIMP" + i);
				if (impor.signum() != 0 || cuota.signum() != 0)
				{
					if (ivaRep) recequ = true;
					else norec = true;
					break;
				}
			}
		}

		// no puede haber operaciones con datos contradictorios
		if ("N".equals(tipoper) && !isp)
		{
			// nada sospechoso
		}
		else
		{
			// Reached when TIPOPER is not "N" or the row has ISP set; each flag set on such a row
			// is an error.
			if (rebu)
				throw new SQLException(errorPrefix(query) +
					"El régimen especial de bienes usados sólo se puede aplicar en operaciones nacionales y no admite inversión del sujeto pasivo.");
			if (crit)
				throw new SQLException(errorPrefix(query) +
					"El régimen especial de criterio de caja sólo se puede aplicar en operaciones nacionales y no admite inversión del sujeto pasivo.");
			if (recequ)
				throw new SQLException(errorPrefix(query) +
					"El recargo de equivalencia sólo se admite en operaciones nacionales sin inversión del sujeto pasivo.");
			// Unlike the other flags, norec is still accepted when PARIVA's REQUIV is set or
			// TIPOPER is "I".
			if (norec && !requiv && !tipoper.equals("I"))
				throw new SQLException(errorPrefix(query) +
					"Las bases imponibles no deducibles sólo se admiten en operaciones nacionales sin " +
					"inversión del sujeto pasivo, o en adquisiciones intracomunitarias.");
		}
	}


	private void checkAmounts(SQLQuery query, String prefix) throws SQLException
	{
		for (int i = 1; i <= 5; i++)
		{
			BigDecimal impor = query.getBigDecimal(prefix + "IMP" + i);
			// Only the quota columns are tested. For example, IVAIMP2 = 5.00 with IVAPOR2 = 0
			// throws, while a zero quota at a zero rate passes.
			if (impor.signum() != 0)
			{
				BigDecimal porc = query.getBigDecimal(prefix + "POR" + i);
				if (porc.signum() == 0)
				{
					throw new SQLException(errorPrefix(query) + "Hay importes cuyo porcentaje es 0.");
				}
			}
		}
	}


	private String errorPrefix(SQLQuery q)
	{
		// Only issued invoices are labelled "repercutido"; received and DUA rows both get
		// "soportado", followed by ANYO.SERIE.NUMERO.
		return "IVA" +
			(q == ivaRepQuery ? " repercutido " : " soportado ") +
			q.get("ANYO") + "." +
			q.get("SERIE") + "." +
			q.get("NUMERO") + ": ";
	}


	private void addAmounts(SQLQuery query) throws SQLException
	{
		// determinamos qué tipo de factura es
		boolean ivaRep = query == this.ivaRepQuery;
		boolean ivaSop = query == this.ivaSopQuery;
		boolean dua = query == this.duaQuery;
		boolean rebu = ivaRep ? query.getBoolean("S.REBU") : false;
		boolean isp = query.getBoolean("S.ISP");
		boolean nsrloc = ivaRep ? query.getBoolean("S.NSRLOC") : false;
		boolean iva369 = ivaRep ? (query.get("S.IVA369") != null) : false;
		boolean servicios = ivaSop ? query.getBoolean("S.SERVICIOS") : false;
		boolean agyp = ivaSop ? query.getBoolean("S.AGYP") : false;
		boolean crit = ivaSop ? query.getBoolean("RECC") : false;
		assert ivaRep || ivaSop || dua;

		// obtenemos los datos necesarios
		String tipofac = query.getString("S.TIPOFAC");
		String tiporeg = query.getString("S.TIPOREG");
		String tipoper = query.getString("S.TIPOPER");
		// The DUA query selects no CAMBIO, so its amounts use Amounts.ONE.
		BigDecimal currate = dua ? Amounts.ONE : query.getBigDecimal("CAMBIO");

		// primero los importes sin porcentaje:
		if (dua)
		{
			// A DUA row yields 6 addDetail calls (DUABASEEX plus 5 lines), and any other row
			// yields 12 (BASEEX, GASTOSF, then an IVA and a REC call for each of the 5 lines).
			addDetail(false, tipofac, tiporeg, tipoper, rebu, isp, nsrloc, iva369, servicios, agyp, crit,
					currate, query.getBigDecimal("DUABASEEX"), Amounts.ZERO, Amounts.ZERO, false);
		}
		else
		{
			addDetail(ivaRep, tipofac, tiporeg, tipoper, rebu, isp, nsrloc, iva369, servicios, agyp, crit,
					currate, query.getBigDecimal("BASEEX"), Amounts.ZERO, Amounts.ZERO, false);
			addDetail(ivaRep, tipofac, tiporeg, tipoper, rebu, isp, nsrloc, iva369, servicios, agyp, crit,
					currate, query.getBigDecimal("GASTOSF"), Amounts.ZERO, Amounts.ZERO, false);
		}

		// ahora recorremos las 5 líneas:
		for (int i = 1; i <= 5; i++)
		{
			if (dua)
			{
				addDetail(false, tipofac, tiporeg, tipoper, rebu, isp, nsrloc, iva369, servicios, agyp, crit,
						currate, query.getBigDecimal("DUABIM" + i), query.getBigDecimal("DUAPOR" + i),
						query.getBigDecimal("DUAIMP" + i), false);
			}
			else
			{
				addDetail(ivaRep, tipofac, tiporeg, tipoper, rebu, isp, nsrloc, iva369, servicios, agyp, crit,
						currate, query.getBigDecimal("IVABIM" + i), query.getBigDecimal("IVAPOR" + i),
						query.getBigDecimal("IVAIMP" + i), false);
				addDetail(ivaRep, tipofac, tiporeg, tipoper, rebu, isp, nsrloc, iva369, servicios, agyp, crit,
						currate, query.getBigDecimal("RECBIM" + i), query.getBigDecimal("RECPOR" + i),
						query.getBigDecimal("RECIMP" + i), true);
			}
		}
	}


	/**
	 * The rows parameter hides the output queue field, so this only updates the given summary map.
	 */
	protected void accumulate(Map rows, BigDecimal neto,
		BigDecimal porc, BigDecimal cuota)
	{
		porc = computeRate(porc);
		SQLRow row = (SQLRow) rows.get(porc);
		// The first amount at a rate creates the row, and later ones add to it. For example, base
		// 100 at 21.00 and then 50 at 21 leave one row with BASE 150 and PORCENT 21.
		if (row == null)
		{
			row = newRow();
			row.set("BASE", neto);
			row.set("PORCENT", porc);
			row.set("IMPORTE", cuota);
			rows.put(porc, row);
		}
		else
		{
			BigDecimal base = row.getBigDecimal("BASE");
			row.set("BASE", base.add(neto));
			BigDecimal importe = row.getBigDecimal("IMPORTE");
			row.set("IMPORTE", importe.add(cuota));
		}
	}


	private void processEntries(XDate from, XDate till)
	{
		SQLQuery query = this.calculator.entries(from, till);
		while (query.hasNext())
		{
			BigDecimal importe = query.getBigDecimal("IMPORTE");
			BigDecimal share = this.calculator.share(query);
			// Entries whose amount or share is zero are skipped entirely and add no rows to the
			// summaries.
			if (importe.signum() != 0 && share.signum() != 0)
			{
				String tipofac = query.getString("S.TIPOFAC");
				String tiporeg = query.getString("S.TIPOREG");
				// BASEEX and GASTOSF are apportioned together and summed under rate zero, like the
				// rate-less amounts of invoices.
				BigDecimal brutoFinancieros = computeShare(importe, share, query, "I.BASEEX", "I.GASTOSF");
				Map summary = summarize(tipofac, tiporeg, Amounts.ZERO);
				accumulate(summary, brutoFinancieros, Amounts.ZERO, Amounts.ZERO);
				// ahora recorremos las 5 líneas:
				for (int i = 1; i <= 5; i++)
				{
					BigDecimal porc = query.getBigDecimal("I.IVAPOR" + i);
					BigDecimal bruto = computeShare(importe, share, query, "I.IVABIM" + i);
					BigDecimal cuota = computeShare(importe, share, query, "I.IVAIMP" + i);
					summary = summarize(tipofac, tiporeg, porc);
					accumulate(summary, bruto, porc, cuota);
				}
			}
			// This loop advances by hand and never calls run, unlike processQuery.
			query.next();
		}
	}


	private BigDecimal computeShare(BigDecimal importe, BigDecimal share,
		SQLQuery query, String... amounts)
	{
		BigDecimal dbase = Amounts.ZERO;
		for (String columnName : amounts)
			dbase = dbase.add(query.getBigDecimal(columnName));
		return this.calculator.apportion(importe, share, dbase);
	}


	private SQLQuery buildIvaQuery(String table, String datecol, XDate from, XDate till)
	{
		// Maps IVAREP to IVASREP and IVASOP to IVASSOP, the series tables joined as S.
		String smallTable = "IVAS" + table.substring(3);
		boolean ivaRep = "IVAREP".equals(table);
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ANYO,SERIE,NUMERO,CAMBIO,BASEEX,GASTOSF,");	// de la factura
		sb.append("S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.ISP");				// de la serie
		// These extra columns must match the ones that validate and addAmounts read for each
		// invoice kind, or those reads will fail.
		if (ivaRep) sb.append(",S.NSRLOC,S.IVA369,S.REBU");
		else sb.append(",S.DUA,S.SERVICIOS,S.AGYP,RECC");
		for (int i = 1; i <= 5; i++)
		{
			sb.append(",IVABIM" + i );
			sb.append(",IVAPOR" + i );
			sb.append(",IVAIMP" + i );
			sb.append(",RECBIM" + i );
			sb.append(",RECPOR" + i );
			sb.append(",RECIMP" + i );
		}
		sb.append(" FROM " + table + "," + smallTable + " S");
		if (ivaRep) sb.append(",IVANUL N");
		sb.append(" WHERE SERIE=S.CODIGO ");
		if (ivaRep)
		{
			// Outer-joins IVANUL on year, series and number; the N.ANYO=NULL filter keeps issued
			// invoices that have no matching IVANUL row.
			sb.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");	// OUTER
			sb.append("AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");	// OUTER filter
		}
		sb.append("AND S.TIPOFAC<>'D' ");
		if (ivaRep) sb.append("AND (S.NSRLOC OR S.IVA369=NULL) ");
		else sb.append("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");		// sin importaciones con DUA
		sb.append("ORDER BY " + datecol + ",ANYO,SERIE,NUMERO ");
		// The date range uses the string form of each XDate, bounded with > and < on the chosen
		// date column.
		sb.append("INDEX " + datecol + ">'" + from + "',");
		sb.append(datecol + "<'" + till + "'");
		return createQuery(sb.toString());
	}


	private SQLQuery buildDuaQuery(XDate from, XDate till)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ANYO,SERIE,NUMERO,");
		sb.append("DUABASEEX,S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.ISP,S.DUA");
		for (int i = 1; i <= 5; i++)	// importaciones
		{
			sb.append(",DUABIM" + i );
			sb.append(",DUAPOR" + i );
			sb.append(",DUAIMP" + i );
		}
		sb.append(" FROM IVASOP,IVASSOP S ");
		// Selects no CAMBIO, which is why addAmounts uses Amounts.ONE as the rate for these rows.
		sb.append("WHERE SERIE=S.CODIGO AND S.TIPOPER='X' AND S.DUA ");
		sb.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		sb.append("INDEX DUAFECHAREG>'" + from + "'");
		sb.append(",DUAFECHAREG<'" + till + "'");
		return createQuery(sb.toString());

	}


	protected final void addRow(SQLRow row)
	{
		rows.add(row);
	}


	protected final void addSection(SQLRow total, Map summary, String name)
	{
		// Map values are emitted in the map's own iteration order; only the first row gets the
		// section name in TIPO.
		Iterator itr = summary.values().iterator();
		if (!itr.hasNext())
		{
			// no contiene nada
			SQLRow tiporeg = newRow();
			tiporeg.set("TIPO", name);
			tiporeg.set("BASE", Amounts.ZERO);
			tiporeg.set("PORCENT", Amounts.ZERO);
			tiporeg.set("IMPORTE", Amounts.ZERO);
			rows.add(tiporeg);
			if (withTotals && total != null)
			{
				SQLRow subtotal = newRow();
				subtotal.set("TOTAL", "Total:");
				subtotal.set("BASE", Amounts.ZERO);
				subtotal.set("IMPORTE", Amounts.ZERO);
				rows.add(subtotal);
			}
		}
		else
		{
			SQLRow row = (SQLRow) itr.next();
			row.set("TIPO", name);
			rows.add(row);
			BigDecimal dbase = row.getBigDecimal("BASE");
			BigDecimal importe = row.getBigDecimal("IMPORTE");
			while (itr.hasNext())
			{
				row = (SQLRow) itr.next();
				rows.add(row);
				dbase = dbase.add(row.getBigDecimal("BASE"));
				importe = importe.add(row.getBigDecimal("IMPORTE"));
			}
			// The section sums are added to total whenever it is given, even without withTotals.
			// For example, rows 100/21 and 50/5 add 150 to BASE and 26 to IMPORTE.
			if (total != null)
			{
				if (withTotals)
				{
					row = newRow();
					row.set("TOTAL", "Total:");
					row.set("BASE", dbase);
					row.set("IMPORTE", importe);
					rows.add(row);
				}
				BigDecimal base = total.getBigDecimal("BASE");
				total.set("BASE", base.add(dbase));
				BigDecimal suma = total.getBigDecimal("IMPORTE");
				total.set("IMPORTE", suma.add(importe));
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// INTERFAZ PÚBLICO DEL OBJETO
	///////////////////////////////////////////////////////////////////////////


	@Override
	public SQLRow nextRow()
	{
		// Returns rows in the order they were added, and null once the queue is empty.
		return rows.isEmpty() ? null : (SQLRow) rows.remove();
	}


	@Override
	public void close()
	{
		this.rows.clear();
		closeQuietly((AutoCloseable) this.ivaRepQuery);
		this.ivaRepQuery = null;
		closeQuietly((AutoCloseable) this.ivaSopQuery);
		this.ivaSopQuery = null;
		closeQuietly((AutoCloseable) this.duaQuery);
		this.duaQuery = null;
		// The calculator is closed but not set to null, so the next generate reuses it without
		// attaching it again.
		closeQuietly(this.calculator);
	}
}
