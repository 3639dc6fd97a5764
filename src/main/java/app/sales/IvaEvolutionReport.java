/*
 * Data side of the annual VAT evolution report. It owns one series filter per VAT type, backed by
 * tables IVASREP and IVASSOP. To fill the chart it calls a stored procedure with the year, type,
 * options and the matching filter's mode and selection, and each result row fills the arrays at
 * the index given by its period. describeSeries turns the active filter into a one-line caption.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XArray;

public class IvaEvolutionReport extends ReportDialogBase {
	
	AccountingParams context;
	TypeFilter ivaRepercutidoSeries, ivaSoportadoSeries;
	
	public IvaEvolutionReport(AppContext2 appContext, AccountingParams company) {
		super(appContext, "IVA - Evolución anual");
		context = company;
		ivaRepercutidoSeries = new TypeFilter(appContext, "Series de IVA repercutido\n",
				2, 25, "Incluir", "Excluir");
		ivaRepercutidoSeries.setTable("IVASREP");
		ivaSoportadoSeries = new TypeFilter(appContext, "Series de IVA soportado\n",
				2, 25, "Incluir", "Excluir");
		ivaSoportadoSeries.setTable("IVASSOP");
		new IvaEvolutionPanel(this);
	}	
	
	@Override
	protected void fillRows(Connection connection, DataRow data,
			int[] months, BigDecimal[] balances, BigDecimal[] previousBalances)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		TypeFilter series = seriesFor(data);
		// try-with-resources closes the query even when a read throws.
		try (SQLQuery query = new SQLQuery(connection, "CALL INF_EVOLUCION_IVA (?,?,?,?,?,?)")) {
			int par = 1;
			query.set(par++, data.getValue("ANYO"));
			query.set(par++, data.getValue("TIPOIVA"));
			query.set(par++, data.getValue("IVAINCL"));
			query.set(par++, data.getValue("ANTERIOR"));
			query.set(par++, series.getMode());
			query.set(par++, series.getSelection());
			query.run();
			int period;
			while (query.hasNext()) {
				// PERIODO is used directly as the array index, so it must fall inside the arrays
				// the caller passes; periods the procedure does not return keep their previous
				// entries.
				period = query.getInt("PERIODO");
				calendar.setTime(context.getDate(period));
				// Calendar.MONTH is zero-based, so a period dated in January stores 0.
				months[period] = calendar.get(Calendar.MONTH);
				balances[period] = query.getBigDecimal("SALDO");
				previousBalances[period] = query.getBigDecimal("ANTERIOR");
				query.next();
			}
		}
	}
	
	/**
	 * Uses the same two codes as the panel; any other TIPOIVA throws AssertionError.
	 */
	private TypeFilter seriesFor(DataRow type) {
		switch (type.getString("TIPOIVA")) {
		case "R":
			return ivaRepercutidoSeries;
		case "S":
			return ivaSoportadoSeries;
		default:
			throw new AssertionError();
		}
	}

	@Override
	protected String describeSeries(DataRow data) {
		TypeFilter series = seriesFor(data);
		XArray list = series.getSelection();
		// A null selection gives no caption; otherwise include mode with selection A, B yields
		// "Incluir series: A, B".
		if (list == null) return null;
		int size = list.size();
		StringBuilder b = new StringBuilder();
		b.append(series.getMode()? "Incluir" : "Excluir");
		b.append(" series: " + list.get(0));
		for (int i=1; i<size; ++i)
			b.append(", " + list.get(i));
		return b.toString();
	}

}
