/*
 * Deletes one sales order identified by year, series and number. execute checks that exactly three
 * arguments arrive and creates an OrderLineManager once, attached to this procedure. It then loads
 * the VENPEDIDOS headers, finds the order and deletes it, and close releases the manager.
 */
package app.sales;

import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * Procedimiento almacenado para borrar un pedido de venta.
 */
public class DeleteOrderProcedure extends Procedure {
    private OrderLineManager orderDeleter;

    public DeleteOrderProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 3)
	    throw new SQLException("XDEL_VENPEDIDO sólo admite 3 "+
				   "parámetros: anyo, serie y número del "+
				   "pedido a borrar");
	int i = 0;
	// Arguments are read by position, so the caller must pass year, series and number in that
	// order.
	Integer anyo = (Integer) parameters.get(i++);
	String serie = (String) parameters.get(i++);
	Integer number = (Integer) parameters.get(i++);
	assert i == parameters.size();
	if (orderDeleter == null) {
	    orderDeleter = new OrderLineManager();
	    orderDeleter.attach(this);
	}
	orderDeleter.loadHeaders("VENPEDIDOS");
	orderDeleter.find(anyo, serie, number);
	orderDeleter.delete();
    }

    @Override
    public void close () {
	closeQuietly(orderDeleter);
    }
}
