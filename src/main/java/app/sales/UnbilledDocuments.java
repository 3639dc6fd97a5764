package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Documentos pendientes de facturar:
 * Albaranes y trabajos realizados hasta una determinada fecha (incluida).
 * Se pueden opcionalmente filtrar por cliente.
 * También se pueden indicar o no documentos con "Marca de no facturar".
 * Se puede exigir que los documentos estén firmados.
 *
 * Los documentos se devuelven ordenados por
 * cliente y, para cada cliente, por año y número de documento.
 * Se considera que el código del cliente está en la columna "CLIENTE"
 * en la consulta de albaranes y en la consulta de trabajos.
 *
 * Esta tabla tiene las siguientes columnas:
 * CLIENTE (INTEGER),
 * NOMBRE (TEXT),
 * TIPO (TEXT),
 * DOCUMENTO (TEXT),
 * FECHA (DATE),
 * REFERENCIA (TEXT),
 * IMPORTE (DECIMAL),
 * NOFACTURAR (BOOL)
 */
public class UnbilledDocuments extends Procedure {
	private SQLQuery deliveryNotes, jobs;

	private final SQLRow row = createRow(columnTypes);

	/**
	 * Prepara la tabla virtual.
	 * @param args Argumentos de la tabla:
	 * * Fecha tope.
	 * * Código del cliente, o null para todos.
	 * * Incluir albaranes con marca de no facturar.
	 * * Incluir trabajos con marca de no facturar.
	 * * Flag que indica si es obligatoria la firma de los albaranes/trabajos.
	 */
	@Override public void execute(XArray args) {
		Iterator<Object> itr = args.iterator();
		XDate deadline = XDate.get(itr.next());
		Integer clientCode = (Integer)itr.next();
		boolean deliveryNotesNoBilling = (Boolean)itr.next();
		boolean workNoBilling = (Boolean)itr.next();
		boolean needSignature = (Boolean)itr.next();
		assert !itr.hasNext();

		close();
		buildDeliveryNoteQuery(
			deadline,
			clientCode,
			deliveryNotesNoBilling,
			needSignature);
		buildJobQuery(
			deadline,
			clientCode,
			workNoBilling,
			needSignature);
	}

	private void buildDeliveryNoteQuery(
		XDate deadline,
		Integer clientCode,
		boolean deliveryNotesNoBilling,
		boolean needSignature
	) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CLIENTE,C.NOMBREF,ANYO,SERIE,NUMERO,");
		sql.append("FECHA,REFERENCIA,CAMBIO,TOTALBARAN,NOFACTURAR ");
		sql.append("FROM VENALBARANES,CONTACTOS C ");
		sql.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
		if(!deliveryNotesNoBilling) {
			sql.append("AND NOFACTURAR=FALSE ");
		}
		if(deadline != null) {
			sql.append("AND FECHA<='" + deadline + "' ");
		}
		if(needSignature) {
			sql.append("AND FIRMA<>NULL ");
		}
		sql.append("ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO ");
		sql.append("INDEX FACANYO=NULL");
		if(clientCode != null) {
			sql.append(",CLIENTE=" + clientCode);
		}
		deliveryNotes = createQuery(sql.toString());
		deliveryNotes.run();
	}

	private void buildJobQuery(
		XDate deadline,
		Integer clientCode,
		boolean workNoBilling,
		boolean needSignature
	) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CLIENTE,C.NOMBREF,ANYO,DEPARTAMENTO,NUMERO,");
		sql.append("FECHAFIN,REFERENCIA,A.SITUACION,A.NOFACTFIN,CAMBIO,");
		sql.append("IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB ");
		sql.append("FROM TRABAJOS,CONTACTOS C,AVISOS A ");
		sql.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
		sql.append("AND AVIANYO=A.ANYO AND AVINUMERO=A.NUMERO ");
		if(!workNoBilling) {
			sql.append("AND (A.SITUACION=NULL OR ");
			sql.append("(A.SITUACION='3' OR A.NOFACTFIN=FALSE)) ");
		}
		if(deadline != null) {
			sql.append("AND FECHAFIN<='" + deadline + "' ");
		}
		if(needSignature) {
			sql.append("AND FIRMA<>NULL ");
		}
		sql.append("ORDER BY ");
		sql.append("FACANYO,SITUACION,CLIENTE,ANYO,DEPARTAMENTO,NUMERO ");
		sql.append("INDEX FACANYO=NULL,SITUACION='2'");
		if(clientCode != null) {
			sql.append(",CLIENTE=" + clientCode);
		}
		jobs = createQuery(sql.toString());
		jobs.run();
	}

	private BigDecimal multiplyRounded(BigDecimal a, BigDecimal b) {
		return a.multiply(b).setScale(2, RoundingMode.HALF_UP);
	}

	private BigDecimal deliveryNoteAmount() {
		return multiplyRounded(
			deliveryNotes.getBigDecimal("TOTALBARAN"),
			deliveryNotes.getBigDecimal("CAMBIO"));
	}

	/* Importe facturado, o prefacturado, o en su defecto el total del trabajo. */
	private BigDecimal jobAmount() {
		BigDecimal change = jobs.getBigDecimal("CAMBIO"),
			a = jobs.getBigDecimal("IMPORTEFAC");
		return a!=null? multiplyRounded(a, change) :
			(a = jobs.getBigDecimal("PREFACMAT"))!=null? multiplyRounded(
				a.add(jobs.getBigDecimal("PREFACMOB")), change) :
			multiplyRounded(
				jobs.getBigDecimal("TOTALMAT").add(jobs.getBigDecimal("TOTALMOB")),
				change);
	}

	@Override public SQLRow nextRow() {
		row.setNulls();
		if(deliveryNotes.hasNext() && (
			!jobs.hasNext() ||
			deliveryNotes.getInt("CLIENTE") <= jobs.getInt("CLIENTE")))
		{
			row.set("DOCUMENTO", deliveryNotes.get("ANYO") + "-" +
				deliveryNotes.get("SERIE") + "." +
				deliveryNotes.get("NUMERO"));
			row.set("CLIENTE", deliveryNotes);
			row.set("NOMBRE", deliveryNotes, "C.NOMBREF");
			row.set("TIPO", "Albarán");
			row.set("FECHA", deliveryNotes);
			row.set("REFERENCIA", deliveryNotes);
			row.set("IMPORTE", deliveryNoteAmount());
			row.set("NOFACTURAR", deliveryNotes);
			deliveryNotes.next();
			return row;
		} else if(jobs.hasNext()) {
			row.set("DOCUMENTO", jobs.get("ANYO") + "-" +
				jobs.get("DEPARTAMENTO") + "." + jobs.get("NUMERO"));
			String state = jobs.getString("A.SITUACION");
			row.set("NOFACTURAR", state!=null && !"3".equals(state) &&
				jobs.getBoolean("A.NOFACTFIN"));
			row.set("CLIENTE", jobs);
			row.set("NOMBRE", jobs, "C.NOMBREF");
			row.set("TIPO", "Trabajo");
			row.set("FECHA", jobs, "FECHAFIN");
			row.set("REFERENCIA", jobs);
			row.set("IMPORTE", jobAmount());
			jobs.next();
			return row;
		}
		return null;
	}

	@Override public void close() {
		closeQuietly(deliveryNotes);
		deliveryNotes = null;
		closeQuietly(jobs);
		jobs = null;
	}

	private static final SQLRowType columnTypes = new SQLRowType();
	static {
		columnTypes.add("CLIENTE", Types.INTEGER);
		columnTypes.add("NOMBRE", Types.CHAR);
		columnTypes.add(/* 'Albarán', 'Trabajo' */"TIPO", Types.CHAR);
		columnTypes.add("DOCUMENTO", Types.CHAR);
		columnTypes.add("FECHA", Types.DATE);
		columnTypes.add("REFERENCIA", Types.CHAR);
		columnTypes.add("IMPORTE", Types.DECIMAL);
		columnTypes.add("NOFACTURAR", Types.BIT);
	}
}
