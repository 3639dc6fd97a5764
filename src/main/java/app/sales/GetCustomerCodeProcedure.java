/*
 * Looks up a customer code from a tax identifier and returns it as a single row with one column.
 * execute prepares the query once and runs it, then stores the code in resultRow and sets ready.
 * nextRow returns that row once and null after that, giving one row per successful execute. close
 * drops the statement, so a later execute prepares it again.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Procedimiento almacenado para obtener el código de un cliente
 * a partir de su NIF.
 */
public class GetCustomerCodeProcedure extends Procedure {
    private PreparedStatement customerQuery;
    private boolean ready;
    private final SQLRow resultRow = createRow(customerRowType);
    private static final SQLRowType customerRowType;

    static {
	customerRowType = new SQLRowType();
	customerRowType.add("CODIGO", Types.INTEGER);
    }

    /** Crear un procedimiento para obtener el código de un cliente. */
    public GetCustomerCodeProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 1)
	    throw new SQLException("XGET_CLIENTE sólo admite un parámetro "+
				   "de tipo 'String' con el NIF del cliente a "+
				   "buscar.");
	String nif = (String) parameters.get(0);
	if (customerQuery == null) {
	    customerQuery = prepare("SELECT CODIGO FROM CONTACTOS "+
				 "ORDER BY TIPO,DNICIF,CODIGO "+
				 "INDEX TIPO='C',DNICIF=?");
	    // Two rows are enough to tell a unique match from a duplicated NIF, which is all the check
	    // below needs.
	    customerQuery.setFetchSize(2);
	}
	customerQuery.setObject(1, nif);
	ResultSet resultSet = customerQuery.executeQuery();
	// When nothing matches, result stays null and the row is still returned, with a null CODIGO
	// rather than an error.
	Integer result = resultSet.next() ?
	    (Integer) resultSet.getObject("CODIGO") : null;
	if (result != null && resultSet.next())
	    throw new SQLException("Hay más de un cliente con el mismo NIF.");
	resultRow.set("CODIGO", result);
	ready = true;
    }

    @Override
    public SQLRow nextRow () {
	// Clearing ready before returning is what makes a second call return null and end the result.
	boolean wasReady = ready;
	ready = false;
	return wasReady ? resultRow : null;
    }

    @Override
    public void close () {
	closeQuietly(customerQuery);
	customerQuery = null;
    }
}
