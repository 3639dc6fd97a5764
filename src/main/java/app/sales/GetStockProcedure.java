/*
 * Reports the units available for one or more articles, one row per article with ARTICULO and
 * UNIDADES. execute turns the article argument into an iterator and rebuilds two queries whose SQL
 * text depends on the warehouse and series. Each nextRow takes the next article, sums its
 * warehouse stock and its outstanding order units, and returns the difference. resultRow is
 * reused, so each row must be read before the next is requested.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Procedimiento almacenado para mostrar el número de unidades disponibles
 * en el almacén.
 */
public class GetStockProcedure extends Procedure {
    private PreparedStatement stockQuery, unitsQuery;
    private Iterator iterator;
    private final SQLRow resultRow = createRow(stockRowType);
    private static final SQLRowType stockRowType;

    static {
	stockRowType = new SQLRowType();
	stockRowType.add("ARTICULO", Types.CHAR);
	stockRowType.add("UNIDADES", Types.DECIMAL);
    }

    /** Crear un procedimiento para mostrar el número de unidades disponibles
	en el almacén. */
    public GetStockProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 3)
	    throw new SQLException("XGET_STOCK admite 3 parámetros: artículo "+
				   "(tipo 'String' o 'List' de 'String'), "+
				   "almacén (tipo 'Integer', puede ser null) "+
				   "y serie de pedidos (tipo 'String', "+
				   "puede ser null).");
	Iterator i = parameters.iterator();
	Object articulo = i.next();
	Integer almacen = (Integer) i.next();
	String serie = (String) i.next();
	assert !i.hasNext();
	// A single String is wrapped in a one-element XArray so both forms are iterated the same way.
	// Any other value must be an XArray, or the cast fails.
	if (articulo instanceof String) {
	    XArray xa = new XArray(1);
	    xa.add(articulo);
	    iterator = xa.iterator();
	} else iterator = ((XArray) articulo).iterator();
	// The warehouse and series are written into the SQL text, so statements from an earlier call
	// can't be reused. close also nulls them, which the asserts in the prepare methods rely on.
	close();
	prepareStockQuery(almacen);
	prepareUnitsQuery(serie);
    }

    private void prepareStockQuery (Integer almacen) {
	assert stockQuery == null;
	StringBuilder str = new StringBuilder();
	str.append("SELECT STOCKUNI FROM ARTICALM ");
	// With no warehouse, the index range on ARTICULO covers every warehouse row for the article
	// and sumStock adds them all. With a warehouse, the WHERE clause narrows the query to that
	// warehouse.
	if (almacen == null)
	    str.append("ORDER BY ARTICULO,ALMACEN INDEX ARTICULO=?");
	else    str.append("WHERE ARTICULO=? AND ALMACEN=" + almacen);
	stockQuery = prepare(str.toString());
    }

    private BigDecimal sumStock (String articulo) throws SQLException {
	stockQuery.setObject(1, articulo);
	ResultSet resultSet = stockQuery.executeQuery();
	BigDecimal result = Amounts.ZERO;
	// An article with no rows sums to zero, not null.
	while (resultSet.next())
	    result = result.add(resultSet.getBigDecimal(1));
	return result;
    }

    private void prepareUnitsQuery (String serie) {
	assert unitsQuery == null;
	StringBuilder str = new StringBuilder();
	str.append("SELECT UNIDADES-UNISERVIDO-UNIANULADO FROM VENPEDLIN ");
	// Se duplican las comillas para que la serie no rompa el literal SQL.
	if (serie != null)
	    str.append("WHERE SERIE='" + serie.replace("'", "''") + "'");
	// Only lines not yet served are in the index range. Each contributes its ordered units minus
	// those served and cancelled.
	str.append("ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA ");
	str.append("INDEX SERVIDO=FALSE,ARTICULO=?");
	unitsQuery = prepare(str.toString());
    }

    private BigDecimal sumUnits (String articulo) throws SQLException {
	unitsQuery.setObject(1, articulo);
	ResultSet resultSet = unitsQuery.executeQuery();
	BigDecimal result = Amounts.ZERO;
	while (resultSet.next())
	    result = result.add(resultSet.getBigDecimal(1));
	return result;
    }

    @Override
    public SQLRow nextRow () throws SQLException {
	// Returns null once every article has been consumed. execute must have run first to set the
	// iterator.
	if (!iterator.hasNext()) return null;
	String articulo = (String) iterator.next();
	BigDecimal pedido = sumStock(articulo),
	    servido = sumUnits(articulo);
	resultRow.set("ARTICULO", articulo);
	// For example, stock rows of 10 and 5 and outstanding lines of 4 and 3 give 15 - 7 = 8.
	resultRow.set("UNIDADES", pedido.subtract(servido));
	return resultRow;
    }

    @Override
    public void close () {
	closeQuietly(stockQuery);
	stockQuery = null;
	closeQuietly(unitsQuery);
	unitsQuery = null;
    }
}
