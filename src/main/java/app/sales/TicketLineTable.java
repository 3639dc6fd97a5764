package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/** Subsistema de lineas de los tickets TPV.
 */
public class TicketLineTable extends Procedure implements DocumentLine
 {

// datos de la ultima linea tratada y total del ticket (se notifican tras cada comando)
	private SQLRow lineRow;

// sentencia para el INSERT del ticket
	private PreparedStatement insertTicketStatement = null;
// sentencia para leer el ticket que se va a modificar o borrar
	private PreparedStatement ticketQuery = null;
// sentencia para actualizar el total del ticket
	private PreparedStatement totalUpdate = null;
// sentencia para el DELETE del ticket
	private PreparedStatement ticketDeleteStatement = null;
// sentencia para comprobar que un ticket es el ultimo
	private PreparedStatement lastTicketQuery = null;
// sentencia para comprobar que un articulo existe
	private PreparedStatement articleQuery = null;
// sentencia para comprobar que un cliente existe
	private PreparedStatement clientQuery = null;
// sentencia para leer las lineas con articulo de un ticket
	private PreparedStatement lineQuery = null;
// sentencia para el DELETE de todas las lineas de un ticket
	private PreparedStatement lineDeleteStatement = null;
// sentencia para comprobar si un ticket tiene lineas
	private PreparedStatement lineExistsQuery = null;
// sentencia para buscar un numero de ticket libre
	private PreparedStatement numberQuery = null;
// sentencia para leer los tipos de iva y cuentas de la caja
	private PreparedStatement ivaQuery = null;
// sentencia para buscar la ultima linea del ticket
	private PreparedStatement lastLineQuery = null;
// sentencia para buscar si el ticket se ha enviado a VERIFACTU
	private PreparedStatement verifactuQuery = null;
// sentencia para buscar el pedido asociado al ticket
	private PreparedStatement orderLinkQuery = null;
// sentencias para actualizar los datos del pedido al borrar el ticket
	private PreparedStatement orderUpdateStatement = null;
	private PreparedStatement orderLineUpdateStatement = null;
// comprobador de arqueos
	private CashCloseChecker cashCloseChecker;
// buscador de articulos
	private ArticleLookup articleLookup;
// manejador del buffer
	private AbstractLineEditor buffer;
// gestor de los canones de las lineas
	private LineEventListener ticketEvents;
// calculo del ejercicio
	private FiscalYearResolver yearCalculator;
// cuidador de apuntes de stock
	private AccountingPoster poster;
// si mientras se ejecuta el comando se han producido cambios
// se indica en este flag para que se notifique
	private boolean changed;
// indica si se deben o no calcular los canones (por defecto si)
	private boolean canonsEnabled = true;
// tipo de iva por defecto
	private Integer defaultIvaType;
// tipo de iva a usar en las lineas sin articulo
	private Integer currentIvaType;
// tipo de iva fijo de la caja del ticket actual
	private Integer fixedIvaType;
// porcentajes de iva de la caja del ticket actual (indices 1 a 5)
	private BigDecimal[] ivaPercentages = new BigDecimal[6];

// ---------------------------------------------------------------------------------
//		CONSTRUCCION
// ---------------------------------------------------------------------------------

// tipo de datos de la cabecera actual
	private static final SQLRowType LINE_TYPE = new SQLRowType();
// descripcion de los campos de LINE_TYPE
	static {
		// Fields prefixed A. and S. come from the article and its series type and are filled by
		// loadArticle. TOTAL holds the running ticket total, not the line amount.
		LINE_TYPE.add("TICKET", Types.INTEGER);
		LINE_TYPE.add("LINEA", Types.INTEGER);
		LINE_TYPE.add("ARTICULO", Types.CHAR);
		LINE_TYPE.add("ARTSERIE", Types.CHAR);
		LINE_TYPE.add("A.NOMBRE", Types.CHAR);
		LINE_TYPE.add("A.UNICAJA", Types.DECIMAL);
		LINE_TYPE.add("S.NUMERACION", Types.CHAR);
		LINE_TYPE.add("NOMBRE", Types.CHAR);
		LINE_TYPE.add("UNIDADES", Types.DECIMAL);
		LINE_TYPE.add("PRECIOINI", Types.DECIMAL);
		LINE_TYPE.add("PRECIOFIN", Types.DECIMAL);
		LINE_TYPE.add("DESCUENTO", Types.DECIMAL);
		LINE_TYPE.add("TOTAL", Types.DECIMAL);
		LINE_TYPE.add("CANONES", Types.BIT);
	}	// LINE_TYPE

/** Construye el subsistema de lineas de un ticket.
  */
	public TicketLineTable() {
		lineRow = createRow(LINE_TYPE);
	}	// constructor

//	--------------------------------------------------------------------------
//	OPERACIONES
//	--------------------------------------------------------------------------

/** Ejecuta una de las operaciones (insert/update/delete) sobre una linea del ticket
  * o sobre los canones.
  * @param arguments Argumentos de la operacion (empezando por su tipo).
  */
	@Override
	public void execute(XArray arguments) throws SQLException {
		Iterator it = arguments.iterator();
		String operation = (String)it.next();
		Iterator it2 = ((XArray)it.next()).iterator();
		assert !it.hasNext();
		initialize();
		// Pending stock postings are flushed before any new posting of this command is made.
		flushAccounting();
		if (operation.equals("INSERT")) {
			insertLine(it2);
		}
		else if (operation.equals("UPDATE")) {
			updateLine(it2);
		}
		else if (operation.equals("DELETE")) {
			deleteLine(it2);
		}
		else if (operation.equals("CANONES")) {
			updateCanon(it2);
		}
		else {
			// Unknown operation names are rejected with an SQLException that has no message.
			throw new SQLException();
		}
		// Reached only when the operation did not throw. A failed command leaves changed false,
		// and nextRow then returns null.
		changed = true;
	}	// handleOperation

/** Prepara la ejecucion de un comando.
  */
	public void initialize()
	  throws SQLException {
		changed = false;
		// lineRow is cleared on every command. Its TOTAL stays null until the ticket is created or
		// validated.
		lineRow.setNulls();
		currentIvaType = getDefaultIvaType();
		if (buffer == null) {
			buffer = new AbstractLineEditor();
			buffer.attach(this);
		}
		// The buffer is reconfigured on every command, not only when it is first created.
		buffer.setTable("TICKETSLIN",
		        "TICKET,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,ALMACEN,ARTSERIE,UNIDADES,CAJAS,PRECIOINI,DESCUENTO,PRECIOFIN,PCOSTE,PRECIO,TIPOIVA,CANON,INVISIBLE",
		        "TICKET,LINEA", false, "TICKET,LINEA");
		if (ticketEvents == null) {
			ticketEvents = new LineEventListener();
			ticketEvents.attach(this);
		}
	}	// initialize

/** Devuelve el tipo de iva por defecto.
  * @return El tipo de iva o nulo si no aplica.
  */
	public Integer getDefaultIvaType() throws SQLException {
		// Only a non-null type is cached. A null TIPOIVA repeats the query on every call, and the
		// PARGEST row 1 is assumed to exist.
		if (defaultIvaType == null) {
			try (Statement statement = createStatement()) {
				ResultSet rows = statement.executeQuery("SELECT TIPOIVA FROM PARGEST WHERE CODIGO=1");
				rows.next();
				defaultIvaType = (Integer)rows.getObject("TIPOIVA");
			}
		}
		return defaultIvaType;
	}	// getDefaultIvaType

/** Inserta una linea en el ticket actual.
  * @param it2 Iterador con los datos necesarios para insertar la linea.
  */
	private void insertLine(Iterator it2)
	  throws SQLException {
		Integer ticket = (Integer)it2.next();
		Integer warehouse = (Integer)it2.next();
		Integer cashBox = (Integer)it2.next();
		String type = (String)it2.next();
		XDate date = XDate.get(it2.next());
		XTime time = XTime.get(it2.next());
		Integer seller = (Integer)it2.next();
		Integer client = (Integer)it2.next();
		BigDecimal total = (BigDecimal)it2.next();
		if (ticket == null) {
			// A new ticket has no previous total, so the caller must send zero.
			assert total.signum() == 0;
			ticket = createTicket(warehouse, cashBox, type, date, time, seller, client);
		}
		else {
			validateTicket(ticket, warehouse, cashBox, type, date, seller, client, total);
		}
		boolean applyIva = (Boolean)it2.next();
		Integer line = (Integer)it2.next();
		BigDecimal units = (BigDecimal)it2.next();
		String articleCode = (String)it2.next();
		String articleName = null;
		String serialNumber = null;
		Integer boxes = 0;
		BigDecimal initialPrice;
		BigDecimal discount = Amounts.ZERO;
		Boolean invisible = false;
		String canon = null;
// parametros opcionales
		if (it2.hasNext()) {
			articleName = (String)it2.next();
			serialNumber = (String)it2.next();
			boxes = (Integer)it2.next();
			initialPrice = (BigDecimal)it2.next();
			discount = (BigDecimal)it2.next();
			invisible = (Boolean)it2.next();
			// The canon code is sent only when canons are not recalculated automatically.
			// Otherwise this value is absent from the arguments.
			if (!isAutoCalc()) {
				canon = (String)it2.next();
			}
			if (it2.hasNext()) {
				// The optional trailing VAT type is read after createTicket/validateTicket has
				// loaded the cash box. It therefore replaces the box's fixed type for lines
				// without an article.
				currentIvaType = (Integer) it2.next();
				assert !it2.hasNext();
			}
		}
// sin parametros opcionales: se toman los datos del articulo
		else {
			SQLRow article = lookupArticle(client, articleCode);
			articleCode = article.getString("CODIGO");
			BigDecimal boxSize = article.getBigDecimal("UNICAJA");
// calculo el precio de venta con iva
			if (!applyIva || article.getBoolean("PREFIJOSPV")) {
				initialPrice = article.getBigDecimal("PVENTAIVA");
			} else {
				BigDecimal price = article.getBigDecimal("PRECIO");
				discount = article.getBigDecimal("DESCUENTO");
				Integer vatType = article.getInteger("TIPOIVA");
				if (vatType == null) {
					initialPrice = price.setScale(2, RoundingMode.HALF_UP);
				} else {
					initialPrice = AmountMath.applyVatRate(price, getIvaPercent(vatType.intValue()), 2);
				}
			}
			// Missing or zero units default to one.
			if (units == null || units.signum() == 0) {
				units = Amounts.ONE;
			}
// si no hay unidades por caja las cajas quedan a cero
			if (boxSize != null && boxSize.signum() > 0) {
				// Whole boxes are truncated toward zero: 25 units with 12 per box give 2 boxes,
				// and -25 give -2.
				boxes = units.divide(boxSize, 0, RoundingMode.DOWN).intValue();
			}
		}
		SQLRow row = buffer.getRow();
		row.set("TICKET", ticket);
		row.set("LINEA", line);
		row.set("CLIENTE", client);
		row.set("FECHA", date);
		row.set("ARTICULO", articleCode);
		row.set("NOMBRE", articleName);
		row.set("ALMACEN", warehouse);
		row.set("ARTSERIE", serialNumber);
		row.set("UNIDADES", units);
		row.set("CAJAS", boxes);
		row.set("PRECIOINI", initialPrice);
		row.set("DESCUENTO", discount);
		row.set("INVISIBLE", invisible);
		row.set("CANON", canon);
		ticketEvents.addLine(this);
	}	// insertLine

/** Obtiene los datos de la linea a modificar del ticket actual.
  * @param it2 Iterador con los datos necesarios para modificar la linea.
  */
	private void updateLine(Iterator it2)
	  throws SQLException {
// ticket
		Integer ticket = (Integer)it2.next();
		Integer warehouse = (Integer)it2.next();
		Integer cashBox = (Integer)it2.next();
		String type = (String)it2.next();
		XDate date = XDate.get(it2.next());
		Integer seller = (Integer)it2.next();
		Integer client = (Integer)it2.next();
		BigDecimal total = (BigDecimal)it2.next();
// linea
		Integer line = (Integer)it2.next();
		// line locates the existing row, and lineNumber is the LINEA value it is given. A line can
		// be renumbered this way. Date and client are never changed by an update.
		Integer lineNumber = (Integer)it2.next();
		String articleCode = (String)it2.next();
		String articleName = (String)it2.next();
		String serialNumber = (String)it2.next();
		BigDecimal units = (BigDecimal)it2.next();
		Integer boxes = (Integer)it2.next();
		BigDecimal initialPrice = (BigDecimal)it2.next();
		BigDecimal discount = (BigDecimal)it2.next();
		Boolean invisible = (Boolean)it2.next();
		assert !it2.hasNext();
		validateTicket(ticket, warehouse, cashBox, type, date, seller, client, total);
		buffer.find(new Object[] {ticket, line});
		SQLRow row = buffer.getRow();
		row.set("LINEA", lineNumber);
		row.set("ARTICULO", articleCode);
		row.set("NOMBRE", articleName);
		row.set("ARTSERIE", serialNumber);
		row.set("ALMACEN", warehouse);
		row.set("UNIDADES", units);
		row.set("CAJAS", boxes);
		row.set("PRECIOINI", initialPrice);
		row.set("DESCUENTO", discount);
		row.set("INVISIBLE", invisible);
		ticketEvents.updateLine(this);
	}	// updateLine

// ---------------------------------------------------------------------------------
//		BORRADO DE LINEAS
// ---------------------------------------------------------------------------------

/** Borra una linea del ticket actual o el ticket completo.
  * @param it2 Iterador con los datos necesarios para borrar la linea.
  */
	private void deleteLine(Iterator it2)
	  throws SQLException {
// ticket
		Integer ticket = (Integer)it2.next();
// sin mas datos se borra el ticket completo
		if (!it2.hasNext()) {
			deleteTicket(ticket);
		}
// si no, se borra una linea (la ultima si no se indica)
		else {
			Integer warehouse = (Integer)it2.next();
			Integer cashBox = (Integer)it2.next();
			String type = (String)it2.next();
			XDate date = XDate.get(it2.next());
			Integer seller = (Integer)it2.next();
			Integer client = (Integer)it2.next();
			BigDecimal total = (BigDecimal)it2.next();
			Integer line = (Integer)it2.next();
			assert !it2.hasNext();
			validateTicket(ticket, warehouse, cashBox, type, date, seller, client, total);
			// A null line number selects the last line that is not a canon line.
			if (line == null) {
				line = findLastLine(ticket);
			}
			buffer.find(new Object[] {ticket, line});
			ticketEvents.deleteLine(this);
			// Set after the deletion so the notified row tells which line was removed.
			lineRow.set("LINEA", line);
		}
	}	// deleteLine

/** Obtiene el numero de la ultima linea de un ticket.
  * @param nnTicket Numero del ticket.
  * @return Numero de la ultima linea del ticket.
  * @exception SQLException No se puede borrar la ultima linea.
  */
	private Integer findLastLine(Integer nnTicket)
	  throws SQLException {
		// CANON=NULL excludes canon lines. Descending order with a fetch size of 1 makes the first
		// row the highest line number.
		if (lastLineQuery == null) {
			lastLineQuery = prepare(
				"SELECT LINEA FROM TICKETSLIN WHERE CANON=NULL"
				+ " ORDER BY TICKET DESC,LINEA DESC"
				+ " INDEX TICKET=?");
			lastLineQuery.setFetchSize(1);
		}
		lastLineQuery.setObject(1, nnTicket);
		ResultSet rows = lastLineQuery.executeQuery();
		if (!rows.next()) {
			// A ticket with only canon lines, or none, gives no line to remove.
			throw new SQLException("No se puede borrar la última línea.");
		}
		return (Integer)rows.getObject(1);
	}	// findLastLine

/** Actualiza los canones en el ticket actual.
  * @param it2 Iterador con los datos necesarios para actualizar los canones.
  */
	private void updateCanon(Iterator it2)
	  throws SQLException {
		Integer ticket = (Integer)it2.next();
		Integer warehouse = (Integer)it2.next();
		Integer cashBox = (Integer)it2.next();
		String type = (String)it2.next();
		XDate date = XDate.get(it2.next());
		Integer seller = (Integer)it2.next();
		Integer client = (Integer)it2.next();
		BigDecimal total = (BigDecimal)it2.next();
		assert !it2.hasNext();
// recalcular los canones del ticket
		updateTicket(ticket, warehouse, cashBox, type, date, seller, client, total);
	}	// updateCanon

	private void updateTicket(Integer ticket, Integer warehouse, Integer cashBox, String type,
	                         XDate date, Integer seller, Integer client, BigDecimal total) throws SQLException {
		validateTicket(ticket, warehouse, cashBox, type, date, seller, client, total);
		// Ticket and client are placed in the current row because the canon update and
		// getContactCode read them from there.
		buffer.getRow().set("TICKET", ticket);
		buffer.getRow().set("CLIENTE", client);
		ticketEvents.rebuildCanons(this);
	}	// updateTicket

// ---------------------------------------------------------------------------------
//		CREACION Y VALIDACION DE TICKETS
// ---------------------------------------------------------------------------------

	private Integer createTicket(Integer warehouse, Integer cashBox, String type,
	                         XDate date, XTime time, Integer seller, Integer client) throws SQLException {
		loadCashBoxIva(warehouse, cashBox, date);
		if (insertTicketStatement == null) {
			insertTicketStatement = prepareInsert("TICKETS", 
					new String[] {"ANYO","ALMACEN","CAJA","TIPO","FECHA",
					              "HORA","VENDEDOR","CLIENTE","TOTAL","ENTREGADO","PENDIENTE",
					              "INDEX","CODIGO","INDEX","ANYO","ALMACEN","CAJA","TIPO","NUMERO"});
		}
		int i = 1;
		insertTicketStatement.setObject(i++, computeYear(date));
		insertTicketStatement.setObject(i++, warehouse);
		insertTicketStatement.setObject(i++, cashBox);
		insertTicketStatement.setObject(i++, type);
		insertTicketStatement.setObject(i++, date);
		insertTicketStatement.setObject(i++, time);
		insertTicketStatement.setObject(i++, seller);
		insertTicketStatement.setObject(i++, client);
		insertTicketStatement.setObject(i++, Amounts.ZERO);
		insertTicketStatement.setObject(i++, null);
		insertTicketStatement.setObject(i++, Boolean.valueOf(false));
		// The value returned by executeUpdate is taken as the code of the new ticket and returned
		// to insertLine. Only the first eleven columns take parameters, in the order they are set
		// below.
		i = insertTicketStatement.executeUpdate();
		// A new ticket starts with a zero total, so updateTicketTotal can add the first line to
		// it.
		lineRow.set("TOTAL", Amounts.ZERO);
		return i;
	}	// createTicket

	private void validateTicket(Integer ticket, Integer warehouse, Integer cashBox, String type,
	                         XDate date, Integer seller, Integer client, BigDecimal total) throws SQLException {
		loadCashBoxIva(warehouse, cashBox, date);
		checkTicketVersion(ticket, warehouse, cashBox, type, date, seller, client, total);
	}	// validateTicket

	public ResultSet checkTicketVersion(Integer ticket, Integer warehouse, Integer cashBox, String type,
	                         XDate date, Integer seller, Integer client, BigDecimal total) throws SQLException {
		// Optimistic check: every header value sent by the caller must equal the stored one, total
		// included. Any difference is reported as a change made by another user.
		ResultSet rows = loadTicketForUpdate(ticket);
		if (!sameValue(warehouse, rows.getObject("ALMACEN")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		if (!sameValue(cashBox, rows.getObject("CAJA")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		if (!sameValue(type, rows.getObject("TIPO")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		if (!sameValue(date, rows.getObject("FECHA")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		if (!sameValue(seller, rows.getObject("VENDEDOR")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		if (!sameValue(client, rows.getObject("CLIENTE")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		if (!sameValue(total, rows.getObject("TOTAL")))
			throw new SQLException("El ticket ha sido modificado por otro usuario.");
		// Once it matches the stored value, the caller's total becomes the running total that
		// later line changes add to.
		lineRow.set("TOTAL", total);
		return rows;
	}	// checkTicketVersion

	public void modifyTicket(Integer ticket, Integer warehouse, Integer cashBox, String type,
	                         XDate date, Integer seller, Integer client, BigDecimal total) throws SQLException {
		// initialize must run first so the buffer and canon updater exist. updateTicket then
		// validates the ticket again.
		initialize();
		checkTicketVersion(ticket, warehouse, cashBox, type, date, seller, client, total);
		updateTicket(ticket, warehouse, cashBox, type, date, seller, client, total);
	}

	@Override public void insertRow() throws SQLException {
		SQLRow row = buffer.getRow();
		Integer ticket = row.getInteger("TICKET");
		Integer client = row.getInteger("CLIENTE");
		Integer warehouse = row.getInteger("ALMACEN");
		XDate date = row.getDate("FECHA");
		String articleCode = row.getString("ARTICULO");
		String serialNumber = row.getString("ARTSERIE");
		BigDecimal units = row.getBigDecimal("UNIDADES");
		Integer boxes = row.getInteger("CAJAS");
		BigDecimal initialPrice = row.getBigDecimal("PRECIOINI");
		BigDecimal discount = row.getBigDecimal("DESCUENTO");
		BigDecimal purchasePrice = null;
		Integer ivaType = null;
		BigDecimal finalPrice;
		int vatScale = 2;
		// Lines without an article take the command's current VAT type, if the client has VAT, and
		// keep a scale of 2. Article lines use the article's ESCALAV, cost and resolved type.
		if (articleCode == null) {
			if (clientHasIva(client)) {
				ivaType = currentIvaType;
			}
		} else {
// escala, coste y tipo de iva del articulo
			ResultSet rows = loadArticle(articleCode);
			vatScale = rows.getInt("ESCALAV");
			purchasePrice = getLineCost(rows);
			ivaType = readIvaType(client, rows);
		}
		finalPrice = AmountMath.applyDiscountRate (initialPrice, discount);
		BigDecimal margin;
		// Without a VAT type, PRECIO is the discounted final price unchanged.
		if (ivaType == null) {
			margin = finalPrice;
		} else {
			BigDecimal vatRate = getIvaPercent (ivaType);
			margin = AmountMath.deriveCostFromMargin(finalPrice, vatRate, vatScale);
		}
		row.set("PRECIOFIN", finalPrice);
		row.set("PCOSTE", purchasePrice);
		row.set("PRECIO", margin);
		row.set("TIPOIVA", ivaType);
		buffer.insert();
		// lineRow is copied after the buffer insert, so the notified row carries the stored
		// values. The ticket total is then added to it.
		lineRow.set(row);
		updateTicketTotal(ticket, articleCode, serialNumber, warehouse, date, units, boxes, finalPrice);
	}	// insertRow

	@Override public void updateRow() throws SQLException {
		SQLRow row = buffer.getRow();
		SQLRow backup = buffer.getBufferRow();
		Integer ticket = row.getInteger("TICKET");
		Integer client = row.getInteger("CLIENTE");
		Integer warehouse = row.getInteger("ALMACEN");
		XDate date = row.getDate("FECHA");
		String articleCode = row.getString("ARTICULO");
		String serialNumber = row.getString("ARTSERIE");
		BigDecimal units = row.getBigDecimal("UNIDADES");
		Integer boxes = row.getInteger("CAJAS");
		BigDecimal initialPrice = row.getBigDecimal("PRECIOINI");
		BigDecimal discount = row.getBigDecimal("DESCUENTO");
		BigDecimal purchasePrice = null;
		Integer ivaType = null;
		BigDecimal finalPrice;
		int vatScale = 2;
		if (articleCode == null) {
			if (clientHasIva(client)) {
				ivaType = currentIvaType;
			}
		} else {
// escala, coste y tipo de iva del articulo
			ResultSet rows = loadArticle(articleCode);
			vatScale = rows.getInt("ESCALAV");
			purchasePrice = getLineCost(rows);
			ivaType = readIvaType(client, rows);
		}
		finalPrice = AmountMath.applyDiscountRate(initialPrice, discount);
		BigDecimal margin;
		if (ivaType == null) {
			margin = finalPrice;
		} else {
			BigDecimal vatRate = getIvaPercent(ivaType);
			margin = AmountMath.deriveCostFromMargin(finalPrice, vatRate, vatScale);

		}
		row.set("PRECIOFIN", finalPrice);
		row.set("PCOSTE", purchasePrice);
		row.set("PRECIO", margin);
		row.set("TIPOIVA", ivaType);
		buffer.update();
		lineRow.set(row);
// se descuenta la linea anterior y se suma la nueva
		updateTicketTotal(ticket, backup.getString("ARTICULO"), backup.getString("ARTSERIE"), warehouse, date,
		                 backup.getBigDecimal("UNIDADES").negate(), -backup.getInt("CAJAS"),
		                 backup.getBigDecimal("PRECIOFIN"));
		updateTicketTotal(ticket, articleCode, serialNumber, warehouse, date, units, boxes, finalPrice);
	}	// updateRow

	@Override public void deleteRow() throws SQLException {
		// The backup must be read before buffer.delete, because it is the only source of the
		// removed line's values for the total and stock reversal.
		SQLRow backup = buffer.getBufferRow();
		Integer ticket = backup.getInteger("TICKET");
		buffer.delete();
		updateTicketTotal(ticket, backup.getString("ARTICULO"), backup.getString("ARTSERIE"), backup.getInteger("ALMACEN"),
		                 backup.getDate("FECHA"),
		                 backup.getBigDecimal("UNIDADES").negate(), -backup.getInt("CAJAS"),
		                 backup.getBigDecimal("PRECIOFIN"));
// si no quedan lineas se borra el ticket
		if (!hasLines(ticket)) {
			deleteTicketRecord(ticket);
		}
	}	// deleteRow

	public void deleteTicket(Integer ticket) throws SQLException {
// obtener el tipo de iva fijo de la caja y los porcentajes de iva asociados
		ResultSet rows = loadTicketForUpdate(ticket);
		loadCashBoxIva((Integer)rows.getObject("ALMACEN"), (Integer)rows.getObject("CAJA"),
		               (XDate)rows.getObject("FECHA"));
// deshacer los apuntes de stock de las lineas del ticket
		reverseStock(ticket);
// borrar todas las lineas del ticket
		deleteLines(ticket);
// borrar el ticket
		deleteTicketRecord(ticket);
		// The ticket no longer exists, so the notified total is zero.
		lineRow.set("TOTAL", Amounts.ZERO);
	}	// deleteTicket

	public void reverseStock(Integer ticket)
	  throws SQLException {
		if (lineQuery == null) {
			lineQuery = prepare(
				"SELECT EXCLUSIVE ARTICULO,ARTSERIE,ALMACEN,FECHA,UNIDADES,CAJAS"
				+ " FROM TICKETSLIN WHERE ARTICULO<>NULL"
				+ " ORDER BY TICKET"
				+ " INDEX TICKET=?");
		}
		lineQuery.setObject(1, ticket);
		// Only article lines are read, with EXCLUSIVE. Each one is posted with negated units and
		// boxes and override false.
		ResultSet rows = lineQuery.executeQuery();
		while (rows.next()) {
			postAccounting(rows.getString("ARTICULO"), rows.getString("ARTSERIE"),
			             (Integer)rows.getObject("ALMACEN"), (XDate)rows.getObject("FECHA"),
			             rows.getBigDecimal("UNIDADES").negate(), -rows.getInt("CAJAS"), false);
		}
	}	// reverseStock

	private boolean hasLines(Integer nnTicket) throws SQLException {
		if (lineExistsQuery == null) {
			lineExistsQuery = prepare(
				"SELECT LINEA FROM TICKETSLIN"
				+ " ORDER BY TICKET,LINEA"
				+ " INDEX TICKET=?");
			lineExistsQuery.setFetchSize(1);
		}
		lineExistsQuery.setObject(1, nnTicket);
		ResultSet rows = lineExistsQuery.executeQuery();
		return rows.next();
	}	// hasLines

	public void deleteLines(Integer ticket)
	  throws SQLException {
		if (lineDeleteStatement == null) {
			lineDeleteStatement = prepare("DELETE FROM TICKETSLIN WHERE TICKET=?");
		}
		lineDeleteStatement.setObject(1, ticket);
		// A ticket with no lines makes this delete fail, which aborts deleteTicket.
		if (lineDeleteStatement.executeUpdate() == 0) {
			throw new SQLException("No se han podido borrar las líneas del ticket.");
		}
	}	// deleteLines

	public void deleteTicketRecord(Integer ticket)
	  throws SQLException {
		// Orders linked to the ticket are marked as not served again before the ticket row is
		// removed.
		unlinkOrders(ticket);
		if (ticketDeleteStatement == null) {
			ticketDeleteStatement = prepare("DELETE FROM TICKETS WHERE CODIGO=?");
		}
		ticketDeleteStatement.setObject(1, ticket);
		if (ticketDeleteStatement.executeUpdate() == 0) {
			throw new SQLException("No se ha podido borrar el ticket.");
		}
	}

	private void unlinkOrders(Integer ticket) throws SQLException {
		if (orderLinkQuery == null) {
			orderLinkQuery = prepare("SELECT ANYO,SERIE,NUMERO FROM VENPEDTPV WHERE TICKET=?");
		}
		orderLinkQuery.setObject(1, ticket);
		ResultSet rows = orderLinkQuery.executeQuery();
		if (!rows.next()) {
			return;
		}
		if (orderUpdateStatement == null) {
			orderUpdateStatement = prepare("UPDATE VENPEDIDOS SET SERVIDO=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		if (orderLineUpdateStatement == null) {
			orderLineUpdateStatement =
				prepare("UPDATE VENPEDLIN SET SERVIDO=FALSE,UNISERVIDO=0,UNIANULADO=0 WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		resetOrder(orderUpdateStatement, rows);
		resetOrder(orderLineUpdateStatement, rows);
	}	// unlinkOrders

	private void resetOrder(PreparedStatement statement, ResultSet rows) throws SQLException {
		int i = 1;
		statement.setObject(i++, rows.getObject("ANYO"));
		statement.setObject(i++, rows.getObject("SERIE"));
		statement.setObject(i++, rows.getObject("NUMERO"));
		statement.executeUpdate();
	}	// resetOrder

// ---------------------------------------------------------------------------------
//		ACTUALIZACION DEL TOTAL DEL TICKET
// ---------------------------------------------------------------------------------

	private void updateTicketTotal(Integer ticket,
	                              String articleCode, String serialNumber, Integer warehouse, XDate date,
	                              BigDecimal units, Integer boxes, BigDecimal price) throws SQLException {
		if (totalUpdate == null) {
			totalUpdate = prepare("UPDATE TICKETS SET TOTAL=TOTAL+? WHERE CODIGO=?");
		}
// importe de la linea redondeado a 2 decimales
		BigDecimal total = units.multiply(price).setScale(2, RoundingMode.HALF_UP);
		// lineRow TOTAL carries the running ticket total, not the line amount. It must already be
		// non-null here. initialize nulls it, and only createTicket, checkTicketVersion or
		// deleteTicket set it again.
		lineRow.set("TOTAL", lineRow.getBigDecimal("TOTAL").add(total));
		totalUpdate.setObject(1, total);
		totalUpdate.setObject(2, ticket);
		// No updated row means the ticket header no longer exists; the whole command fails with an
		// exception that has no message.
		if (totalUpdate.executeUpdate() == 0) {
			throw new SQLException();
		}
		// Stock is posted only for lines with an article. The override flag is true only for
		// positive units, so reversals (negated units) post with false.
		if (articleCode != null) {
			postAccounting(articleCode, serialNumber, warehouse, date, units, boxes, units.signum() > 0);
		}
	}	// updateTicketTotal

// ---------------------------------------------------------------------------------
//		GESTION DE EJERCICIOS ECONOMICOS
// ---------------------------------------------------------------------------------

	public Integer computeYear(XDate date) throws SQLException {
		if (yearCalculator == null) {
			yearCalculator = new FiscalYearResolver();
			yearCalculator.attach(this);
		}
		return yearCalculator.yearOf(date);
	}	// computeYear

// ---------------------------------------------------------------------------------
//		RECUPERACION DE DATOS DE UN ARTICULO
// ---------------------------------------------------------------------------------

/** Obtiene todas las caracteristicas de un articulo.
  * @param articleCode Codigo del articulo a buscar.
  * @return Set de datos del articulo encontrado.
  */
	private ResultSet loadArticle(String articleCode)
	  throws SQLException {
		if (articleQuery == null) {
			articleQuery = prepare("SELECT NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAV,UNICAJA,S.NUMERACION FROM ARTICULOS,ARTSERTIP S WHERE CODIGO=? AND SERTIP=S.CODIGO");
		}
		articleQuery.setObject(1, articleCode);
		ResultSet rows = articleQuery.executeQuery();
		if (!rows.next()) {
			throw new SQLException("No se ha encontrado el artículo '" + articleCode + "'.");
		}
// guardo los datos del articulo en la cabecera temporal
		lineRow.set("A.NOMBRE", rows, "NOMBRE");
		lineRow.set("A.UNICAJA", rows, "UNICAJA");
		lineRow.set("S.NUMERACION", rows, "S.NUMERACION");
		return rows;
	}	// loadArticle

	private BigDecimal getLineCost(ResultSet rows) throws SQLException {
		// Cost is COSTEBRUTO plus COSTEFIJO; for example 4.20 + 0.30 = 4.50. Both columns must be
		// non-null, or add fails.
		BigDecimal purchasePrice = rows.getBigDecimal("COSTEBRUTO").add(rows.getBigDecimal("COSTEFIJO"));
		return purchasePrice;
	}	// getLineCost

	private Integer readIvaType(Integer nClient, ResultSet rows) throws SQLException {
		return resolveIvaType(nClient, (Integer)rows.getObject("TIPOIVA"));
	}

	public Integer resolveIvaType(Integer nClient, Integer ivaType) throws SQLException {
// si el cliente no tiene iva no se usa el del articulo
		if (!clientHasIva(nClient)) {
			return null;
		}
// si la caja tiene un tipo de iva fijo se usa ese
		if (ivaType != null && fixedIvaType != null) {
			ivaType = fixedIvaType;
		}
		return ivaType;
	}	// resolveIvaType

	private SQLRow lookupArticle(Integer nClient, String articleCode) throws SQLException {
		if (articleLookup == null) {
			articleLookup = new ArticleLookup();
			articleLookup.attach(this);
		}
		SQLRow nnRow = articleLookup.find(articleCode, nClient);
		if (nnRow == null) {
			throw new SQLException("No se ha encontrado el artículo '" + articleCode + "'.");
		}
		nnRow.set("TIPOIVA", resolveIvaType (nClient, nnRow.getInteger ("TIPOIVA")));
		return nnRow;
	}

// ---------------------------------------------------------------------------------
//		GESTION DE IVA DEL CLIENTE
// ---------------------------------------------------------------------------------

	@Override public String getContactType() { return "C"; }

	@Override public Integer getContactCode() { return buffer.getRow().getInteger("CLIENTE"); }

	@Override public String getCountry() throws SQLException {
		return ticketEvents.getContactCountry((DocumentLine) this);
	}

/** Determina si al cliente se le aplica iva.
  * @param nClient Cliente a comprobar.
  * @return Cierto si el cliente tiene iva.
  */
	private boolean clientHasIva(Integer nClient) throws SQLException {
// lee los datos del cliente
		if (clientQuery == null) {
			clientQuery = prepare("SELECT IVA,MONEDA FROM CLIENTES WHERE CODIGO=?");
		}
		clientQuery.setObject(1, nClient);
		ResultSet rows = clientQuery.executeQuery();
		if (!rows.next()) {
			throw new SQLException("No se ha encontrado el cliente " + nClient);
		}
// solo se admite la moneda contable (1)
		if (rows.getInt("MONEDA") != 1) {
			throw new SQLException("El cliente " + nClient + " no tiene moneda contable (1).");
		}
// devuelve el valor del campo iva del cliente
		return rows.getBoolean("IVA");
	}	// clientHasIva

// ---------------------------------------------------------------------------------
//		GESTION DE APUNTES DE STOCK
// ---------------------------------------------------------------------------------

	public void flushAccounting() throws SQLException {
		if (poster == null) {
			poster = new AccountingPoster();
			poster.attach(this);
		}
		poster.flush();
	}

	public void postAccounting(String articleCode, String serialNumber, Integer warehouse, XDate date,
	                           BigDecimal units, Integer boxes, boolean override) throws SQLException {
		if (poster == null) {
			poster = new AccountingPoster();
			poster.attach(this);
		}
		poster.addMovement("VENTAS", articleCode, serialNumber, true, warehouse, date, units, boxes, override);
	}	// postAccounting

// ---------------------------------------------------------------------------------
//		PORCENTAJES DE IVA OBTENIDOS DE LA CAJA ACTUAL
// ---------------------------------------------------------------------------------

	public BigDecimal getIvaPercent(int typeNo) {
		// typeNo must be 1 to 5. Index 0 holds null, and anything above 5 is outside the array.
		BigDecimal percentage = ivaPercentages[typeNo];
		assert percentage != null && percentage.signum() >= 0;
		return percentage;
	}

// ---------------------------------------------------------------------------------
//		UTILIDADES
// ---------------------------------------------------------------------------------

	public int nextTicketNumber(Integer warehouse, Integer cashBox, String type, XDate date) throws SQLException {
		// The negative gap marker from computeNextNumber becomes a positive ticket number.
		int number = Math.abs(computeNextNumber(warehouse, cashBox, type, date));
		assert number > 0;
		return number;
	}

// devuelve el siguiente numero, o en negativo el primer hueco libre en la numeracion
	private int computeNextNumber(Integer warehouse, Integer cashBox, String type, XDate date) throws SQLException {
		if (numberQuery == null) {
			numberQuery = prepare(
				"SELECT NUMERO,FECHA FROM TICKETS ORDER BY ANYO DESC,ALMACEN DESC,CAJA DESC,TIPO DESC,NUMERO DESC"
				+ " INDEX ANYO=?,ALMACEN=?,CAJA=?,TIPO=?,NUMERO<0");
		}
		int i = 1;
		numberQuery.setObject(i++, computeYear(date));
		numberQuery.setObject(i++, warehouse);
		numberQuery.setObject(i++, cashBox);
		numberQuery.setObject(i++, type);
		ResultSet rows = numberQuery.executeQuery();
		int expected = 1;
		int result = 1;
		boolean found = false;
		while (rows.next()) {
			int ticketNumber = rows.getInt("NUMERO");
			if (!found) {
				result = ticketNumber;
				expected = ticketNumber;
			} else if (ticketNumber < --expected) {
				return -(ticketNumber + 1);
			}
			found = true;
			int comparison = date.compareTo(rows.getDate("FECHA"));
			// A date later than the row's date returns the next number after the highest at once,
			// so gaps are only filled among tickets of the same date. Earlier dates are not
			// expected here (assert).
			if (comparison > 0) {
				return result + 1;
			} else {
				assert comparison == 0;
			}
		}
		if (!found) {
			return 1;
		}
		// With no gap between rows, but the lowest number read above 1, the number just below it
		// is free. For 5, 4, 3 the expected value ends at 3 and -2 is returned. For 3, 2, 1 the
		// result is 4.
		if (expected > 1) {
			return -(expected - 1);
		}
		return result + 1;
	}	// computeNextNumber

/** Obtiene los datos de iva de la caja seleccionada.
 * @param warehouse ALMACEN de la caja.
 * @param cashBox Caja para recuperar los datos de iva.
 * @param date Fecha de la caja.
 * @return Set con los porcentajes de iva, el tipo de iva fijo y los datos del cliente de la caja.
 * @exception SQLException No existe la caja.
 */
	public ResultSet loadCashBoxIva(Integer warehouse, Integer cashBox, XDate date)
	  throws SQLException {
		if (ivaQuery == null) {
			StringBuilder statement = new StringBuilder();
			statement.append("SELECT EXCLUSIVE ");
			for (int typeNo = 1; typeNo <= 5; typeNo++) {
				statement.append("IVAPOR" + typeNo + ",");
			}
			statement.append("C.IVAFIJO,C.IVASTIC,");
			statement.append("C.CLIENTE,S.CUVENTAS,S.CUABONOS,T.CONTRAP ");
			statement.append("FROM CAJASPVH,CAJASPV C,CLIENTES S,IVASREP T ");
			statement.append("WHERE ALMACEN=? AND NUMERO=? AND FECHA=? ");
			statement.append("AND ALMACEN=C.ALMACEN AND NUMERO=C.NUMERO ");
			statement.append("AND C.CLIENTE=S.CODIGO AND C.IVASTIC=T.CODIGO");
			ivaQuery = prepare(statement.toString());
		}
		int i = 1;
		ivaQuery.setObject(i++, warehouse);
		ivaQuery.setObject(i++, cashBox);
		ivaQuery.setObject(i++, date);
		ResultSet rows = ivaQuery.executeQuery();
		if (!rows.next()) {
			throw new SQLException("No existe la caja.");
		}
// guardar el tipo de iva a usar (puede ser nulo)
		fixedIvaType = (Integer)rows.getObject("C.IVAFIJO");
		if (fixedIvaType != null) {
			currentIvaType = fixedIvaType;
		}
// guardar los porcentajes de iva asociados a la caja
		for (int typeNo = 1; typeNo <= 5; typeNo++) {
			ivaPercentages[typeNo] = rows.getBigDecimal("IVAPOR" + typeNo);
		}
		return rows;
	}	// loadCashBoxIva

	/**
	 * The row is read with EXCLUSIVE. The outer join to TBAITPV leaves T.TBAI null when the ticket
	 * has no entry there. The checks run in order: TicketBAI, later ticket, later cash close, then
	 * VERI*FACTU. The first one that applies raises the exception.
	 */
	private ResultSet loadTicketForUpdate(Integer nTicket) throws SQLException {
		if (ticketQuery == null) {
			ticketQuery = prepare(
				"SELECT EXCLUSIVE ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA"
				+ ",VENDEDOR,CLIENTE,TOTAL,IVASERIE,IVANUMERO,T.TBAI FROM TICKETS"
				+ ",TBAITPV T"
				+ " WHERE CODIGO=? AND CODIGO*=T.CODIGO");
		}
		ticketQuery.setObject(1, nTicket);
		ResultSet rows = ticketQuery.executeQuery();
		if (!rows.next()) {
			throw new SQLException("No se ha encontrado el ticket.\nPuede que lo haya borrado otro usuario.");
		}
		if (rows.getString("T.TBAI") != null) {
			throw new SQLException("El ticket no se puede modificar/borrar porque ya se ha enviado a TicketBAI.");
		} else if (hasLaterTicket(rows)) {
			throw new SQLException("El ticket no se puede modificar/borrar porque no es el último de la caja.");
		} else if (hasLaterAudit(rows)) {
			throw new SQLException("El ticket no se puede modificar/borrar porque hay un arqueo posterior.");
		}
// si el ticket ya se ha enviado a VERI*FACTU no se permite modificarlo ni borrarlo
		if (verifactuQuery == null) {
			verifactuQuery = prepare("SELECT CODIGO FROM VRFTTPV ORDER BY CODIGO INDEX CODIGO=?");
			verifactuQuery.setFetchSize(1);
		}
		verifactuQuery.setObject(1, nTicket);
		if (verifactuQuery.executeQuery().next()) {
			throw new SQLException("El ticket no se puede modificar/borrar porque ya se ha enviado a VERI*FACTU.");
		}
		return rows;
	}	// loadTicketForUpdate

	private boolean hasLaterTicket(ResultSet rows)
	  throws SQLException {
// los tickets de tipo N y A no se comprueban
		String type = rows.getString("TIPO");
		// Types N and A skip this check and the later cash close check, but not the TicketBAI and
		// VERI*FACTU ones.
		if ("N".equals(type) || "A".equals(type)) {
			return false;
		}
		if (lastTicketQuery == null) {
			lastTicketQuery = prepare(
				"SELECT ANYO FROM TICKETS"
				+ " ORDER BY ANYO,ALMACEN,CAJA,TIPO,NUMERO"
				+ " INDEX ANYO=?,ALMACEN=?,CAJA=?,TIPO=?,NUMERO>?");
			lastTicketQuery.setFetchSize(1);
		}
		int i = 1;
		lastTicketQuery.setObject(i++, rows.getObject("ANYO"));
		lastTicketQuery.setObject(i++, rows.getObject("ALMACEN"));
		lastTicketQuery.setObject(i++, rows.getObject("CAJA"));
		lastTicketQuery.setObject(i++, type);
		lastTicketQuery.setObject(i++, rows.getInt("NUMERO") + 1);
		return lastTicketQuery.executeQuery().next();
	}

	private boolean hasLaterAudit(ResultSet rows) throws SQLException {
// los tickets de tipo N y A no se comprueban
		String type = rows.getString("TIPO");
		if ("N".equals(type) || "A".equals(type)) {
			return false;
		}
		if (cashCloseChecker == null) {
			cashCloseChecker = new CashCloseChecker();
			cashCloseChecker.attach(this);
		}
		Integer nnCajera = (Integer)rows.getObject("ALMACEN");
		Integer cash = (Integer)rows.getObject("CAJA");
		XDate fecha = (XDate)rows.getObject("FECHA");
		XTime hora = (XTime)rows.getObject("HORA");
// si devuelve true quiere decir que hay uno posterior
		return cashCloseChecker.hasLaterCount(nnCajera, cash, fecha, hora);
	}	// hasLaterAudit

	@Override
	public String getTableName() {
		return "TICKETSLIN";
	}	// getTableName

	@Override
	public String getKeyString () { return "TICKET,LINEA"; }

	@Override
	public SQLRow getRow () { return buffer.getRow(); }

	@Override
	public SQLRow getBufferRow () { return buffer.getBufferRow(); }

	@Override
	public SQLRow getParentRow () { return lineRow; }

	@Override
	public void setKeyValues (Object... anValue) throws SQLException {
		buffer.find (anValue);
	}

// ---------------------------------------------------------------------------------
//		GESTION DE LA INTERFAZ DocumentLine
// ---------------------------------------------------------------------------------

/** Indica si se deben recalcular los importes de los canones.
  */
	@Override
	public boolean isAutoCalc () { return canonsEnabled; }

/** Indica si se pueden ver los registros invisibles.
  */
	@Override
	public boolean isShowInvisible () { return false; }

	public void setCanonsEnabled (boolean enabled) {
		canonsEnabled = enabled;
	}

	@Override
	public SQLRow nextRow () {
		// The changed row is handed out once per command. A second call returns null until another
		// command succeeds.
		boolean isChanged = changed;
		changed = false;
		return isChanged ? lineRow : null;
	}	// takeChangedRow

/** Cierra las sentencias preparadas de esta clase.
  */
	@Override
	public void close() {
		// Statements are set to null so they are prepared again if this object is used after
		// close.
		closeQuietly(insertTicketStatement); insertTicketStatement = null;
		closeQuietly(ticketQuery); ticketQuery = null;
		closeQuietly(totalUpdate); totalUpdate = null;
		closeQuietly(ticketDeleteStatement); ticketDeleteStatement = null;
		closeQuietly(lastTicketQuery); lastTicketQuery = null;
		closeQuietly(articleQuery); articleQuery = null;
		closeQuietly(clientQuery); clientQuery = null;
		closeQuietly(lineQuery); lineQuery = null;
		closeQuietly(lineDeleteStatement); lineDeleteStatement = null;
		closeQuietly(lineExistsQuery); lineExistsQuery = null;
		closeQuietly(numberQuery); numberQuery = null;
		closeQuietly(ivaQuery); ivaQuery = null;
		closeQuietly(lastLineQuery); lastLineQuery = null;
		closeQuietly(verifactuQuery); verifactuQuery = null;
		closeQuietly(orderLinkQuery); orderLinkQuery = null;
		closeQuietly(orderUpdateStatement); orderUpdateStatement = null;
		closeQuietly(orderLineUpdateStatement); orderLineUpdateStatement = null;
		closeQuietly(cashCloseChecker);
		closeQuietly(articleLookup);
		closeQuietly(buffer);
		closeQuietly(ticketEvents);
		closeQuietly(yearCalculator);
		closeQuietly(poster);
	}

}	// class TicketLineTable
