/*
 * Edits the offer lines in COMOFERLIN, keyed by ANYO, NUMERO and LINEA, and keeps the TOTAL of the
 * owning COMOFERTAS row in step through SQL increments. Each insert, update and delete first reads
 * the offer header through loadOffer, which also copies its TOTAL into the parent row. It then
 * calls the inherited operation and posts the signed line amount with updateOfferTotal, which adds
 * the same diff to the parent row. Inserts and updates also require DESCUENTO to match the
 * combination of DTO1 to DTO3, and they record the option value as the supplier reference in
 * TARIFASPRO. A COPIAR command copies all lines of one offer into another, repricing them for the
 * target offer's supplier.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class OfertaLine extends AbstractLineEditor {
	/**
	 * Each statement is prepared on first use and reused. close closes it and sets the field to
	 * null.
	 */
	private PreparedStatement tarifaInsert, tarifaUpdate, supplierQuery, offerTotalUpdate,
			offerLinesQuery;
	private ArticleLookup copyHelper;

	@Override
	protected void defineRowType(SQLRowType rowType) {
		super.defineRowType(rowType);
		rowType.add("TOTAL", Types.DECIMAL);
	}

	@Override
	public void execute(XArray params) throws SQLException {
		// COPIAR carries one extra parameter: an XArray holding the target year, target number,
		// source year and source number.
		if ("COPIAR".equals(params.get(0))) {
			assert params.size() == 2;
			int i = 1;
			XArray copyParams = (XArray) params.get(i++);
			copyLines(copyParams);
		} else {
			super.execute(params);
		}
	}

	@Override
	public void defineTable() throws SQLException {
		String a_str = "ANYO,NUMERO,LINEA";
		setTable("COMOFERLIN", a_str, a_str);
	}

	@Override
	public void insert() throws SQLException {
		SQLRow r = getRow();
		Integer anyo = r.getInteger("ANYO");
		Integer numero = r.getInteger("NUMERO");
		Integer proveedor = findSupplier(anyo, numero);
		String articulo = r.getString("ARTICULO");
		BigDecimal unidades = r.getBigDecimal("UNIDADES");
		BigDecimal precio = r.getBigDecimal("PRECIO");
		BigDecimal descuento = r.getBigDecimal("DESCUENTO");
		// A line with an article must have nonzero units; a line without an article may have zero.
		assert unidades.signum() != 0 || articulo == null;
		// The discount check runs before super.insert, so a mismatch aborts before the line is
		// written and before the tarifa and the total are touched.
		checkDiscounts();
		super.insert();
		updateTarifa(proveedor);
		updateOfferTotal(anyo, numero,
				AmountMath.applyDiscount(unidades, precio, descuento));
	}

	@Override
	public void update() throws SQLException {
		SQLRow r = getRow();
		Integer anyo = r.getInteger("ANYO");
		Integer numero = r.getInteger("NUMERO");
		Integer proveedor = findSupplier(anyo, numero);
		String articulo = r.getString("ARTICULO");
		BigDecimal unidades = r.getBigDecimal("UNIDADES");
		BigDecimal precio = r.getBigDecimal("PRECIO");
		BigDecimal descuento = r.getBigDecimal("DESCUENTO");
		// On update, an article line needs positive units, and no line may have negative units.
		assert unidades.signum() > 0 || articulo == null;
		assert unidades.signum() >= 0;
		SQLRow old = getBufferRow();
		BigDecimal old_unidades = old.getBigDecimal("UNIDADES");
		BigDecimal old_precio = old.getBigDecimal("PRECIO");
		BigDecimal old_descuento = old.getBigDecimal("DESCUENTO");
		// The old amount is taken off the total before the write and the new one is added after
		// it, so the net change is new minus old. For example, old 10.00 and new 12.50 move TOTAL
		// by +2.50.
		updateOfferTotal(anyo, numero,
				AmountMath.applyDiscount(old_unidades, old_precio, old_descuento).negate());
		checkDiscounts();
		super.update();
		updateTarifa(proveedor);
		updateOfferTotal(anyo, numero,
				AmountMath.applyDiscount(unidades, precio, descuento));
	}

	@Override
	public void delete() throws SQLException {
		SQLRow r = getBufferRow();
		Integer anyo = r.getInteger("ANYO");
		Integer numero = r.getInteger("NUMERO");
		BigDecimal unidades = r.getBigDecimal("UNIDADES");
		BigDecimal precio = r.getBigDecimal("PRECIO");
		BigDecimal descuento = r.getBigDecimal("DESCUENTO");
		// loadOffer is called here only for its effect of reading the header and setting the
		// parent TOTAL before the negative amount is posted.
		loadOffer(anyo, numero);
		super.delete();
		updateOfferTotal(anyo, numero,
				AmountMath.applyDiscount(unidades, precio, descuento).negate());
	}

	private void updateOfferTotal(Integer anyo, Integer numero, BigDecimal diff)
			throws SQLException {
		String str =
				"UPDATE COMOFERTAS SET TOTAL=TOTAL+? WHERE ANYO=? AND NUMERO=?";
		if (offerTotalUpdate == null)
			offerTotalUpdate = prepare(str);
		int param = 1;
		offerTotalUpdate.setObject(param++, diff);
		offerTotalUpdate.setObject(param++, anyo);
		offerTotalUpdate.setObject(param++, numero);
		int n = offerTotalUpdate.executeUpdate();
		// If no COMOFERTAS row matches, an SQLException is raised.
		if (n == 0) {
			throw new SQLException("No se ha podido actualizar la oferta.");
		}
		getParentRow().add("TOTAL", diff);
	}

	private void checkDiscounts() throws SQLException {
		SQLRow rz = getRow();
		BigDecimal dt0 = rz.getBigDecimal("DESCUENTO");
		BigDecimal dt1 = rz.getBigDecimal("DTO1");
		BigDecimal dt2 = rz.getBigDecimal("DTO2");
		BigDecimal dt3 = rz.getBigDecimal("DTO3");
		// DTO1, DTO2 and DTO3 are combined by AmountMath.combineDiscounts and must compare equal
		// to DESCUENTO. compareTo ignores scale, so 10 and 10.00 match; any other difference
		// throws an SQLException with no message.
		BigDecimal dt4 = AmountMath.combineDiscounts(new BigDecimal[] { dt1, dt2, dt3 });
		if (dt0.compareTo(dt4) != 0)
			throw new SQLException();
	}

	private void updateTarifa(Integer proveedor) throws SQLException {
		SQLRow r = getRow();
		String articulo = r.getString("ARTICULO");
		// The editor's option is used as the supplier's reference for the article. Nothing is
		// written when either the article or the reference is null.
		String referencia = (String) getOption();
		if (articulo != null && referencia != null) {
			String str = "UPDATE TARIFASPRO SET REFERENCIA=? WHERE ARTICULO=? AND PROVEEDOR=?";
			if (tarifaUpdate == null)
				tarifaUpdate = prepare(str);
			int param = 1;
			tarifaUpdate.setObject(param++, referencia);
			tarifaUpdate.setObject(param++, articulo);
			tarifaUpdate.setObject(param++, proveedor);
			// An UPDATE is tried first. If no TARIFASPRO row exists for the article and supplier,
			// a new row is inserted with the reference, zero price and discounts, and NETO set to
			// true.
			int n = tarifaUpdate.executeUpdate();
			if (n == 0) {
				String str2 =
						"INSERT INTO TARIFASPRO (REFERENCIA,ARTICULO,PROVEEDOR,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,NETO) VALUES (?,?,?,0,0,0,0,0,TRUE)";
				if (tarifaInsert == null)
					tarifaInsert = prepare(str2);
				int param2 = 1;
				tarifaInsert.setObject(param2++, referencia);
				tarifaInsert.setObject(param2++, articulo);
				tarifaInsert.setObject(param2++, proveedor);
				tarifaInsert.executeUpdate();
			}
		}
	}

	private Integer findSupplier(Integer anyo, Integer numero) throws SQLException {
		ResultSet rst = loadOffer(anyo, numero);
		return (Integer) rst.getObject("PROVEEDOR");
	}

	private ResultSet loadOffer(Integer anyo, Integer numero) throws SQLException
	 {
		String str =
				"SELECT EXCLUSIVE PROVEEDOR,CAMBIO,TOTAL FROM COMOFERTAS WHERE ANYO=? AND NUMERO=?";
		if (supplierQuery == null)
			supplierQuery = prepare(str);
		supplierQuery.setObject(1, anyo);
		supplierQuery.setObject(2, numero);
		ResultSet rst = supplierQuery.executeQuery();
		// The cursor stays on the header row. Callers read PROVEEDOR and CAMBIO from this same
		// result set, so they must read them before the statement runs again.
		rst.next();
		SQLRow i = getParentRow();
		i.set("TOTAL", rst);
		return rst;
	}

	/**
	 * Copia las lineas de otra oferta en la oferta indicada, con los precios de
	 * su proveedor.
	 */
	private void copyLines(XArray params) throws SQLException {
		int i = 0;
		Integer target_anyo = (Integer) params.get(i++);
		Integer target_numero = (Integer) params.get(i++);
		Integer source_anyo = (Integer) params.get(i++);
		Integer source_numero = (Integer) params.get(i++);
		// Copying an offer onto itself is refused; target and source are compared on both year and
		// number.
		if (target_anyo.equals(source_anyo) && target_numero.equals(source_numero)) {
			throw new SQLException("No se puede copiar l\u00edneas sobre s\u00ed mismo.");
		}
		assert i == params.size();
		// defineTable is called here because this command path bypasses the inherited execute.
		defineTable();
		ResultSet offer = loadOffer(target_anyo, target_numero);
		BigDecimal cambio = offer.getBigDecimal("CAMBIO");
		Integer proveedor = (Integer) offer.getObject("PROVEEDOR");
		// load lines
		if (offerLinesQuery == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM COMOFERLIN ");
			sb.append("ORDER BY ANYO,NUMERO,LINEA INDEX ANYO=?,NUMERO=?");
			offerLinesQuery = prepare(sb.toString());
		}
		offerLinesQuery.setObject(1, source_anyo);
		offerLinesQuery.setObject(2, source_numero);
		// The two INDEX parameters receive the source year and number; the lines come back in
		// LINEA order.
		ResultSet lines = offerLinesQuery.executeQuery();
		// save
		SQLRow r = getRow();
		while (lines.next()) {
			// Each source line is copied into the editor row and retargeted to the target offer
			// with LINEA cleared. Its prices are replaced for the target supplier, and it then
			// goes through insert, so the discount check, the tarifa update and the total
			// increment apply to every copied line.
			r.set(lines);
			r.set("ANYO", target_anyo);
			r.set("NUMERO", target_numero);
			r.setNull("LINEA");
			copyLine(r, proveedor, cambio);
			insert();
		}
	}

	private void copyLine(SQLRow r, Integer proveedor, BigDecimal cambio) throws SQLException {
		// look up the article prices for the supplier
		if (copyHelper == null) {
			copyHelper = new ArticleLookup();
			copyHelper.attach(this);
		}
		String articulo = r.getString("ARTICULO");
		// The lookup receives the article, "P", the target supplier and the offer's CAMBIO. Its
		// returned row supplies the five price columns copied below.
		SQLRow ar = copyHelper.find(articulo, "P", proveedor, cambio);
		// price
		String[] str_arr = { "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3" };
		for (String str : str_arr)
			r.set(str, ar);
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(tarifaInsert);
		tarifaInsert = null;
		closeQuietly(tarifaUpdate);
		tarifaUpdate = null;
		closeQuietly(supplierQuery);
		supplierQuery = null;
		closeQuietly(offerTotalUpdate);
		offerTotalUpdate = null;
		closeQuietly(offerLinesQuery);
		offerLinesQuery = null;
		closeQuietly(copyHelper);
		copyHelper = null;
	}
}
