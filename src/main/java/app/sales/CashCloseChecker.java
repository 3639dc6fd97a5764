/*
 * Validates closing a point-of-sale cash register. check runs three steps in a fixed order: the
 * register update, which throws when no CAJASPV row matches the warehouse and number; a date check
 * through a CashboxSaver attached to this procedure; and a rejection when a later count exists in
 * CAJASPVA. Both statements and the helper are created on first use and reused until close.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XTime;

public class CashCloseChecker extends Procedure {
    private PreparedStatement updateRegister;
    private PreparedStatement laterCountStmt;
    private CashboxSaver countChecker;

    /**
     * Throws when executeUpdate reports zero rows, so an unknown warehouse and number pair stops
     * check before the count and later-count steps run.
     */
    public void updateRegister(Integer warehouse, Integer number) throws SQLException {
        if (updateRegister == null)
            updateRegister = prepare("UPDATE CAJASPV WHERE ALMACEN=? AND NUMERO=?");
        updateRegister.setObject(1, warehouse);
        updateRegister.setObject(2, number);
        if (updateRegister.executeUpdate() == 0) throw new SQLException("No existe la caja.");
    }

    public void check(Integer warehouse, Integer number, XDate date, XTime time) throws SQLException {
        updateRegister(warehouse, number);
        verifyCounts(warehouse, number, date);
        if (hasLaterCount(warehouse, number, date, time)) throw new SQLException("Hay un arqueo posterior.");
    }

    private void verifyCounts(Integer warehouse, Integer number, XDate date) throws SQLException {
        if (countChecker == null) {
            countChecker = new CashboxSaver();
            countChecker.attach(this);
        }
        countChecker.saveCashbox(warehouse, number, date);
    }

    /**
     * Returns true as soon as the query yields one row; warehouse, number, date and time bind in
     * that order to the four markers of the INDEX clause.
     */
    public boolean hasLaterCount(Integer warehouse, Integer number, XDate date, XTime time) throws SQLException {
        if (laterCountStmt == null)
            laterCountStmt = prepare("SELECT ALMACEN FROM CAJASPVA ORDER BY ALMACEN,NUMERO,FECHA,HORA INDEX ALMACEN=?,NUMERO=?,FECHA>?,HORA>?");
        int index = 1;
        laterCountStmt.setObject(index++, warehouse);
        laterCountStmt.setObject(index++, number);
        laterCountStmt.setObject(index++, date);
        laterCountStmt.setObject(index++, time);
        return laterCountStmt.executeQuery().next();
    }

    /**
     * Closes and nulls both statements, so a later call on this instance prepares them again; the
     * helper is closed as well.
     */
    @Override
    public void close() {
        closeQuietly(updateRegister);
        updateRegister = null;
        closeQuietly(laterCountStmt);
        laterCountStmt = null;
        closeQuietly(countChecker);
    }
}
