package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * Prepara el albarán con las unidades pedidas en un pedido web.
 */
public class OrderDispatchChecker extends Procedure {
	
	/**
	 * Consulta de la cabecera del pedido.
	 */
	private PreparedStatement orderStatement;
	/**
	 * Consulta de las líneas del pedido.
	 */
	private PreparedStatement orderLinesStatement;
	/**
	 * Generador del albarán.
	 */
	private OrderLineManager deliveryNoteGenerator;
	
	@Override
	public void execute(XArray command) throws SQLException {
		// Arguments are read by position: customer, year, series, number.
		int indice = 0;
		final Integer cliente = (Integer)command.get(indice++);
		final Integer anyo = (Integer)command.get(indice++);
		final String serie = (String)command.get(indice++);
		final Integer numero = (Integer)command.get(indice++);
		assert indice == command.size();
		
		// Releases the statements and the generator from a previous command before starting.
		close();
		enterUser("WEBUSER");
		try	{
			// The check runs first, so a missing, served or partially served order throws before
			// the delivery note is prepared.
			checkOrderNotServed(cliente, anyo, serie, numero);
			generateDeliveryNote(anyo, serie, numero);
		}
		finally	{
			exitUser("WEBUSER");
		}
	}
	
	/**
	 * Comprueba que el pedido no está servido ni parcialmente servido.
	 * @param cliente El código del cliente.
	 * @param anyo El año del pedido.
	 * @param serie La serie del pedido.
	 * @param numero El número del pedido.
	 * @throws SQLException Si no se encuentra, está parcialmente servido o ya está servido.
	 */
	public void checkOrderNotServed(Integer cliente, Integer anyo, String serie, Integer numero) throws SQLException {
		// The customer is part of the WHERE clause, so another customer's order is reported as not
		// found.
		if (orderStatement == null)	orderStatement = prepare(
			"SELECT EXCLUSIVE SERVIDO FROM VENPEDIDOS WHERE CLIENTE=? ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?"
		);
		var iterator = 1;
		orderStatement.setObject(iterator++, cliente);
		orderStatement.setObject(iterator++, anyo);
		orderStatement.setObject(iterator++, serie);
		orderStatement.setObject(iterator++, numero);
		// Conjunto de resultados.
		final ResultSet resultados = orderStatement.executeQuery();
		
		// Comprobar que la cabecera del pedido no esté servida.
		if (!resultados.next())	throw new SQLException("No se ha encontrado el pedido.");
		if (resultados.getBoolean("SERVIDO"))	throw new SQLException("El pedido ya se ha servido.");
		
		// Comprobar que las líneas no estén parcialmente servidas.
		checkLinesNotServed(anyo, serie, numero);
	}
	/**
	 * @see #checkOrderNotServed
	 */
	private void checkLinesNotServed(Integer anyo, String serie, Integer numero) throws SQLException {
		// A line counts as partially served when SERVIDO is set or UNISERVIDO is non-zero. An
		// order with no lines passes.
		if (orderLinesStatement == null)	orderLinesStatement = prepare(
			"SELECT EXCLUSIVE SERVIDO,UNISERVIDO FROM VENPEDLIN ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?"
		);
		var iterator = 1;
		orderLinesStatement.setObject(iterator++, anyo);
		orderLinesStatement.setObject(iterator++, serie);
		orderLinesStatement.setObject(iterator++, numero);
		// Conjunto de resultados.
		final ResultSet resultados = orderLinesStatement.executeQuery();
		
		// Comprobar que las líneas no están parcialmente servidas.
		while (resultados.next())
			if (resultados.getBoolean("SERVIDO") || resultados.getBigDecimal("UNISERVIDO").signum() != 0)
				throw new SQLException("El pedido está parcialmente servido.");
	}
	
	/**
	 * Obtiene las unidades pedidas y las prepara en el albarán.
	 * @param anyo El año del pedido.
	 * @param serie La serie del pedido.
	 * @param numero El número del pedido.
	 * @throws SQLException Si falla la operación.
	 */
	public void generateDeliveryNote(Integer anyo, String serie, Integer numero) throws SQLException {
		// The generator is created on first use and attached to this session.
		if (deliveryNoteGenerator == null)	(deliveryNoteGenerator = new OrderLineManager()).attach(this);
		
		// Preparar el albarán.
		deliveryNoteGenerator.loadHeaders("VENPEDIDOS");
		// Headers are loaded from VENPEDIDOS before the pending lines of the order are looked up.
		// Stock is refreshed last.
		deliveryNoteGenerator.find(anyo, serie, numero);
		deliveryNoteGenerator.delete();
	}
	
	@Override
	public void close() {
		// Each field is set to null after closing so the statement is prepared again on the next
		// command.
		closeQuietly(orderStatement);
		orderStatement = null;
		closeQuietly(orderLinesStatement);
		orderLinesStatement = null;
		closeQuietly(deliveryNoteGenerator);
		deliveryNoteGenerator = null;
	}
}
