/*
 * Edits the offer headers in COMOFERTAS, keyed by ANYO and NUMERO, and turns an offer into a
 * supplier order. An update is rejected when PROVEEDOR changes to a supplier whose MONEDA differs
 * from the previous supplier's. Delete removes the offer's lines from COMOFERLIN and gathers
 * records through a DocumentStore before super.delete; it then passes them to deleteAll. The
 * PEDIDO command creates a COMPEDIDOS header from the offer with OrderLineManager and copies all
 * or selected offer lines into COMPEDLIN with LineEditor. It then marks the offer with the order's
 * year, series and number, and stores the new number in the parent row's PEDNUMERO.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class OfertaPedido extends AbstractLineEditor {
	private PreparedStatement currencyQuery, deleteLines, offerQuery,
			offerStatusUpdate, offerLinesQuery;
	private DocumentStore lineLoader;
	private OrderLineManager orderHeaderHelper;
	private LineEditor orderLineHelper;

	@Override
	public void execute(XArray params) throws SQLException {
		// PEDIDO carries one XArray holding the source year, source number, a list of line
		// numbers, and the order year, series and date.
		if ("PEDIDO".equals((String) params.get(0))) {
			assert params.size() == 2;
			defineTable();
			createOrder((XArray) params.get(1));
		} else {
			super.execute(params);
		}
	}

	@Override
	public void defineTable() throws SQLException {
		setTable("COMOFERTAS", "ANYO,NUMERO", true);
	}

	@Override
	protected void defineRowType(SQLRowType rowType) {
		super.defineRowType(rowType);
		rowType.add("PEDNUMERO", Types.INTEGER);
	}

	@Override
	public void update() throws SQLException {
		super.update();
		// The currency check runs after super.update returns; it compares the edited PROVEEDOR
		// with the buffer row's previous one.
		checkSupplierCurrency();
	}

	private void checkSupplierCurrency() throws SQLException {
		SQLRow r = getRow();
		Integer key1 = r.getInteger("PROVEEDOR");
		SQLRow buffer = getBufferRow();
		Integer key2 = buffer.getInteger("PROVEEDOR");
		// If the supplier is unchanged, both lookups are skipped. Otherwise suppliers 12 and 15,
		// for example, may be swapped only when both PROVEEDORES rows have the same MONEDA.
		if (!key1.equals(key2)) {
			Integer moneda1 = currencyOf(key1);
			Integer moneda2 = currencyOf(key2);
			if (!moneda1.equals(moneda2)) {
				throw new SQLException(
						"No se puede cambiar el proveedor porque el anterior no tiene la misma moneda.");
			}
		}
	}

	private Integer currencyOf(Integer proveedor)
			throws SQLException {
		if (currencyQuery == null) {
			String str = "SELECT MONEDA FROM PROVEEDORES WHERE CODIGO=?";
			currencyQuery = prepare(str);
		}
		currencyQuery.setObject(1, proveedor);
		ResultSet rst = currencyQuery.executeQuery();
		rst.next();
		return (Integer) rst.getObject("MONEDA");
	}

	@Override
	public void delete() throws SQLException {
		SQLRow r = getBufferRow();
		Integer anyo = r.getInteger("ANYO");
		Integer numero = r.getInteger("NUMERO");
		// The order matters here: the lines are deleted, the header key is looked up in the
		// DocumentStore, super.delete runs, and then the found list goes to deleteAll.
		deleteOfferLines(anyo, numero);
		List offer_list = loadOrderLines(anyo, numero);
		super.delete();
		lineLoader.deleteAll(offer_list);
	}

	private void deleteOfferLines(Integer anyo, Integer numero)
			throws SQLException {
		String str = "DELETE FROM COMOFERLIN WHERE ANYO=? AND NUMERO=?";
		if (deleteLines == null)
			deleteLines = prepare(str);
		deleteLines.setObject(1, anyo);
		deleteLines.setObject(2, numero);
		deleteLines.executeUpdate();
	}

	private List loadOrderLines(Integer anyo, Integer numero)
			throws SQLException {
		if (lineLoader == null) {
			lineLoader = new DocumentStore();
			lineLoader.attach(this);
		}
		// The search uses this editor's table name and key string, with the offer's year and
		// number as the key values.
		return lineLoader.find(getTableName(), getKeyString(), new Object[] { anyo, numero });
	}

	/**
	 * Crear un pedido de proveedor a partir de una oferta.
	 */
	private void createOrder(XArray params) throws SQLException {
		// close releases every statement before the command runs, so each one is prepared afresh
		// during it.
		close();
		// parametros
		Iterator it = params.iterator();
		Integer source_anyo = (Integer) it.next();
		Integer source_numero = (Integer) it.next();
		XArray lineas = (XArray) it.next();
		Integer pedido_anyo = (Integer) it.next();
		String pedido_serie = (String) it.next();
		XDate pedido_fecha = (XDate) it.next();
		// The parameters are read in order. When assertions are enabled, the assert checks that
		// none are left over.
		assert !it.hasNext();
		// cargar oferta
		ResultSet offer = loadOffer(source_anyo, source_numero);
		// crear pedido
		Integer pedido_numero = insertOrderHeader(offer, pedido_anyo, pedido_serie,
				pedido_fecha);
		// cargar lineas (todas si no se indica ninguna)
		ResultSet lines;
		// An empty line list copies every line of the source offer in LINEA order. Otherwise each
		// listed LINEA is fetched and copied in the order of the list.
		if (lineas.isEmpty()) {
			lines = loadOfferLines(source_anyo, source_numero, null);
			while (lines.next())
				insertOrderLine(lines, pedido_anyo, pedido_serie, pedido_numero);
		} else {
			Iterator it2 = lineas.iterator();
			while (it2.hasNext()) {
				lines = loadOfferLines(source_anyo, source_numero, it2.next());
				lines.next();
				insertOrderLine(lines, pedido_anyo, pedido_serie, pedido_numero);
			}
		}
		// marcar oferta como pedida
		markOfferOrdered(offer, pedido_anyo, pedido_serie, pedido_numero);
		SQLRow rz = getParentRow();
		// The new order number is stored in PEDNUMERO on the parent row, and the editor is flagged
		// as modified.
		rz.set("PEDNUMERO", pedido_numero);
		setModified(true);
	}

	private ResultSet loadOffer(Integer anyo, Integer numero)
			throws SQLException {
		if (offerQuery == null) {
			String str = "SELECT * FROM COMOFERTAS WHERE ANYO=? AND NUMERO=?";
			offerQuery = prepare(str);
		}
		offerQuery.setObject(1, anyo);
		offerQuery.setObject(2, numero);
		ResultSet rst = offerQuery.executeQuery();
		// The cursor is left on the offer row, and insertOrderHeader and markOfferOrdered read its
		// columns.
		rst.next();
		return rst;
	}

	private ResultSet loadOfferLines(Integer anyo, Integer numero, Object linea)
			throws SQLException {
		if (offerLinesQuery == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM COMOFERLIN ");
			if (linea == null) {
				String str = "ORDER BY ANYO,NUMERO,LINEA" + " INDEX ANYO=?,NUMERO=?";
				sb.append(str);
			} else {
				sb.append("WHERE ANYO=? AND NUMERO=? AND LINEA=?");
			}
			offerLinesQuery = prepare(sb.toString());
		}
		// Year and number are always bound; LINEA is bound as a third parameter only when a single
		// line is requested.
		int param = 1;
		offerLinesQuery.setObject(param++, anyo);
		offerLinesQuery.setObject(param++, numero);
		if (linea != null)
			offerLinesQuery.setObject(param++, linea);
		return offerLinesQuery.executeQuery();
	}

	private Integer insertOrderHeader(ResultSet offer, Integer pedido_anyo, String pedido_serie,
			XDate pedido_fecha) throws SQLException {
		if (orderHeaderHelper == null) {
			orderHeaderHelper = new OrderLineManager();
			orderHeaderHelper.attach(this);
		}
		// NUMERO is cleared before the insert and read back afterwards, so the returned number is
		// whatever orderHeaderHelper.insert put in the row.
		orderHeaderHelper.loadHeaders("COMPEDIDOS");
		SQLRow rz = orderHeaderHelper.getRow();
		rz.set("ANYO", pedido_anyo);
		rz.set("SERIE", pedido_serie);
		rz.setNull("NUMERO");
		rz.set("SERVIDO", false);
		// copy fields
		rz.set("PROVEEDOR", offer);
		rz.set("FPEDIDO", pedido_fecha);
		rz.set("REFERENCIA", offer);
		rz.set("FORMAPAGO", offer);
		rz.set("DTOCOM", offer);
		rz.set("DTOESP", offer);
		rz.set("DTOPPAG", offer);
		rz.set("TPORTES", offer);
		rz.set("CAMBIO", offer);
		rz.set("TOTPEDIDO", Amounts.ZERO);
		rz.set("TOTPENDIENTE", Amounts.ZERO);
		rz.set("TOTSERVIDO", Amounts.ZERO);
		rz.set("TOTANULADO", Amounts.ZERO);
		rz.set("OBSERV", offer);
		rz.set("OBSINT", offer);
		orderHeaderHelper.insert();
		return rz.getInteger("NUMERO");
	}

	private void insertOrderLine(ResultSet offer, Integer pedido_anyo, String pedido_serie,
			Integer pedido_numero) throws SQLException {
		if (orderLineHelper == null) {
			orderLineHelper = new LineEditor();
			orderLineHelper.attach(this);
		}
		// COMPEDLIN is opened before every line. LINEA is cleared each time, and UNISERVIDO and
		// UNIANULADO start at zero.
		orderLineHelper.open("COMPEDLIN");
		SQLRow rz = orderLineHelper.getRow();
		rz.set("ANYO", pedido_anyo);
		rz.set("SERIE", pedido_serie);
		rz.set("NUMERO", pedido_numero);
		rz.setNull("LINEA");
		rz.set("SERVIDO", false);
		// copy fields
		rz.set("ARTICULO", offer);
		rz.set("NOMBRE", offer);
		rz.set("UNIDADES", offer);
		rz.set("PRECIO", offer);
		rz.set("DESCUENTO", offer);
		rz.set("DTO1", offer);
		rz.set("DTO2", offer);
		rz.set("DTO3", offer);
		rz.set("NETO", offer);
		rz.set("TIPOIVA", offer);
		rz.set("UNISERVIDO", Amounts.ZERO);
		rz.set("UNIANULADO", Amounts.ZERO);
		rz.set("OBSERV", offer);
		rz.set("OBSINT", offer);
		// The units enter the warehouse of the purchases (PARCOMPRAS.ALMACEN); the order adds up its lines.
		rz.set("ALMACEN", orderLineHelper.purchaseWarehouse());
		orderLineHelper.insert();
		orderLineHelper.updateTotals();
	}

	private void markOfferOrdered(ResultSet offer, Integer pedido_anyo,
			String pedido_serie, Integer pedido_numero) throws SQLException {
		String str = "UPDATE COMOFERTAS SET SITUACION=?,PEDANYO=?,PEDSERIE=?,PEDNUMERO=? WHERE ANYO=? AND NUMERO=?";
		// situacion 0 pasa a 1, las demas no se modifican
		Object situacion;
		String str1 = offer.getString("SITUACION");
		if ("0".equals(str1)) {
			situacion = "1";
		} else {
			situacion = str1;
		}
		// actualizar
		if (offerStatusUpdate == null)
			offerStatusUpdate = prepare(str);
		int param = 1;
		offerStatusUpdate.setObject(param++, situacion);
		offerStatusUpdate.setObject(param++, pedido_anyo);
		offerStatusUpdate.setObject(param++, pedido_serie);
		offerStatusUpdate.setObject(param++, pedido_numero);
		// The WHERE keys come from the offer row itself. If zero rows are updated, an SQLException
		// is thrown.
		offerStatusUpdate.setObject(param++, offer.getObject("ANYO"));
		offerStatusUpdate.setObject(param++, offer.getObject("NUMERO"));
		int i = offerStatusUpdate.executeUpdate();
		if (i == 0)
			throw new SQLException();
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(currencyQuery);
		currencyQuery = null;
		closeQuietly(offerQuery);
		offerQuery = null;
		closeQuietly(offerStatusUpdate);
		offerStatusUpdate = null;
		closeQuietly(offerLinesQuery);
		offerLinesQuery = null;
		closeQuietly(deleteLines);
		deleteLines = null;
		closeQuietly(lineLoader);
		closeQuietly(orderHeaderHelper);
		closeQuietly(orderLineHelper);
	}
}
