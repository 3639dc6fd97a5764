/*
 * Lists depreciation entries as output rows. execute reads five filters, closes any earlier query
 * and selects matching TIPO/CODIGO keys from AMORTIZ in key order. Each later nextRow call loads
 * one asset through an AssetLoader, skips it if the method filter rejects it, and copies its
 * values into one shared output row. close releases the statement and the loader.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AmortizationRows extends Procedure
{
	/**
	 * Column layout of every output row, shared by all instances and filled once by the static
	 * block in this order.
	 */
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	/**
	 * Single row reused by every nextRow call, so each call overwrites the values returned by the
	 * previous one.
	 */
	private final SQLRow currentRow;
	private PreparedStatement statement;
	private ResultSet resultRows;
	private AssetLoader assetLoader;
	private Integer tipoFilter;
	private Integer metodoFilter;
	private XDate fechaDesde;
	private XDate fechaHasta;
	private String extraFilter;

	static {
		ROW_TYPE.add ("TIPO", Types.INTEGER);
		ROW_TYPE.add ("CODIGO", Types.INTEGER);
		ROW_TYPE.add ("COSTEINI", Types.DECIMAL);
		ROW_TYPE.add ("BASE", Types.DECIMAL);
		ROW_TYPE.add ("COEF", Types.DECIMAL);
		ROW_TYPE.add ("VIDAUTIL", Types.DECIMAL);
		ROW_TYPE.add ("FECHAADQ", Types.DATE);
		ROW_TYPE.add ("FECHAFIN", Types.DATE);
		ROW_TYPE.add ("FIN", Types.CHAR);
		ROW_TYPE.add ("FECHABAJ", Types.DATE);
		ROW_TYPE.add ("MOTIVOBAJ", 1);
		ROW_TYPE.add ("ACUMULADA", Types.DECIMAL);
		ROW_TYPE.add ("PENDIENTE", Types.DECIMAL);
		ROW_TYPE.add ("NOMBRE", Types.CHAR);
		ROW_TYPE.add ("METODO", Types.CHAR);
	}

	public AmortizationRows()
	{
		currentRow = createRow (ROW_TYPE);
	}

	@Override
	public void execute (XArray args) throws SQLException
	{
		Iterator<Object> it = args.iterator();

		// Arguments arrive in a fixed order: TIPO filter, METODO filter, acquisition date from,
		// acquisition date to, and the extra WHERE condition. Any of them may be null.
		tipoFilter = (Integer) it.next();
		metodoFilter = (Integer) it.next();
		fechaDesde = (XDate) it.next();
		fechaHasta = (XDate) it.next();
		extraFilter = (String) it.next();

		assert !it.hasNext();

		// Closing first lets a repeated execute release the previous statement and loader before a
		// new query is opened.
		close();
		queryRows();
	}

	private void queryRows() throws SQLException
	{
		// The loader is created and attached only once. close does not clear the field, so later
		// queries reuse the same instance.
		if (assetLoader == null)
		{
			assetLoader = new AssetLoader();
			assetLoader.attach (this);
		}

		StringBuilder sql = new StringBuilder();

		sql.append ("SELECT TIPO,CODIGO FROM AMORTIZ");

		ArrayList<String> conditions = new ArrayList<>();
		if (fechaDesde != null)
			conditions.add ("FECHAADQ>=?");
		if (fechaHasta != null)
			conditions.add ("FECHAADQ<=?");
		// A null extraFilter keeps only rows whose FECHABAJ is null. Otherwise the caller's text
		// replaces that condition and is appended verbatim. One of the two is always added, so the
		// WHERE clause is always present.
		if (extraFilter == null)
			conditions.add ("FECHABAJ=NULL");
		else
			conditions.add (extraFilter);

		if (conditions.size() > 0)
		{
			sql.append (" WHERE ");
			sql.append (conditions.get (0));
			for (int n = 1; n < conditions.size(); n++)
			{
				sql.append (" AND ");
				sql.append (conditions.get (n));
			}
		}

		sql.append (" ORDER BY TIPO,CODIGO");
		// The INDEX clause comes after ORDER BY, so its placeholder is the last one in the
		// statement.
		if (tipoFilter != null)
			sql.append (" INDEX TIPO=?");

		statement = prepare (sql.toString());

		// Values are bound in the same order as the placeholders. For example, with only
		// fechaHasta and tipoFilter set, fechaHasta is bound to 1 and tipoFilter to 2.
		int index = 1;

		if (fechaDesde != null)
			statement.setObject (index++, fechaDesde);
		if (fechaHasta != null)
			statement.setObject (index++, fechaHasta);
		if (tipoFilter != null)
			statement.setObject (index++, tipoFilter);

		resultRows = statement.executeQuery();
	}

	@Override
	public SQLRow nextRow() throws SQLException
	{
		// The loop keeps reading keys until one passes the method filter. It returns null once the
		// result set is exhausted.
		while (resultRows.next())
		{
			Integer tipo = (Integer) resultRows.getObject ("TIPO");
			Integer codigo = (Integer) resultRows.getObject ("CODIGO");
			assetLoader.load (tipo, codigo);

			SQLRow row = assetLoader.nextRow();

			if (metodoFilter != null
				&& !metodoFilter.equals (row.get ("METODO")))
			{
				continue;
			}

			BigDecimal costeIni = (BigDecimal) row.get ("COSTEINI");
			// BASE is the initial cost minus the residual value. For example, 1200 - 200 gives
			// 1000.
			BigDecimal neto = costeIni.subtract ((BigDecimal) row.get ("RESIDUAL"));

			// FIN is "X" when the asset has an actual end date. Otherwise FIN is null and the
			// planned end date FECHAPFIN is reported in its place.
			String fin = "X";
			XDate fechaFin  = row.getDate ("FECHAFIN");
			if (fechaFin == null)
			{
				fin = null;
				fechaFin = row.getDate ("FECHAPFIN");
			}

			currentRow.set ("TIPO", tipo);
			currentRow.set ("CODIGO", codigo);
			currentRow.set ("COSTEINI", costeIni);
			currentRow.set ("BASE", neto);
			currentRow.set ("COEF", row);
			currentRow.set ("VIDAUTIL", row);
			currentRow.set ("FECHAADQ", row);
			currentRow.set ("FECHAFIN", fechaFin);
			currentRow.set ("FIN", fin);
			currentRow.set ("FECHABAJ", row);
			currentRow.set ("MOTIVOBAJ", row);
			currentRow.set ("ACUMULADA", row);
			currentRow.set ("PENDIENTE", row);
			currentRow.set ("NOMBRE", row);
			// METODO is filled from M_NOMBRE, not from the METODO value that the filter compared.
			currentRow.set ("METODO", row.get ("M_NOMBRE"));

			return currentRow;
		}

		return null;
	}

	@Override
	public void close()
	{
		closeQuietly (statement);
		statement = null;
		resultRows = null;

		closeQuietly (assetLoader);
	}
}
