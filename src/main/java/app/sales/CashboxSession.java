/*
 * Builds one result row describing a cashbox for a given date. It locks CAJASPVH, then reads the
 * cashbox's settings with joins to series, client, card bank and print formats. It also reads the
 * touch-screen family and article layout when asked. It then sets flags for a cash count being
 * due, parked tickets, pending orders and tax-reporting status. The tax helper is chosen from
 * VatConfig when the connection is set. Statements are prepared on first use and reused across
 * loads.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Loads one cashbox's settings and closing status into a single row. The row is handed out once
 * through nextRow after closeCashbox finishes.
 */
public class CashboxSession extends Procedure {
	private PreparedStatement lockStmt;
	private PreparedStatement loadStmt;
	private PreparedStatement spareStmt;
	private PreparedStatement lastCountStmt;
	private PreparedStatement tactilStmt;
	private PreparedStatement familiesStmt;
	private PreparedStatement articlesStmt;
	private PreparedStatement parkedStmt;
	private PreparedStatement ordersStmt;
	private PreparedStatement ticketsStmt;
	private PreparedStatement cobStmt;
	private PreparedStatement cpvStmt;
	/**
	 * Set only when the tax configuration is a VeriFactu code. When both helpers exist, checkTax
	 * uses this one.
	 */
	private VerifactuRecorder taxCalculator;
	/**
	 * Set only when the tax configuration is a TicketBAI code.
	 */
	private TbaiQueueProcessor taxReporter;
	/**
	 * Set only after every step of closeCashbox finishes. nextRow clears it.
	 */
	private boolean ready;

	/**
	 * The same row is refilled on every load, so a row returned by nextRow changes when the
	 * session loads again.
	 */
	private final SQLRow result = createRow(FIELD_TYPES);

	@Override public void setConnection(Connection connection) {
		super.setConnection(connection);
		// Both checks run on the same code independently, so the two helpers may exist together.
		Integer taxConfig= VatConfig.findTaxConfig(this);
		if (VatConfig.isVeriFactuCode(taxConfig) ) {
			taxCalculator= new VerifactuRecorder();
			taxCalculator.attach(this);
		}
		if (VatConfig.isTicketBaiCode(taxConfig) ) {
			taxReporter= new TbaiQueueProcessor();
			taxReporter.attach(this);
		}
	}

	@Override public void execute(XArray params) throws SQLException {
		Iterator<Object> iterator= params.iterator();
		Integer store= (Integer) iterator.next();
		Integer number= (Integer) iterator.next();
		XDate date= XDate.get(iterator.next());
		// The fourth parameter is unboxed to boolean, so a null there throws NullPointerException.
		boolean tactile= (boolean) iterator.next();
		assert !iterator.hasNext();
		closeCashbox(store, number, date, tactile);
	}

	/**
	 * The order matters: checkOrders reads PEDSERIE, which loadCashbox writes into the row, and
	 * the lock comes before any read of the header table.
	 */
	public void closeCashbox(Integer store, Integer number, XDate date, boolean tactile) throws SQLException {
		lockTable();
		loadCashbox(store, number, date, tactile);
		checkCashCount(store, number, date);
		loadParked(store, number);
		checkOrders();
		checkTax();
		ready= true;
	}

	private void lockTable() throws SQLException {
		if (lockStmt==null)
			lockStmt= prepare("LOCK TABLE CAJASPVH IN EXCLUSIVE MODE");
		lockStmt.executeUpdate();
	}

	/**
	 * All tables are named in one statement. The joins to series, client, contact, ticket format,
	 * invoice format and delivery format are inner joins, so a missing row in any of them yields
	 * no row. The card-bank join is outer, so BT.NOMBRE is null when no card bank is set.
	 */
	private void loadCashbox(Integer store, Integer number, XDate date, boolean tactile) throws SQLException {
		if (loadStmt==null) {
			loadStmt= prepare("SELECT H.FECHA,VENSERIE,VS.NOMBRE,"
				+ "XVENSERIE,PEDSERIE,CLIENTE,CX.NOMBREF,CX.OBSERV,C.ALBVALOR,C.NCOPIASA,C.NCOPIASF,"
				+ "TARIFACLI,IVAFIJO,CBGUARDAR,CAJASCOB,RECALCULAR,"
				+ "PRNDIRECTO,ABRIRCAJON,NUMCOPIAS,"
				+ "BANTARJETA,BT.NOMBRE,FORTICKET,FT.IMPRESORA,FT.IMPRECAJON,"
				+ "FORVENFAC,FF.IMPRESORA,FORVENALB,FA.IMPRESORA,"
				+ "VISOR,VISORX,VISORY,VISORW,VISORH,TACTIL,TACTILNUM,"
				+ "BALANZADIR,BALANZAPTO "
				+ "FROM CAJASPV,CAJASPVH H,IVASREP ST,VENSERIES VS,CLIENTES C,"
					+ "CONTACTOS CX,BANTARJETAS BT,FORTICKETS FT,"
					+ "FORVENFAC FF,FORVENALB FA "
				+ "WHERE ALMACEN=? AND NUMERO=? "
		// outer join: the day's header row may not exist yet (EXISTE)
				+ "AND ALMACEN*=H.ALMACEN AND NUMERO*=H.NUMERO "
				+ "AND ?*=H.FECHA "
				+ "AND IVASTIC=ST.CODIGO AND CLIENTE=C.CODIGO "
					+ "AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO "
				+ "AND VENSERIE=VS.CODIGO AND BANTARJETA*=BT.CODIGO "
					+ "AND FORTICKET=FT.CODIGO "
					+ "AND FORVENFAC=FF.CODIGO AND FORVENALB=FA.CODIGO");
		}
		int cursor= 1;
		loadStmt.setObject(cursor++, store);
		loadStmt.setObject(cursor++, number);
		loadStmt.setObject(cursor++, date);
		ResultSet rs= loadStmt.executeQuery();
		// This is reached when the cashbox or any required joined row is missing.
		if (!rs.next())
			throw new SQLException("No se ha encontrado: Caja");
		// With the outer join, H.FECHA is null when no header exists for that date, and that null
		// becomes EXISTE false.
		result.set("EXISTE", rs.getObject("H.FECHA")!=null);
		result.set("VENSERIE", rs);
		result.set("VS.NOMBRE", rs);
		result.set("XVENSERIE", rs);
		result.set("PEDSERIE", rs);
		result.set("CLIENTE", rs);
		// The row field C.NOMBRE takes its value from the column CX.NOMBREF. C.OBSERV below is
		// filled from CX.OBSERV the same way.
		result.set("C.NOMBRE", rs, "CX.NOMBREF");
		result.set("C.ALBVALOR", rs);
		result.set("C.NCOPIASA", rs);
		result.set("C.NCOPIASF", rs);
		result.set("C.OBSERV", rs, "CX.OBSERV");
		result.set("TARIFACLI", rs);
		result.set("IVAFIJO", rs);
		result.set("CBGUARDAR", rs);
		result.set("CAJASCOB", rs);
		result.set("RECALCULAR", rs);
		result.set("PRNDIRECTO", rs);
		result.set("ABRIRCAJON", rs);
		result.set("NUMCOPIAS", rs);
		result.set("BANTARJETA", rs);
		result.set("BT.NOMBRE", rs);
		result.set("FORTICKET", rs);
		result.set("FT.IMPRESORA", rs);
		result.set("FT.IMPRECAJON", rs);
		result.set("FORVENFAC", rs);
		result.set("FF.IMPRESORA", rs);
		result.set("FORVENALB", rs);
		result.set("FA.IMPRESORA", rs);
		result.set("VISOR", rs);
		result.set("VISORX", rs);
		result.set("VISORY", rs);
		result.set("VISORW", rs);
		result.set("VISORH", rs);
		result.set("TACTILNUM", rs);
		result.set("BALANZADIR", rs);
		result.set("BALANZAPTO", rs);
		// The touch-screen code is read only when the caller asks for it. Otherwise null clears
		// the layout fields.
		Integer tactileCode= tactile? (Integer) rs.getObject("TACTIL"): null;
		loadTactile(tactileCode);
	}

	private void loadTactile(Integer tactileCode) throws SQLException {
		ResultSet rs;
		// The row is reused between loads, so these fields are nulled to drop a previous load's
		// layout.
		if (tactileCode==null) {
			result.setNull("ARTANCHURA");
			result.setNull("ARTALTURA");
			result.setNull("FAMILIAS");
			return;
		}
		if (tactilStmt==null)
			tactilStmt= prepare("SELECT ARTANCHURA,ARTALTURA FROM PVTACTIL "
					+ "WHERE CODIGO=?");
		tactilStmt.setObject(1, tactileCode);
		rs= tactilStmt.executeQuery();
		rs.next();
		result.set("ARTANCHURA", rs);
		result.set("ARTALTURA", rs);
		if (familiesStmt==null)
			familiesStmt= prepare("SELECT FAMILIA,NOMBRE FROM PVFAMILIAS "
				+ "ORDER BY TACTIL,FAMILIA INDEX TACTIL=?");
		if (articlesStmt==null)
			articlesStmt= prepare("SELECT ARTICULO,A.NOMBRE,FOTO,F.FOTO "
					+ "FROM PVARTICULOS,ARTICULOS A,ARTFOTOS F "
					+ "WHERE ARTICULO=A.CODIGO AND ARTICULO*=F.ARTICULO "
					+ "ORDER BY TACTIL,FAMILIA,LINEA "
					+ "INDEX TACTIL=?,FAMILIA=?");
		// Parameter 1 of the article query is bound once here. Parameter 2 changes for each family
		// in the loop.
		familiesStmt.setObject(1, tactileCode);
		articlesStmt.setObject(1, tactileCode);
		ResultSet familiesRs= familiesStmt.executeQuery();
		XArray families= new XArray();
		while (familiesRs.next()) {
			// each family: its name followed by article code, name and photo triples
			XArray family;
			family= new XArray();
			families.add(family);
			family.add(familiesRs.getString("NOMBRE"));
			articlesStmt.setObject(2, familiesRs.getString("FAMILIA"));
			rs= articlesStmt.executeQuery();
			while (rs.next()) {
				family.add(rs.getString("ARTICULO"));
				family.add(rs.getString("A.NOMBRE"));
				// Each article adds exactly three entries, with the photo null unless the FOTO
				// flag is set. A family with two articles becomes a seven-entry array: name, then
				// two triples.
				family.add(!rs.getBoolean("FOTO")? null: rs.getObject("F.FOTO"));
			}
		}
		// An empty layout is stored as null, not as an empty array.
		if (families.isEmpty())
			result.setNull("FAMILIAS");
		else
			result.set("FAMILIAS", families);
	}

	/**
	 * ARQUEAR is false when the latest count is on the given date. Otherwise it is true if a
	 * ticket, collection or payment row falls after the last count and before the date. With no
	 * count at all, lastDate and lastTime stay null and are bound as nulls.
	 */
	private void checkCashCount(Integer store, Integer number, XDate date) throws SQLException {
		XDate lastDate= null;
		XTime lastTime= null;
		ResultSet rs= queryLastCount(store, number);
		if (rs.next() ) {
			lastDate= (XDate) rs.getObject("FECHA");
			lastTime= (XTime) rs.getObject("HORA");
			if (date.equals(lastDate) ) {
				result.set("ARQUEAR", false);
				return;
			}
		}
		// ticketsStmt is prepared last of the three, so it marks that all are ready.
		if (ticketsStmt==null) {
			cobStmt= prepareMovements("CAJASCOB", "NUMERO");
			cpvStmt= prepareMovements("CAJASCPV", "NUMERO");
			ticketsStmt= prepareMovements("TICKETS", "CAJA");
		}
		result.set("ARQUEAR", 
				hasMovementAfter(ticketsStmt, store, number, lastDate, lastTime, date)
				|| hasMovementAfter(cobStmt, store, number, lastDate, lastTime, date)
				|| hasMovementAfter(cpvStmt, store, number, lastDate, lastTime, date) );
	}

	/**
	 * The descending order on date and time puts the most recent count first.
	 */
	private ResultSet queryLastCount(Integer store, Integer number) throws SQLException {
		if (lastCountStmt==null) {
			lastCountStmt=
				prepare("SELECT FECHA,HORA FROM CAJASPVA "
					+ "ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC,HORA DESC "
					+ "INDEX ALMACEN=?,NUMERO=?");
			lastCountStmt.setFetchSize(1);
		}
		lastCountStmt.setObject(1, store);
		lastCountStmt.setObject(2, number);
		return lastCountStmt.executeQuery();
	}

	private PreparedStatement prepareMovements(String table, String cashboxColumn) throws SQLException {
		// A movement counts if it lies after the last count's date, or on that date at a later
		// hour, and strictly before the session date.
		PreparedStatement statement= prepare(
			"SELECT FECHA,HORA FROM "+table
			+" WHERE (FECHA>? OR FECHA=? AND HORA>?) AND FECHA<? "
			+"ORDER BY ALMACEN,"+cashboxColumn+",FECHA "
			+"INDEX ALMACEN=?,"+cashboxColumn+"=?,FECHA>?" );
		statement.setFetchSize(1);
		return statement;
	}

	/**
	 * Seven values are bound in placeholder order: three for the after-count test, then the
	 * session date, then store, number and lastDate for the INDEX clause.
	 */
	private boolean hasMovementAfter(PreparedStatement statement, Integer store, Integer number, XDate lastDate, XTime lastTime, XDate date) throws SQLException {
		int index= 1;
		statement.setObject(index++, lastDate);
		statement.setObject(index++, lastDate);
		statement.setObject(index++, lastTime);
		statement.setObject(index++, date);
		statement.setObject(index++, store);
		statement.setObject(index++, number);
		statement.setObject(index++, lastDate);
		return statement.executeQuery().next();
	}

	/**
	 * APARCADOS is true when the cashbox has at least one ticket of type 'A'.
	 */
	private void loadParked(Integer store, Integer number) throws SQLException {
		if (parkedStmt==null) {
			parkedStmt=
				prepare("SELECT ANYO FROM TICKETS WHERE TIPO='A' "
					+ "ORDER BY ALMACEN,CAJA,FECHA "
					+ "INDEX ALMACEN=?,CAJA=?");
			parkedStmt.setFetchSize(1);
		}
		int index= 1;
		parkedStmt.setObject(index++, store);
		parkedStmt.setObject(index++, number);
		result.set("APARCADOS", parkedStmt.executeQuery().next());
	}

	/**
	 * With no order series on the cashbox, PEDIDOS is false and no query runs.
	 */
	private void checkOrders() throws SQLException {
		String series= result.getString("PEDSERIE");
		if (series==null)
			result.set("PEDIDOS", false);
		else {
			if (ordersStmt==null) {
				ordersStmt=
					prepare("SELECT SERIE FROM VENPEDIDOS,VENPEDTPV T "
						+ "WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE AND NUMERO*=T.NUMERO"
						+ " AND T.TICKET=NULL "
						+ "ORDER BY SERIE,SERVIDO,FPEDIDO,NUMERO "
						+ "INDEX SERIE=?,SERVIDO=FALSE");
				ordersStmt.setFetchSize(1);
			}
			ordersStmt.setObject(1, series);
			result.set("PEDIDOS", ordersStmt.executeQuery().next());
		}
	}

	/**
	 * The VeriFactu helper is used first. With neither helper, TRIBERROR and TRIBPDTES are not
	 * written, so the row keeps whatever values it already held.
	 */
	private void checkTax() throws SQLException {
		SQLRow status;
		if (taxCalculator!=null) {
			taxCalculator.processPendingRecords();
			status= taxCalculator.nextRow();
			result.set("TRIBERROR", !status.isNull("ERROR") );
			// A nonzero PENDIENTE count becomes TRIBPDTES true.
			result.set("TRIBPDTES", status.getInt("PENDIENTE")!=0);
		} else if (taxReporter!=null) {
			taxReporter.refreshStatus();
			status= taxReporter.nextRow();
			result.set("TRIBERROR", !status.isNull("ERROR") );
			result.set("TRIBPDTES", status.getInt("PENDIENTE")!=0);
		}
	}

	/**
	 * Returns the row once per completed closeCashbox and null on every later call until the next
	 * one.
	 */
	@Override public SQLRow nextRow() {
		boolean wasReady= ready;
		ready= false;
		return wasReady? result: null;
	}

	/**
	 * Statements are nulled so they are prepared again on next use. The tax helpers are closed but
	 * their fields are kept.
	 */
	@Override public void close() {
		closeQuietly(lockStmt);
		lockStmt= null;
		closeQuietly(loadStmt);
		loadStmt= null;
		closeQuietly(spareStmt);
		spareStmt= null;
		closeQuietly(lastCountStmt);
		lastCountStmt= null;
		closeQuietly(cobStmt);
		cobStmt= null;
		closeQuietly(cpvStmt);
		cpvStmt= null;
		closeQuietly(tactilStmt);
		tactilStmt= null;
		closeQuietly(familiesStmt);
		familiesStmt= null;
		closeQuietly(articlesStmt);
		articlesStmt= null;
		closeQuietly(ticketsStmt);
		ticketsStmt= null;
		closeQuietly(parkedStmt);
		parkedStmt= null;
		closeQuietly(ordersStmt);
		ordersStmt= null;
		closeQuietly(taxCalculator);
		closeQuietly(taxReporter);
	}

	/**
	 * Defines every field of the result row, with the names used by result.set and getString. The
	 * static block fills it during class initialization, before any instance's createRow uses it.
	 */
	private static final SQLRowType FIELD_TYPES= new SQLRowType();
	static {
		FIELD_TYPES.add("EXISTE", Types.BIT);
		FIELD_TYPES.add("VENSERIE", Types.CHAR);
		FIELD_TYPES.add("VS.NOMBRE", Types.CHAR);
		FIELD_TYPES.add("XVENSERIE", Types.BIT);
		FIELD_TYPES.add("PEDSERIE", Types.CHAR);
		FIELD_TYPES.add("ARQUEAR", Types.BIT);
		FIELD_TYPES.add("APARCADOS", Types.BIT);
		FIELD_TYPES.add("PEDIDOS", Types.BIT);
		FIELD_TYPES.add("TRIBERROR", Types.BIT);
		FIELD_TYPES.add("TRIBPDTES", Types.BIT);
		FIELD_TYPES.add("CLIENTE", Types.INTEGER);
		FIELD_TYPES.add("C.NOMBRE", Types.CHAR);
		FIELD_TYPES.add("C.ALBVALOR", Types.BIT);
		FIELD_TYPES.add("C.NCOPIASA", Types.INTEGER);
		FIELD_TYPES.add("C.NCOPIASF", Types.INTEGER);
		FIELD_TYPES.add("C.OBSERV", Types.CHAR);
		FIELD_TYPES.add("TARIFACLI", Types.BIT);
		FIELD_TYPES.add("IVAFIJO", Types.INTEGER);
		FIELD_TYPES.add("CBGUARDAR", Types.BIT);
		FIELD_TYPES.add("CAJASCOB", Types.BIT);
		FIELD_TYPES.add("RECALCULAR", Types.BIT);
		FIELD_TYPES.add("PRNDIRECTO", Types.BIT);
		FIELD_TYPES.add("ABRIRCAJON", Types.BIT);
		FIELD_TYPES.add("NUMCOPIAS", Types.INTEGER);
		FIELD_TYPES.add("BANTARJETA", Types.INTEGER);
		FIELD_TYPES.add("BT.NOMBRE", Types.CHAR);
		FIELD_TYPES.add("FORTICKET", Types.INTEGER);
		FIELD_TYPES.add("FT.IMPRESORA", Types.CHAR);
		FIELD_TYPES.add("FT.IMPRECAJON", Types.CHAR);
		FIELD_TYPES.add("FORVENFAC", Types.INTEGER);
		FIELD_TYPES.add("FF.IMPRESORA", Types.CHAR);
		FIELD_TYPES.add("FORVENALB", Types.INTEGER);
		FIELD_TYPES.add("FA.IMPRESORA", Types.CHAR);
		FIELD_TYPES.add("VISOR", Types.BIT);
		FIELD_TYPES.add("VISORX", Types.INTEGER);
		FIELD_TYPES.add("VISORY", Types.INTEGER);
		FIELD_TYPES.add("VISORW", Types.INTEGER);
		FIELD_TYPES.add("VISORH", Types.INTEGER);
		FIELD_TYPES.add("TACTILNUM", Types.BIT);
		FIELD_TYPES.add("BALANZADIR", Types.CHAR);
		FIELD_TYPES.add("BALANZAPTO", Types.INTEGER);
		FIELD_TYPES.add("ARTANCHURA", Types.INTEGER);
		FIELD_TYPES.add("ARTALTURA", Types.INTEGER);
		FIELD_TYPES.add("FAMILIAS", Types.ARRAY);
	}
}
