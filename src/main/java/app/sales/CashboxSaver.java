/*
 * Writes the header row in CAJASPVH for one cashbox, keyed by store, number and date. Before it
 * inserts a new header, it deletes the same cashbox's latest earlier header if no ticket,
 * delivery, collection, payment or count row refers to that earlier date. Every save ends by
 * throwing if a header for a later date already exists. Statements are prepared on first use,
 * cached in fields and released by close. The insert also stores five VAT rates read through an
 * ExchangeRates helper.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class CashboxSaver extends Procedure {
	private PreparedStatement insertStmt;
	private PreparedStatement updateStmt;
	private PreparedStatement deleteStmt;
	private PreparedStatement ticketsStmt;
	private PreparedStatement salbStmt;
	private PreparedStatement cobStmt;
	private PreparedStatement cpvStmt;
	private PreparedStatement openStmt;
	private PreparedStatement prevDateStmt;
	private PreparedStatement followStmt;
	private ExchangeRates vatRates;

	/**
	 * Parameters arrive as store, number and date, in that order. This path always inserts, unlike
	 * saveCashbox, which tries an update first.
	 */
	@Override public void execute(XArray params) throws SQLException {
		Iterator<Object> iterator= params.iterator();
		Integer store= (Integer) iterator.next();
		Integer number= (Integer) iterator.next();
		XDate date= XDate.get(iterator.next());
		assert !iterator.hasNext();
		insertCashbox(store, number, date);
		// The later-header check runs after the insert, so the new row is already written when
		// this throws.
		checkNoLater(store, number, date);
	}

	/**
	 * Tries to update the day's header and inserts it only when the update affects no row.
	 */
	public void saveCashbox(Integer store, Integer number, XDate date) throws SQLException {
		if (updateStmt==null)
			updateStmt= prepare("UPDATE CAJASPVH WHERE ALMACEN=? AND NUMERO=? "
					+ "AND FECHA=?");
		int index= 1;
		updateStmt.setObject(index++, store);
		updateStmt.setObject(index++, number);
		updateStmt.setObject(index++, date);
		if (updateStmt.executeUpdate()==0)
			insertCashbox(store, number, date);
		// The later-header check runs whichever branch was taken.
		checkNoLater(store, number, date);
	}

	private void insertCashbox(Integer store, Integer number, XDate date) throws SQLException {
		// The earlier empty header is removed before the new one is added, so it goes even if the
		// insert then fails.
		removeIfEmpty(store, number, date);
		if (insertStmt==null) {
			StringBuilder sql= new StringBuilder();
			sql.append("INSERT INTO CAJASPVH "
				+"(ALMACEN,NUMERO,FECHA");
			// The columns IVAPOR1 to IVAPOR5 follow the three key columns, giving eight
			// placeholders in all.
			for (int rate=1; rate<=5; ++rate)
				sql.append(",IVAPOR").append(rate);
			sql.append(") VALUES (?,?,?");
			for (int rate=1; rate<=5; ++rate)
				sql.append(",?");
			sql.append(")");
			insertStmt= prepare(sql.toString());
		}
		int index= 1;
		insertStmt.setObject(index++, store);
		insertStmt.setObject(index++, number);
		insertStmt.setObject(index++, date);
		// Parameters 4 to 8 take VAT rates 1 to 5 in order.
		for (int rate=1; rate<=5; ++rate)
			insertStmt.setObject(index++, vatRate(rate) );
		insertStmt.executeUpdate();
	}

	private void removeIfEmpty(Integer store, Integer number, XDate date) throws SQLException {
		XDate previousDate= findPreviousDate(store, number, date);
		if (previousDate!=null && !hasDependentRecords(store, number, previousDate) )
			deleteCashbox(store, number, previousDate);
	}

	/**
	 * Returns the latest header date before the given one for the same store and number, or null
	 * when there is none. The descending order and fetch size of 1 put that date in the first row.
	 */
	private XDate findPreviousDate(Integer store, Integer number, XDate date) throws SQLException {
		if (prevDateStmt==null) {
			prevDateStmt= prepare(
				"SELECT EXCLUSIVE FECHA FROM CAJASPVH WHERE FECHA<? "
					+"ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC "
					+"INDEX ALMACEN=?,NUMERO=?,FECHA>?" );
			prevDateStmt.setFetchSize(1);
		}
		int index= 1;
		// The first parameter fills the WHERE date and the next three fill the INDEX clause.
		prevDateStmt.setObject(index++, date);
		prevDateStmt.setObject(index++, store);
		prevDateStmt.setObject(index++, number);
		prevDateStmt.setObject(index++, date);
		ResultSet rs= prevDateStmt.executeQuery();
		return rs.next()? (XDate) rs.getObject("FECHA"): null;
	}

	private boolean hasDependentRecords(Integer store, Integer number, XDate date) throws SQLException {
		// openStmt is prepared last, so it stays null until all five checks exist, and all five
		// are prepared again if any one fails.
		if (openStmt==null) {
			ticketsStmt= prepareCheck("TICKETS", "CAJA");
			salbStmt= prepareCheck("CAJASALB", "NUMERO");
			cobStmt= prepareCheck("CAJASCOB", "NUMERO");
			cpvStmt= prepareCheck("CAJASCPV", "NUMERO");
			openStmt= prepareCheck("CAJASPVA", "NUMERO");
		}
		// The checks stop at the first table that has a matching row.
		return exists(ticketsStmt, store, number, date)
			|| exists(salbStmt, store, number, date)
			|| exists(cobStmt, store, number, date)
			|| exists(cpvStmt, store, number, date)
			|| exists(openStmt, store, number, date);
	}

	/**
	 * The table and column names are joined into the SQL text. TICKETS keys the cashbox by CAJA,
	 * the other tables by NUMERO.
	 */
	private PreparedStatement prepareCheck(String table, String cashboxColumn) throws SQLException {
		PreparedStatement statement= prepare(
			"SELECT FECHA FROM "+table+" "
				+"ORDER BY ALMACEN,"+cashboxColumn+",FECHA "
				+"INDEX ALMACEN=?,"+cashboxColumn+"=?,FECHA=?" );
		statement.setFetchSize(1);
		return statement;
	}

	/**
	 * Only whether any row matches matters. The row's content is never read.
	 */
	private boolean exists(PreparedStatement statement, Integer store, Integer number, XDate date) throws SQLException {
		int index= 1;
		statement.setObject(index++, store);
		statement.setObject(index++, number);
		statement.setObject(index++, date);
		return statement.executeQuery().next();
	}

	private void deleteCashbox(Integer store, Integer number, XDate date) throws SQLException {
		if (deleteStmt==null)
			deleteStmt= prepare("DELETE FROM CAJASPVH "
					+ "WHERE ALMACEN=? AND NUMERO=? AND FECHA=?");
		int index= 1;
		deleteStmt.setObject(index++, store);
		deleteStmt.setObject(index++, number);
		deleteStmt.setObject(index++, date);
		// A delete that affects no row throws instead of going on with the insert.
		if (deleteStmt.executeUpdate()==0)
			throw new SQLException("No se ha podido borrar la caja vac\u00eda.");
	}

	/**
	 * Throws when any header of the same store and number has a date after the given one.
	 */
	private void checkNoLater(Integer store, Integer number, XDate date) throws SQLException {
		if (followStmt==null) {
			followStmt= prepare(
				"SELECT ALMACEN FROM CAJASPVH WHERE FECHA>? "
					+"ORDER BY ALMACEN,NUMERO,FECHA "
					+"INDEX ALMACEN=?,NUMERO=?,FECHA>?" );
			followStmt.setFetchSize(1);
		}
		int index= 1;
		followStmt.setObject(index++, date);
		followStmt.setObject(index++, store);
		followStmt.setObject(index++, number);
		followStmt.setObject(index++, date);
		if (followStmt.executeQuery().next())
			throw new SQLException("Hay una caja posterior.");
	}

	/**
	 * The rate helper is created and attached on first use and then reused for every rate.
	 */
	private BigDecimal vatRate(int rate) throws SQLException {
		if (vatRates==null) {
			vatRates= new ExchangeRates();
			vatRates.attach(this);
		}
		return vatRates.getRate(rate);
	}

	/**
	 * Each statement is nulled after closing, so the next use prepares it again.
	 */
	@Override public void close() {
		closeQuietly(insertStmt);
		insertStmt= null;
		closeQuietly(updateStmt);
		updateStmt= null;
		closeQuietly(deleteStmt);
		deleteStmt= null;
		closeQuietly(ticketsStmt);
		ticketsStmt= null;
		closeQuietly(salbStmt);
		salbStmt= null;
		closeQuietly(cobStmt);
		cobStmt= null;
		closeQuietly(cpvStmt);
		cpvStmt= null;
		closeQuietly(openStmt);
		openStmt= null;
		closeQuietly(prevDateStmt);
		prevDateStmt= null;
		closeQuietly(followStmt);
		followStmt= null;
		closeQuietly(vatRates);
	}

}
