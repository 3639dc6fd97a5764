package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * Crea <i>SQLRow</i> con las líneas añadidas en el pedido empleado por la sesión.
 */
public class OrderLineReader extends Procedure {
	
	/**
	 * Líneas pendientes de devolver.
	 */
	private LinkedList pendingRows;
	/**
	 * Parámetros web.
	 */
	private WebParams customerData;
	/**
	 * Consulta de la cabecera del pedido.
	 */
	private PreparedStatement orderLinesStatement;
	/**
	 * Consulta de las líneas del pedido.
	 */
	private PreparedStatement stockLinesStatement;
	/**
	 * El tipo de las filas devueltas.
	 */
	private final static SQLRowType lineType;
	
	
	/**
	 * Establece <i>lineType</i> como el tipo de cada línea.
	 */
	public OrderLineReader() {
		// Rows are queued here by execute and handed out in insertion order by nextRow.
		pendingRows = new LinkedList();
		setRowType(lineType);
	}
	
	@Override
	public void execute(XArray command) throws SQLException {
		int indice = 0;
		// Arguments are read by position: customer, year, series, number.
		Integer customerCode = (Integer)command.get(indice++);
		Integer orderYear = (Integer)command.get(indice++);
		String orderSeries = (String)command.get(indice++);
		Integer orderNumber = (Integer)command.get(indice++);
		
		assert indice == command.size();
		
		// Closing first discards queued rows and statements left over from a previous command.
		close();
		enterUser("WEBUSER");
		try {
			loadOrderLines(customerCode, orderYear, orderSeries, orderNumber);
		}
		finally	{
			exitUser("WEBUSER");
		}
	}
	
	/**
	 * Lee las líneas del pedido y las almacena en <i>pendingRows</i>.
	 * @param cliente El código del cliente.
	 * @param anyo El año del pedido.
	 * @param serie La serie del pedido.
	 * @param numero El número del pedido.
	 * @throws SQLException Si falla la operación.
	 */
	private void loadOrderLines(Integer cliente, Integer anyo, String serie, Integer numero) throws SQLException {
		// Leer el código de almacén.
		Integer almacen = getCustomerData().getAlmacen();
		// Leer la cabecera del pedido.
		ResultSet cabecera = queryOrderHeader(cliente, anyo, serie, numero);
		// No row comes back if the order does not exist, is already served or belongs to another
		// customer. In that case nothing is queued.
		if (cabecera.next()) {
			ResultSet lineas = queryOrderLines(almacen, anyo, serie, numero);
			// Leer todas las líneas del pedido.
			while (lineas.next())
				addLine(lineas);
			// Output order is the article lines first, then the discount lines, then the shipping
			// line.
			addDiscountLines(cabecera);
			addShippingLine(cabecera);
		}
	}
	/**
	 * @see #loadOrderLines
	 */
	private ResultSet queryOrderHeader(Integer cliente, Integer anyo, String serie, Integer numero) throws SQLException {
		if (orderLinesStatement == null)	orderLinesStatement = prepare(
			"SELECT PORTES,DTOCOM,DTOESP,DTOPPAG" +
			" FROM VENPEDIDOS WHERE SERVIDO=FALSE AND CLIENTE=? AND ANYO=? AND SERIE=? AND NUMERO=?"
		);
		var iterator = 1;
		orderLinesStatement.setObject(iterator++, cliente);
		orderLinesStatement.setObject(iterator++, anyo);
		orderLinesStatement.setObject(iterator++, serie);
		orderLinesStatement.setObject(iterator++, numero);
		return orderLinesStatement.executeQuery();
	}
	/**
	 * @see #loadOrderLines
	 */
	private ResultSet queryOrderLines(Integer almacen, Integer anyo, String serie, Integer numero) throws SQLException {
		// The first parameter is the warehouse passed to WEB_STOCK. The other three select the
		// order lines through the INDEX clause.
		if (stockLinesStatement == null)	stockLinesStatement = prepare(
			"SELECT ARTICULO,NOMBRE,UNIDADES,A.NOMBRE,A.WDESCRIP,A.WOBSCLI,A.REQUIV,PRECIO,DESCUENTO,TIPOIVA,CANON,S.STOCK"
			+ " FROM VENPEDLIN,ARTICULOS A,WEB_STOCK (ARTICULO,?) S"
			+ " WHERE ARTICULO=A.CODIGO"
			+ " ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?"
		);
		var iterator = 1;
		stockLinesStatement.setObject(iterator++, almacen);
		stockLinesStatement.setObject(iterator++, anyo);
		stockLinesStatement.setObject(iterator++, serie);
		stockLinesStatement.setObject(iterator++, numero);
		return stockLinesStatement.executeQuery();
	}
	/**
	 * Añade la línea leida a <i>pendingRows</i>.
	 * @param resultados Un <i>ResultSet</i> con los nombres de los campos.
	 * @throws SQLException Si falla la operación.
	 */
	private void addLine(ResultSet resultados) throws SQLException {
		final SQLRow registro = newRow();
		// Dar prioridad al nombre del artículo sobre el campo NOMBRE de la línea.
		String nombreArticulo = resultados.getString("A.NOMBRE");
		// ARTICULO is only set when CANON is null, so lines with a CANON value leave it empty.
		if (resultados.getObject("CANON") == null)	registro.set("ARTICULO", resultados);
		// The line's own NOMBRE is used only when the article has no name.
		registro.set("NOMBRE", nombreArticulo == null ? resultados.getString("NOMBRE") : nombreArticulo);
		registro.set("DESCRIP", resultados, "A.WDESCRIP");
		registro.set("WOBSCLI", resultados, "A.WOBSCLI");
		registro.set("UNIDADES", resultados);
		registro.set("PRECIO", resultados);
		registro.set("DESCUENTO", resultados);
		registro.set("TIPOIVA", resultados);
		registro.set("REQUIV", resultados, "A.REQUIV");
		registro.set("STOCK", resultados, "S.STOCK");
		pendingRows.add(registro);
	}
	/**
	 * Añade a <i>pendingRows</i> las líneas con los descuentos del pedido, si los hay.
	 * @param cabecera Un <i>ResultSet</i> con los porcentajes de los descuentos.
	 * @throws SQLException Si falla la operación.
	 */
	private void addDiscountLines(ResultSet cabecera) throws SQLException {
		// Each pair is a header column and the text used as the name of its line.
		String[][] descuentos = {
			{"DTOCOM", "Descuento comercial"}, {"DTOESP", "Descuento especial"}, {"DTOPPAG", "Descuento por pronto pago"}
		};
		for (var descuento : descuentos) {
			BigDecimal importe = cabecera.getBigDecimal(descuento[0]);
			// A zero value adds no line. The added row carries only DESCUENTO and NOMBRE.
			if (importe.signum() != 0) {
				final SQLRow registro = newRow();
				registro.set("DESCUENTO", importe);
				registro.set("NOMBRE", descuento[1]);
				pendingRows.add(registro);
			}
		}
	}
	/**
	 * Añade a <i>pendingRows</i> la línea con los portes del pedido, si los hay.
	 * @param cabecera Un <i>ResultSet</i> con el importe de los portes.
	 * @throws SQLException Si falla la operación.
	 */
	private void addShippingLine(ResultSet cabecera) throws SQLException {
		BigDecimal portes = cabecera.getBigDecimal("PORTES");
		// A null PORTES adds no line, but a zero amount still adds one.
		if (portes != null) {
			final SQLRow registro = newRow();
			registro.set("NOMBRE", "PORTES");
			registro.set("PRECIO", portes);
			// The VAT type for shipping comes from the web parameters, not from the order.
			registro.set("TIPOIVA", getCustomerData().getIvaPortes());
			pendingRows.add(registro);
		}
	}
	
	/**
	 * Crea <i>customerData</i> la primera vez que es llamado y lo devuelve.
	 * @return Los parámetros web.
	 */
	private WebParams getCustomerData() {
		// The parameters session is created once, attached to this session and released in close.
		if (customerData == null)	(customerData = new WebParams()).attach(this);
		return customerData;
	}
	
	@Override
	public SQLRow nextRow() {
		// Returns null once the queue is empty.
		return pendingRows.isEmpty() ? null : (SQLRow)pendingRows.removeFirst();
	}
	
	@Override
	public void close() {
		closeQuietly(orderLinesStatement);		orderLinesStatement = null;
		closeQuietly(stockLinesStatement);		stockLinesStatement = null;
		closeQuietly(customerData);
		customerData = null;
		// The queue is emptied so the next command starts without old rows.
		pendingRows.clear();
	}
	
	static {
		// These fields and types define every returned row. Discount and shipping rows leave the
		// fields they do not set empty.
		lineType = new SQLRowType();
		lineType.add("ARTICULO", Types.CHAR);
		lineType.add("NOMBRE", Types.CHAR);
		lineType.add("DESCRIP", Types.CHAR);
		lineType.add("WOBSCLI", Types.CHAR);
		lineType.add("UNIDADES", Types.DECIMAL);
		lineType.add("PRECIO", Types.DECIMAL);
		lineType.add("DESCUENTO", Types.DECIMAL);
		lineType.add("TIPOIVA", Types.INTEGER);
		lineType.add("REQUIV", Types.BIT);
		lineType.add("STOCK", Types.BIT);
	}
}
