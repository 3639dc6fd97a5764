package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Lista de facturas de venta.
 * Se pueden indicar el rango de fechas de las facturas a incluir,
 * el cliente y su forma de pago.
 * Además, se pueden seleccionar los clientes mediante formas
 * de clasificación de la base de datos (tabla clitipos).
 * Se puede indicar adicionalmente una lista de series a incluir o excluir
 * y si se incluyen los albaranes de cada factura.
 * Se puede indicar la ordenación, p. ej. por cliente o por fecha.
 *
 * La lista está formada por facturas, cada una seguida de sus albaranes
 * si se piden.
 * Esta tabla tiene las siguientes columnas:
 * FACTURA (TEXT),
 * FACFECHA (DATE),
 * CLIENTE (INTEGER),
 * NOMBRE (TEXT),
 * FORMAPAGO (TEXT),
 * BASE (DECIMAL),
 * IMPUESTOS (DECIMAL),
 * TOTAL (DECIMAL),
 * IVANUL (BOOL),
 * ALBARAN (TEXT),
 * FECHA (DATE),
 * REFERENCIA (TEXT),
 * PORTES (DECIMAL),
 * EMBALAJES (DECIMAL),
 * TOTALBARAN (DECIMAL),
 * IVAREPR (TEXT),
 * RECTIFM (TEXT)
 * Opcionalmente se pueden mostrar también IVAREPR y RECTIFM.
 */
public class InvoiceListQuery extends Procedure {
	/* Argumentos y miembros usados en ambas consultas. */
	private XDate fromDate, toDate;
	private Integer clientId;
	private Integer paymentMethodId;
	private boolean includeDeliveryNotes;
	private boolean includeVatRepr;
	private String orderBy;

	/* Clasificaciones. */
	private Boolean typeCheckFlag;
	private XArray typeCheckValues;
	private boolean anySerie;
	private XArray series;

	private SQLQuery invoices, deliveryNotes;

	private PreparedStatement vatReprStatement;

	/* Tipo de cambio de la factura actual. */
	private BigDecimal exchangeRate;

	private final SQLRow row = createRow(columnTypes);

	@Override public void execute(XArray args) throws SQLException {
		Iterator<Object> itr = args.iterator();
		this.fromDate = XDate.get(itr.next());
		this.toDate = XDate.get(itr.next());
		this.clientId = (Integer)itr.next();
		this.paymentMethodId = (Integer)itr.next();
		this.includeDeliveryNotes = (Boolean)itr.next();
		this.includeVatRepr = (Boolean)itr.next();
		this.orderBy = (String)itr.next();
		this.typeCheckFlag = (Boolean)itr.next();
		this.typeCheckValues = (XArray)itr.next();
		this.anySerie = (Boolean)itr.next();
		this.series = (XArray)itr.next();
		if(itr.hasNext()) {
			throw new SQLException();
		}
		close();
		buildInvoiceQuery();
		buildDeliveryNoteQuery();
	}

	private void buildInvoiceQuery() {
		/* Se construye la consulta de facturas (I) paso a paso. */
		ArrayList<String> invArgs = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ANYO,SERIE,NUMERO,FECHA,CLIENTE,X.NOMBREF,");
		sql.append("I.FORMAPAGO,F.NOMBRE,I.CAMBIO,I.BASEEX,I.GASTOSF,");
		sql.append("I.RECTIFM,N.ANYO");
		for(int n = 1; n <= 5; ++n) {
			sql.append(",I.IVABIM" + n + ",I.IVAPOR" + n + ",I.IVAIMP" + n);
			sql.append(",I.RECBIM" + n + ",I.RECPOR" + n + ",I.RECIMP" + n);
		}
		sql.append(" FROM VENFACTURAS,IVAREP I,IVANUL N,");
		sql.append("CLIENTES C,CONTACTOS X,FORMASPAGO F");
		if(this.clientId != null) {
			invArgs.add("CLIENTE=" + this.clientId);
		}
		if(this.paymentMethodId != null) {
			invArgs.add("I.FORMAPAGO=" + this.paymentMethodId);
		}
		if(this.fromDate != null) {
			invArgs.add("FECHA>='" + this.fromDate + "'");
		}
		if(this.toDate != null) {
			invArgs.add("FECHA<='" + this.toDate + "'");
		}
		if(this.typeCheckValues != null) {
			sql.append(",TIPOS_COMPROBAR ");
			sql.append("('CLITIPOS','CLIENTE',CLIENTE,?,?)");
			invArgs.add("TIPOS_COMPROBAR");
		}
		if(this.series != null) {
			StringBuilder q = new StringBuilder();
			String cond = this.anySerie ? "=" : "<>";
			String op = this.anySerie ? " OR " : " AND ";
			for(int n = 0; n < this.series.size(); ++n) {
				if(n > 0) {
					q.append(op);
				}
				/* Se duplican las comillas para que la serie quede como literal. */
				q.append("SERIE" + cond + "'" +
					String.valueOf(this.series.get(n)).replace("'", "''") + "'");
			}
			invArgs.add("(" + q + ")");
		}
		sql.append(" WHERE ANYO=I.ANYO");
		sql.append(" AND SERIE=I.SERIE AND NUMERO=I.NUMERO");
		sql.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
		sql.append(" AND NUMERO*=N.NUMERO");
		sql.append(" AND CLIENTE=C.CODIGO");
		sql.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		sql.append(" AND I.FORMAPAGO=F.CODIGO");
		for(String s: invArgs) {
			sql.append(" AND " + s);
		}
		sql.append(" ORDER BY " + this.orderBy);
		if(this.orderBy.startsWith("CLIENTE")) {
			if(this.clientId != null) {
				sql.append(" INDEX CLIENTE=" + this.clientId);
			}
		} else if(this.orderBy.startsWith("FECHA")) {
			if(this.fromDate!=null || this.toDate!=null) {
				sql.append(" INDEX ");
			}
			if(this.fromDate != null) {
				sql.append("FECHA>'" + this.fromDate + "'");
				if(this.toDate != null) {
					sql.append(",");
				}
			}
			if(this.toDate != null) {
				sql.append("FECHA<'" + this.toDate + "'");
			}
		}
		invoices = createQuery(sql.toString());
		if(this.typeCheckValues != null) {
			invoices.set(1, this.typeCheckFlag);
			invoices.set(2, this.typeCheckValues);
		}
		invoices.run();
	}

	private void buildDeliveryNoteQuery() {
		/*
		 * Si no se piden albaranes,
		 * no se construyen ni se ejecutan consultas de albaranes.
		 */
		if(!this.includeDeliveryNotes) {
			return;
		}
		/*
		 * Consulta de albaranes que
		 * devuelve todos los albaranes facturados en una factura.
		 */
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ANYO,SERIE,NUMERO,FECHA,");
		sql.append("REFERENCIA,PORTES,EMBALAJES,TOTALBARAN ");
		/* Consulta de albaranes, se vuelve a ejecutar
		 * para cada factura. */
		sql.append("FROM VENALBARANES ");
		sql.append("ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO ");
		sql.append("INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
		deliveryNotes = createQuery(sql.toString());
		/* Los argumentos se asignan para cada factura en nextRow. */
	}

	/**
	 * Devuelve la componente de fila siguiente, o <i>null</i> al final.
	 * @return La componente de la fila, o <i>null</i> si no hay más.
	 * @throws SQLException Si hay algún error al recuperar el dato.
	 */
	@Override public SQLRow nextRow() throws SQLException {
		row.setNulls();
		/*
		 * Primero se devuelven los albaranes pendientes
		 * de la factura anterior.
		 */
		if(deliveryNotes != null && deliveryNotes.hasNext()) {
			Object year=deliveryNotes.get("ANYO"), srs=deliveryNotes.get("SERIE"),
				num=deliveryNotes.get("NUMERO");
			row.set("ALBARAN", year + "-" + srs + "." + num);
			row.set("FECHA", deliveryNotes);
			row.set("REFERENCIA", deliveryNotes);
			row.set("PORTES", convertedAmount(deliveryNotes, "PORTES"));
			row.set("EMBALAJES", convertedAmount(deliveryNotes, "EMBALAJES"));
			row.set("TOTALBARAN", convertedAmount(deliveryNotes,"TOTALBARAN"));
			deliveryNotes.next();
			return row;
		/* Se procesa la siguiente factura si todavía queda alguna. */
		} else if(invoices != null && invoices.hasNext()) {
			String p = "I.";
			Integer ac=invoices.getInteger("ANYO");
			String sr=invoices.getString("SERIE");
			Integer nu=invoices.getInteger("NUMERO");
			exchangeRate = invoices.getBigDecimal(p + "CAMBIO");
			BigDecimal base = convertedAmount(invoices, p+"BASEEX").add(
				convertedAmount(invoices, p+"GASTOSF")),
				iva = Amounts.ZERO, rec = Amounts.ZERO;
			for(int n = 1; n <= 5; ++n) {
				base = base.add(convertedAmount(invoices, p+"IVABIM"+n));
				iva = iva.add(vatAmount(invoices, p+"IVABIM"+n, p+"IVAPOR"+n,
					p+"IVAIMP"+n));
				rec = rec.add(vatAmount(invoices, p+"RECBIM"+n, p+"RECPOR"+n,
					p+"RECIMP"+n));
			}
			row.set("FACTURA", ac + "-" + sr + "." + nu);
			row.set("FACFECHA", invoices, "FECHA");
			row.set("CLIENTE", invoices);
			row.set("NOMBRE", invoices, "X.NOMBREF");
			row.set("FORMAPAGO", invoices.get("I.FORMAPAGO") + ": " +
				invoices.get("F.NOMBRE"));
			if(isVatNullified()) {
				row.set("IVANUL", Boolean.valueOf(true));
			} else {
				row.set("BASE", base);
				row.set("IMPUESTOS", iva.add(rec));
				row.set("TOTAL", base.add(iva).add(rec));
				row.set("IVANUL", Boolean.valueOf(false));
			}
			if(includeVatRepr) {
				row.set("IVAREPR", vatReprLabel(ac, sr, nu));
				row.set("RECTIFM", invoices, "I.RECTIFM");
			}
			/* Si se piden albaranes,
			 * se lanza la consulta de albaranes de esta factura. */
			if(deliveryNotes != null) {
				int n = 1;
				deliveryNotes.set(n++, ac);
				deliveryNotes.set(n++, sr);
				deliveryNotes.set(n++, nu);
				deliveryNotes.run();
			}
			invoices.next();
			return row;
		}
		/* No hay más. */
		return null;
	}

	/**
	 * Convierte un importe con el tipo de cambio de la factura.
	 * @param q La consulta.
	 * @param col El código de la columna.
	 * @return El valor convertido, redondeado a dos decimales.
	 */
	private BigDecimal convertedAmount(SQLQuery q, String col) {
		return q.getBigDecimal(col).multiply(exchangeRate).
			setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Obtiene el importe de un impuesto.
	 * @param q La consulta.
	 * @param baseCol Columna con la base imponible.
	 * @param perCol Columna con el porcentaje.
	 * @param vatCol Columna con el importe del impuesto.
	 * @return El importe del impuesto.
	 */
	private BigDecimal vatAmount(
		SQLQuery q,
		String baseCol,
		String perCol,
		String vatCol
	) {
		return exchangeRate.compareTo(Amounts.ONE) == 0 ?
			q.getBigDecimal(vatCol) :
			convertedAmount(q, baseCol).multiply(q.getBigDecimal(perCol)).
				divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	/**
	 * Indica si el I.V.A. de la factura actual está anulado (IVANUL).
	 * @return <i>true</i> si el I.V.A. se anuló, <i>false</i> en otro caso.
	 */
	private boolean isVatNullified() {
		return invoices.get("N.ANYO") != null;
	}

	private String vatReprLabel(Integer ac, String sr, Integer nu)
			throws SQLException {
		if(vatReprStatement == null) {
			vatReprStatement = prepare("SELECT RANYO,RSERIE,RNUMERO" +
				" FROM IVAREPR ORDER BY ANYO,SERIE,NUMERO" +
				" INDEX ANYO=?,SERIE=?,NUMERO=?");
		}
		int i = 1;
		vatReprStatement.setObject(i++, ac);
		vatReprStatement.setObject(i++, sr);
		vatReprStatement.setObject(i++, nu);
		ResultSet rs = vatReprStatement.executeQuery();
		StringBuilder label = new StringBuilder();
		while(rs.next()) {
			label.append(", ").append(rs.getObject(1)).append('-').
				append(rs.getObject(2)).append('.').append(rs.getObject(3));
		}
		return label.length() == 0 ? null : label.substring(2);
	}

	@Override public void close() {
		closeQuietly(invoices);
		invoices = null;
		closeQuietly(deliveryNotes);
		deliveryNotes = null;
		closeQuietly(vatReprStatement);
		vatReprStatement = null;
	}

	private static final SQLRowType columnTypes = new SQLRowType();
	static {
		columnTypes.add("FACTURA", Types.CHAR);
		columnTypes.add("FACFECHA", Types.DATE);
		columnTypes.add("CLIENTE", Types.INTEGER);
		columnTypes.add("NOMBRE", Types.CHAR);
		columnTypes.add("FORMAPAGO", Types.CHAR);
		columnTypes.add("BASE", Types.DECIMAL);
		columnTypes.add("IMPUESTOS", Types.DECIMAL);
		columnTypes.add("TOTAL", Types.DECIMAL);
		columnTypes.add("IVANUL", Types.BIT);
		columnTypes.add("ALBARAN", Types.CHAR);
		columnTypes.add("FECHA", Types.DATE);
		columnTypes.add("REFERENCIA", Types.CHAR);
		columnTypes.add("PORTES", Types.DECIMAL);
		columnTypes.add("EMBALAJES", Types.DECIMAL);
		columnTypes.add("TOTALBARAN", Types.DECIMAL);
		columnTypes.add("IVAREPR", Types.CHAR);
		columnTypes.add("RECTIFM", Types.CHAR);
	}
}
