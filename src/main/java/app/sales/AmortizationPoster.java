package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Deshace la última línea de amortización del ejercicio de una o todas las fichas de amortización: resta su
 * importe de la amortización acumulada, la borra y borra su asiento si lo hay.
 */
public class AmortizationPoster extends Procedure {
	
	/**
	 * Consulta de las fichas de amortización.
	 */
	private PreparedStatement amortizationStatement;
	/**
	 * Actualización del acumulado de la ficha.
	 */
	private PreparedStatement updateAmortStatement;
	/**
	 * Consulta de la fecha de inicio de los últimos datos de la ficha.
	 */
	private PreparedStatement lastDateStatement;
	/**
	 * Consulta del importe amortizable de los datos de la ficha.
	 */
	private PreparedStatement amortLineBalanceStatement;
	/**
	 * Consulta de la última línea de amortización.
	 */
	private PreparedStatement amortLineStatement;
	/**
	 * Borrado de la línea de amortización.
	 */
	private PreparedStatement deleteAmortLineStatement;
	/**
	 * Borra el asiento de la línea de amortización.
	 */
	private JournalEntry journalWriter;
	/**
	 * Tipo de la ficha a procesar. Si es <i>null</i>, se procesan todas las fichas.
	 */
	private Integer tipo;
	/**
	 * Código de la ficha a procesar.
	 */
	private Integer codigo;
	/**
	 * Fecha de inicio del ejercicio. Se asegura de que el último apunte de amortización pertenece a este ejercicio.
	 */
	private XDate fechaIni;
	/**
	 * Fecha final del ejercicio. Se asegura de que el último apunte de amortización pertenece a este ejercicio.
	 */
	private XDate fechaFin;
	/**
	 * Resultados de la consulta SQL en la BD.
	 */
	private ResultSet amortResults;
	/**
	 * Fila que informa de qué ficha se está procesando.
	 */
	private final SQLRow resultRow;
	/**
	 * Tipo de la fila devuelta.
	 */
	private static final SQLRowType rowType;
	
	
	/**
	 * Inicia el tipo de fila.
	 */
	public AmortizationPoster() {
		super();
		resultRow = createRow(rowType);
	}
	
	@Override
	public void execute(XArray command) throws SQLException {
		// An empty command processes every record. Otherwise it must hold exactly a type and a
		// code.
		Integer tipoArg = null;
		Integer codigoArg = null;
		Iterator iterator = command.iterator();
		if (iterator.hasNext()) {
			tipoArg = (Integer)iterator.next();
			codigoArg = (Integer)iterator.next();
			assert !iterator.hasNext();
		}
		startPosting(tipoArg, codigoArg);
	}
	
	/**
	 * Inicia las variables de estado y lee los datos del ejercicio.
	 * @param tipo Tipo de la ficha a procesar. Si es <i>null</i>, se procesan todas las fichas.
	 * @param codigo Código de la ficha a procesar. Solo se procesará si cumple las condiciones.
	 * @throws SQLException Si falla la operación.
	 */
	public void startPosting(Integer tipo, Integer codigo) throws SQLException {
		// The fields are set before the query is built, because prepareAmortQuery reads them.
		this.tipo = tipo;
		this.codigo = codigo;
		// Releases all statements from a previous run before preparing new ones.
		close();
		loadFiscalYear();
		prepareAmortQuery();
		prepareStatements();
		
		// The results stay open across nextRow calls so processing can resume where it stopped.
		amortResults = amortizationStatement.executeQuery();
	}
	
	/**
	 * Deshace la última línea de amortización de las fichas pendientes. Devuelve una fila con la ficha
	 * procesada cuando ha pasado más de un segundo, o <i>null</i> al terminar.
	 */
	@Override
	public SQLRow nextRow() throws SQLException {
		// Records are processed until more than one second has passed. A progress row is then
		// returned, and the next call resumes with the following record.
		final long INICIO = System.currentTimeMillis();
		while (amortResults.next()) {
			// In all-records mode every failed check skips the record. With a single record most
			// checks throw instead.
			Integer tipo = (Integer)amortResults.getObject("TIPO");
			Integer codigo = (Integer)amortResults.getObject("CODIGO");
			// Leer la fecha de inicio de los últimos datos de la ficha.
			lastDateStatement.setObject(1, tipo);
			lastDateStatement.setObject(2, codigo);
			final ResultSet resultado = lastDateStatement.executeQuery();
			// Only the first row is read, which matches the fetch size of 1.
			resultado.next();
	
			XDate fechaIniAmortizacion = (XDate)resultado.getObject("FECHAINI");
			// Leer el último apunte de amortización.
			amortLineStatement.setObject(1, tipo);
			amortLineStatement.setObject(2, codigo);
			final ResultSet linea = amortLineStatement.executeQuery();
			// Si la ficha no tiene apuntes de amortización y se está procesando todas las fichas, ignorarlo.
			if (!linea.next())
				if (this.tipo == null)	continue;
				else	throw new SQLException("No hay líneas de amortización.");
			// Si la fecha de inicio del apunte es distinta de la de los datos actuales de la ficha, ignorarlo.
			if (!fechaIniAmortizacion.equals((XDate)linea.getObject("FECHAINI")))
				if (this.tipo == null)	continue;
				else	throw new SQLException("La última línea de amortización no pertenece a los datos actuales de la ficha.");
			// Si el último apunte no pertenece a este ejercicio, ignorarlo.
			XDate fechaAmortizacion = (XDate)linea.getObject("FECHA");
			// For a single record, only a line dated before the year start throws. A line dated
			// after the year end is still undone.
			if (fechaAmortizacion.compareTo(fechaIni) < 0 || fechaAmortizacion.compareTo(fechaFin) > 0)
				if (this.tipo == null)	continue;
				else if (fechaAmortizacion.compareTo(fechaIni) < 0)	throw new SQLException("La última línea de amortización no pertenece a este ejercicio.");
			// Si la ficha está dada de baja, ignorarla.
			if (amortResults.getObject("FECHABAJ") != null)
				if (this.tipo == null)	continue;
				else	throw new SQLException("La ficha está dada de baja en activo.");
			
			// Leer el importe amortizable de los datos de la ficha.
			amortLineBalanceStatement.setObject(1, tipo);
			amortLineBalanceStatement.setObject(2, codigo);
			amortLineBalanceStatement.setObject(3, fechaIniAmortizacion);
			amortLineBalanceStatement.executeQuery().next();
			
			// Desamortizar: actualizar el acumulado y borrar la última línea de amortización.
			postLine(tipo, codigo, fechaIniAmortizacion, fechaAmortizacion, linea.getBigDecimal("IMPORTE"), (Integer)linea.getObject("ASIENTO"));
			// Informar del progreso si ha pasado más de un segundo.
			if (System.currentTimeMillis() - INICIO > 1000) {
				// The progress text is type and code, e.g. "3 : 15".
				resultRow.set(1, tipo + " : " + codigo);
				return resultRow;
			}
		}
		// null signals that every selected record has been processed.
		return null;
	}
	/**
	 * Resta el importe del apunte de la amortización acumulada de la ficha, borra el apunte y, si lo hay,
	 * su asiento.
	 * @param tipo El tipo de la ficha de amortización.
	 * @param codigo El código de la ficha de amortización.
	 * @param fechaIniAmortizacion Fecha de inicio de los datos de la ficha.
	 * @param fechaAmortizacion Fecha del apunte de amortización a borrar.
	 * @param acumulada Importe de la amortización del apunte a borrar.
	 * @param asiento El número de asiento si hay.
	 * @throws SQLException Si ha error.
	 */
	private void postLine(Integer tipo, Integer codigo, XDate fechaIniAmortizacion, XDate fechaAmortizacion, BigDecimal acumulada, Integer asiento) throws SQLException {
		// Actualizar el acumulado.
		var iterator = 1;
		// The line amount is subtracted from ACUMULADA and FECHAFIN is cleared, e.g. 1200.00 minus
		// a 300.00 line leaves 900.00.
		updateAmortStatement.setObject(iterator++, acumulada);
		updateAmortStatement.setObject(iterator++, tipo);
		updateAmortStatement.setObject(iterator++, codigo);
		// If no row is updated, an SQLException without a message stops the run.
		if (updateAmortStatement.executeUpdate() == 0)	throw new SQLException();
		// Borrar el apunte de amortización.
		iterator = 1;
		deleteAmortLineStatement.setObject(iterator++, tipo);
		deleteAmortLineStatement.setObject(iterator++, codigo);
		deleteAmortLineStatement.setObject(iterator++, fechaIniAmortizacion);
		deleteAmortLineStatement.setObject(iterator++, fechaAmortizacion);
		// The line is identified by type, code, data start date and line date. If none is deleted,
		// an SQLException is thrown.
		if (deleteAmortLineStatement.executeUpdate() == 0)	throw new SQLException();
		// Borrar el asiento si procede.
		if (asiento != null) {
			// The journal writer is only created when a line has an entry to delete.
			if (journalWriter == null)	(journalWriter = new JournalEntry()).attach(this);
			journalWriter.defineTable();
			journalWriter.setKeyValues(new Object[]{asiento});
			journalWriter.delete();
		}
	}
	/**
	 * Lee las fechas de inicio y fin del ejercicio.
	 * @throws SQLException Si falla la operación.
	 * @see #startPosting
	 */
	private void loadFiscalYear() throws SQLException {
		// The statement is closed after reading, and the dates stay in fechaIni and fechaFin.
		try (final PreparedStatement parametrosContabilidad = prepare("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1")) {
			final ResultSet resultados = parametrosContabilidad.executeQuery();
			resultados.next();
			// Leer las fechas.
			fechaIni = (XDate)resultados.getObject(1);
			fechaFin = (XDate)resultados.getObject(2);
		}
	}
	/**
	 * @see #startPosting
	 */
	private void prepareAmortQuery() {
		// The query is rebuilt on each start because its WHERE clause depends on tipo and codigo.
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT EXCLUSIVE TIPO,CODIGO,FECHAFIN,FECHABAJ,ACUMULADA");
		queryBuilder.append(" FROM AMORTIZ ");
		// Procesar todas las fichas o sólo una.
		if (this.tipo == null)	queryBuilder.append("ORDER BY TIPO,CODIGO");
		else	queryBuilder.append("WHERE TIPO=" + this.tipo + " AND CODIGO=" + this.codigo);
		amortizationStatement = prepare(queryBuilder.toString());
	}
	/**
	 * @see #startPosting
	 */
	private void prepareStatements() throws SQLException {
		// Every statement is prepared again on each start, and close releases them.
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("UPDATE AMORTIZ SET FECHAFIN=NULL,");
		queryBuilder.append("ACUMULADA=ACUMULADA-? WHERE TIPO=? AND CODIGO=?");
		updateAmortStatement = prepare(queryBuilder.toString());
		
		queryBuilder.setLength(0);
		queryBuilder.append("SELECT FECHAINI FROM AMORDAT ORDER BY ");
		queryBuilder.append("TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
		lastDateStatement = prepare(queryBuilder.toString());
		// Only the first row is read, so the fetch size is 1.
		lastDateStatement.setFetchSize(1);
		
		queryBuilder.setLength(0);
		queryBuilder.append("SELECT COSTEINI-RESIDUAL+ACUMIMP FROM AMORDAT ");
		queryBuilder.append("WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
		amortLineBalanceStatement = prepare(queryBuilder.toString());
		
		queryBuilder.setLength(0);
		queryBuilder.append("SELECT FECHAINI,FECHA,IMPORTE,ASIENTO FROM AMORLIN ");
		queryBuilder.append("ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
		amortLineStatement = prepare(queryBuilder.toString());
		amortLineStatement.setFetchSize(1);
		
		queryBuilder.setLength(0);
		queryBuilder.append("DELETE FROM AMORLIN WHERE ");
		queryBuilder.append("TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?");
		deleteAmortLineStatement = prepare(queryBuilder.toString());
	}
	
	@Override
	public void close() {
		closeQuietly(amortizationStatement);
		amortizationStatement = null;
		closeQuietly(updateAmortStatement);
		updateAmortStatement = null;
		closeQuietly(lastDateStatement);
		lastDateStatement = null;
		closeQuietly(amortLineBalanceStatement);
		amortLineBalanceStatement = null;
		closeQuietly(amortLineStatement);
		amortLineStatement = null;
		closeQuietly(deleteAmortLineStatement);
		deleteAmortLineStatement = null;
		closeQuietly(journalWriter);
	}
	
	static {
		rowType = new SQLRowType();
		rowType.add("FICHA", Types.CHAR);
	}
}
