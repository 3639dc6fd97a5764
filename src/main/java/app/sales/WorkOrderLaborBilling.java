/*
 * Keeps a work order's labor total PREFACMOB in TRABAJOS in step as its labor lines are inserted,
 * updated or deleted. Each write first calls loadWorkOrder, which reads the order, rejects
 * cancelled or invoiced orders and copies the stored total into the parent row. The superclass
 * write runs next. accumulateLabor then applies the line amount, writes the new total back and,
 * for orders in situation 2 with no IMPORTEFAC, posts the same amount to the client's PDTFACT
 * balance. The order fields read by loadWorkOrder are kept for postAccounting.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WorkOrderLaborBilling extends AbstractLineEditor {
    private PreparedStatement selectStatement;
    private PreparedStatement updateStatement;
    private AccountBalanceUpdater accounting;
    /**
     * Order fields set by each loadWorkOrder call and read by postAccounting during the same
     * write.
     */
    private Integer clientId;
    private String situation;
    private BigDecimal exchangeRate;
    private boolean invoiced;

    @Override
    protected void defineRowType(SQLRowType rowType) {
        super.defineRowType(rowType);
        rowType.add("PREFACMOB", 3);
    }

    private void loadWorkOrder(SQLRow detail) throws SQLException {
        if (selectStatement == null) {
            String sql = "SELECT EXCLUSIVE " +
                "CLIENTE,SITUACION,CAMBIO,IMPORTEFAC,PREFACMOB,FACANYO " +
                "FROM TRABAJOS " +
                "WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";
            selectStatement = prepare(sql);
        }
        selectStatement.setObject(1, detail.get("ANYO"));
        selectStatement.setObject(2, detail.get("DEPARTAMENTO"));
        selectStatement.setObject(3, detail.get("NUMERO"));
        ResultSet rs = selectStatement.executeQuery();
        rs.next();
        clientId = (Integer) rs.getObject("CLIENTE");
        situation = rs.getString("SITUACION");
        exchangeRate = rs.getBigDecimal("CAMBIO");
        invoiced = (null != rs.getBigDecimal("IMPORTEFAC"));

        // Situation 3 or a non-null FACANYO blocks any change to the order's lines.
        if (situation.equals("3")) {
            throw new SQLException("El trabajo está anulado.");
        }
        if (rs.getObject("FACANYO") != null) {
            throw new SQLException("El trabajo está facturado.");
        }
        // The total is reloaded on every write, so accumulateLabor starts from the stored value.
        getParentRow().set("PREFACMOB", rs);
    }

    @Override
    public void insertRow() throws SQLException {
        loadWorkOrder(getRow());
        super.insertRow();
        accumulateLabor(getRow());
    }

    @Override
    public void updateRow() throws SQLException {
        // An update takes off the old line (buffer row) and then adds the new one: a line going
        // from 5 to 3 hours first counts -5 hours, then +3.
        loadWorkOrder(getBufferRow());
        super.updateRow();
        accumulateLabor(getBufferRow());
        accumulateLabor(getRow());
    }

    @Override
    public void deleteRow() throws SQLException {
        // A delete applies only the old line, with its hours negated.
        loadWorkOrder(getBufferRow());
        super.deleteRow();
        accumulateLabor(getBufferRow());
    }

    private void accumulateLabor(SQLRow detail) throws SQLException {
        BigDecimal horas = detail.getBigDecimal("HORAS");
        BigDecimal precio = detail.getBigDecimal("PRECIO");
        BigDecimal descuento = detail.getBigDecimal("DESCUENTO");
        // Row identity decides the sign: the buffer row holds the old values, so its hours are
        // negated before the amount is computed.
        if (detail == getBufferRow()) {
            horas = horas.negate();
        } else {
            assert detail == getRow();
        }
        BigDecimal importe = AmountMath.applyDiscount(horas, precio, descuento);
        BigDecimal labor = getParentRow().getBigDecimal("PREFACMOB").add(importe);
        getParentRow().set("PREFACMOB", labor);

        if (updateStatement == null) {
            String sql = "UPDATE TRABAJOS SET PREFACMOB=? " +
                "WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";
            updateStatement = prepare(sql);
        }
        int col = 1;
        updateStatement.setObject(col++, labor);
        updateStatement.setObject(col++, detail.get("ANYO"));
        updateStatement.setObject(col++, detail.get("DEPARTAMENTO"));
        updateStatement.setObject(col++, detail.get("NUMERO"));
        // Zero updated rows throws.
        int n = updateStatement.executeUpdate();
        if (n == 0) {
            throw new SQLException();
        }
        postAccounting(importe);
    }

    private void postAccounting(BigDecimal amount) throws SQLException {
        // Only orders in situation 2 without IMPORTEFAC are posted; the amount keeps the sign it
        // got in accumulateLabor.
        if (!invoiced && "2".equals(situation)) {
            if (accounting == null) {
                accounting = new AccountBalanceUpdater();
                accounting.attach(this);
            }
            accounting.updateBalance("C", clientId, "PDTFACT", exchangeRate, amount);
        }
    }

    @Override
    public void close() {
        super.close();
        closeQuietly(selectStatement);
        selectStatement = null;
        closeQuietly(updateStatement);
        updateStatement = null;
        closeQuietly(accounting);
    }
}
