/*
 * Computes what a card payment for one web order must carry: the gateway values from WebParams, a
 * reference built from the order key, and the amount in cents. The total adds each line's net with
 * its IVA, then the order's carriage with the carriage IVA. The single result row is handed out
 * once by nextRow.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * WEB_TARJETA_INI (año, serie, número): los datos con los que la web lleva al cliente a la pasarela de pago
 * con tarjeta (el TPV de PARWEB) para cobrar el pedido: la dirección, el comercio y el terminal, la
 * referencia del pedido y su importe en céntimos (las líneas con su descuento e IVA, más los portes).
 */
public class WebCardStart extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("TPVURL", Types.CHAR);
		rowType.add("TPVFUC", Types.CHAR);
		rowType.add("TPVNUM", Types.CHAR);
		rowType.add("PEDIDO", Types.CHAR);
		rowType.add("IMPORTE", Types.BIGINT);
	}
	private WebParams params;
	private SQLRow row;

	public WebCardStart() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		Integer anyo = (Integer) command.get(0);
		String serie = (String) command.get(1);
		Integer numero = (Integer) command.get(2);
		row = null;
		enterUser("WEBUSER");
		try {
			// WebParams is created and attached on the first call only, and reused by later calls.
			if (params == null)
				(params = new WebParams()).attach(this);
			BigDecimal total = Amounts.ZERO;
			try (PreparedStatement ps = prepare("SELECT UNIDADES,PRECIO,DESCUENTO,TIPOIVA FROM VENPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
				ps.setObject(1, anyo);
				ps.setObject(2, serie);
				ps.setObject(3, numero);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// Net is units times price times (100 minus discount), over 100: 3 units at
					// 10.00 with a discount of 20 give 3×10×80 = 2400, moved two places left to
					// 24.00. A null discount counts as zero.
					BigDecimal neto = rs.getBigDecimal(1).multiply(rs.getBigDecimal(2))
							.multiply(Amounts.HUNDRED.subtract(nonNull(rs.getBigDecimal(3)))).movePointLeft(2);
					total = total.add(withIva(neto, rs.getInt(4)));
				}
			}
			try (PreparedStatement ps = prepare("SELECT PORTES FROM VENPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
				ps.setObject(1, anyo);
				ps.setObject(2, serie);
				ps.setObject(3, numero);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					throw new SQLException("No se ha encontrado el pedido.");
				// With no carriage IVA type set, type 0 is looked up; a null carriage counts as
				// zero.
				Integer ivaPortes = params.getIvaPortes();
				total = total.add(withIva(nonNull(rs.getBigDecimal(1)), ivaPortes == null ? 0 : ivaPortes.intValue()));
			}
			row = newRow();
			row.set("TPVURL", params.getTpvUrl());
			row.set("TPVFUC", params.getTpvFuc());
			row.set("TPVNUM", params.getTpvNum());
			// Year, trimmed series and number are joined with no separator.
			row.set("PEDIDO", anyo + serie.trim() + numero);
			// Rounded half up to cents and moved two places right, so 29.045 becomes 29.05 and
			// then 2905.
			row.set("IMPORTE", Long.valueOf(total.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact()));
		} finally {
			exitUser("WEBUSER");
		}
	}

	private BigDecimal withIva(BigDecimal importe, int tipoIva) throws SQLException {
		// Adds importe times the percentage over 100: 24.00 at 21 gives 24.00 + 5.04 = 29.04.
		return importe.add(importe.multiply(params.getIvaPorcent(tipoIva)).movePointLeft(2));
	}

	private static BigDecimal nonNull(BigDecimal value) {
		return value == null ? Amounts.ZERO : value;
	}

	@Override
	public SQLRow nextRow() {
		SQLRow ret = row;
		row = null;
		return ret;
	}
}
