package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Reserva en stock las unidades pedidas de cada artículo de un pedido web, las prepara en el albarán y devuelve
 * el total de unidades de la tabla <i>#CARRITO</i>.
 */
public class OrderShipmentProcessor extends Procedure {
	
	/**
	 * Consulta de las líneas del pedido.
	 */
	private PreparedStatement lineStatement;
	/**
	 * Consulta del total de unidades del carrito.
	 */
	private PreparedStatement cartStatement;
	/**
	 * Generador de albarán.
	 */
	private OrderDispatchChecker orderDispatcher;
	/**
	 * Reserva las unidades en stock.
	 */
	private StockReserver stockReserver;
	/**
	 * Interuptor que indica si está lista la única fila a devolver.
	 */
	private boolean cartReady;
	/**
	 * La única fila a devolver.
	 */
	private final SQLRow cartRow;
	/**
	 * Tipo de la fila devuelta.
	 */
	private final static SQLRowType rowType;
	
	
	/**
	 * Inicia <i>cartRow</i>.
	 */
	public OrderShipmentProcessor() {
		super();
		// This single row is reused for every command and only its UNIDADES value changes.
		cartRow = createRow(rowType);
	}
	
	@Override
	public void execute(XArray command) throws SQLException {
		int indice = 0;
		final Integer cliente = (Integer)command.get(indice++);
		final Integer anyo = (Integer)command.get(indice++);
		final String serie = (String)command.get(indice++);
		final Integer numero = (Integer)command.get(indice++);
		assert indice == command.size();
		
		// Releases statements and sub-sessions from a previous command before starting.
		close();
		enterUser("WEBUSER");
		try	{
			// Order matters: check, reserve stock per line, prepare the delivery note, then total
			// the cart. An exception at any step skips the remaining ones.
			checkOrder(cliente, anyo, serie, numero);
			reserveStock(anyo, serie, numero);
			// dispatchDeliveryNote uses the orderDispatcher that checkOrder created.
			dispatchDeliveryNote(anyo, serie, numero);
			computeCartUnits();
		}
		finally	{
			exitUser("WEBUSER");
		}
	}
	
	/**
	 * Comprueba que el pedido está pendiente de servir.
	 * @param cliente El código del cliente.
	 * @param anyo El año del pedido.
	 * @param serie La serie del pedido.
	 * @param numero El número del pedido.
	 * @throws SQLException Si ya está servido.
	 */
	public void checkOrder(Integer cliente, Integer anyo, String serie, Integer numero) throws SQLException {
		if (orderDispatcher == null)	(orderDispatcher = new OrderDispatchChecker()).attach(this);
		orderDispatcher.checkOrderNotServed(cliente, anyo, serie, numero);
	}
	/**
	 * Reserva las unidades en stock.
	 * @param anyo El año del pedido.
	 * @param serie La serie del pedido.
	 * @param numero El número del pedido.
	 * @throws SQLException Si falla la operación.
	 */
	private void reserveStock(Integer anyo, String serie, Integer numero) throws SQLException {
		if (stockReserver == null)	(stockReserver = new StockReserver()).attach(this);
		
		// Lines are read in LINEA order for the order selected through the INDEX clause.
		if (lineStatement == null)	lineStatement = prepare(
			"SELECT ARTICULO,UNIDADES FROM VENPEDLIN ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?"
		);
		var iterator = 1;
		lineStatement.setObject(iterator++, anyo);
		lineStatement.setObject(iterator++, serie);
		lineStatement.setObject(iterator++, numero);
		// Conjunto de resultados.
		final ResultSet resultados = lineStatement.executeQuery();
		while (resultados.next()) {
			final String articulo = resultados.getString("ARTICULO");
			final BigDecimal unidadesBD = resultados.getBigDecimal("UNIDADES");
			// intValueExact throws ArithmeticException when UNIDADES has a fractional part or does
			// not fit in an int, e.g. 2.5 units.
			stockReserver.reserve(articulo, unidadesBD.intValueExact());
		}
	}
	/**
	 * Obtiene las unidades pedidas y las prepara en el albarán.
	 * @param anyo El año del pedido.
	 * @param serie La serie del pedido.
	 * @param numero El número del pedido.
	 * @throws SQLException Si falla la operación.
	 */
	public void dispatchDeliveryNote(Integer anyo, String serie, Integer numero) throws SQLException {
		orderDispatcher.generateDeliveryNote(anyo, serie, numero);
	}
	/**
	 * Establece el número total de unidades almacenadas en el carrito.
	 * @throws SQLException Si falla la operación.
	 */
	private void computeCartUnits() throws SQLException {
		if (cartStatement == null)	cartStatement = prepare("SELECT SUM(UNIDADES) FROM #CARRITO");
		// Conjunto de resultados.
		final ResultSet resultados = cartStatement.executeQuery();
		// SUM over an empty cart is SQL NULL, and getInt reads it as 0.
		resultados.next();
		// Guardar el total en la fila correspondiente.
		cartRow.set("UNIDADES", Integer.valueOf(resultados.getInt(1)));
		cartReady = true;
	}
	
	@Override
	public SQLRow nextRow() {
		// The row is returned once per command. Clearing the flag makes the next call return null.
		boolean ready = cartReady;
		cartReady = false;
		return ready == true ? cartRow : null;
	}
	
	@Override
	public void close() {
		closeQuietly(lineStatement);
		lineStatement = null;
		closeQuietly(cartStatement);
		cartStatement = null;
		closeQuietly(orderDispatcher);
		closeQuietly(stockReserver);
	}
	
	static {
		rowType = new SQLRowType();
		rowType.add("UNIDADES", Types.INTEGER);
	}
}
