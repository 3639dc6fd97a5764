/*
 * Keeps a work order's materials total PREFACMAT in TRABAJOS in step as its material lines are
 * inserted, updated or deleted. Every write begins with loadWorkOrder, which reads the order,
 * refuses cancelled or invoiced orders and copies the stored total into the parent row. The
 * superclass write follows. accumulateMaterials then applies the line amount, stores the new total
 * and, for orders in situation 2 with no IMPORTEFAC, posts the same amount to the client's PDTFACT
 * balance. Client, situation, exchange rate and invoiced flag are kept in fields for
 * postAccounting.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public
class WorkOrderMaterialBilling extends AbstractLineEditor
{
    private PreparedStatement selectStatement;
    private PreparedStatement updateStatement;
    private AccountBalanceUpdater accounting;
    /**
     * Order fields refreshed by each loadWorkOrder call and used by postAccounting in the same
     * write.
     */
    private Integer clientId;
    private String situation;
    private BigDecimal exchangeRate;
    private boolean invoiced;

    @Override
    protected void defineRowType(SQLRowType rowType)
    {
        super.defineRowType(rowType);
        rowType.add("PREFACMAT", 3);
    }

    private void loadWorkOrder(SQLRow detail) throws SQLException {
        if (selectStatement == null) {
            String sql = "SELECT EXCLUSIVE "+
                "CLIENTE,SITUACION,CAMBIO,IMPORTEFAC,PREFACMAT,FACANYO "+
                "FROM TRABAJOS "+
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

        // Situation 3 or a non-null FACANYO means the order's lines may no longer change.
        if (situation.equals("3")) {
            throw new SQLException("El trabajo está anulado.");
        }
        if (rs.getObject("FACANYO") != null) {
            throw new SQLException("El trabajo está facturado.");
        }
        // The total is reloaded on every write, so accumulateMaterials adds to the stored value.
        getParentRow().set("PREFACMAT", rs);
    }

    @Override
    public void insertRow() throws SQLException {
        loadWorkOrder(getRow());
        super.insertRow();
        accumulateMaterials(getRow());
    }

    @Override
    public void updateRow() throws SQLException
    {
        // An update removes the old line (buffer row) and then adds the new one: 4 units changed
        // to 6 count -4 units, then +6.
        loadWorkOrder(getBufferRow());
        super.updateRow();
        accumulateMaterials(getBufferRow());
        accumulateMaterials(getRow());
    }

    @Override
    public void deleteRow() throws SQLException
    {
        // A delete applies only the old line, with its units negated.
        loadWorkOrder(getBufferRow());
        super.deleteRow();
        accumulateMaterials(getBufferRow());
    }

    private void accumulateMaterials(SQLRow detail) throws SQLException {
        BigDecimal units = detail.getBigDecimal("UNIDADES");
        BigDecimal price = detail.getBigDecimal("PRECIO");
        BigDecimal discount = detail.getBigDecimal("DESCUENTO");
        // Row identity decides the sign: the buffer row holds the old values, so its units are
        // negated before the amount is computed.
        if (detail == getBufferRow()) {
            units = units.negate();
        } else {
            assert detail == getRow();
        }
        BigDecimal importe = AmountMath.applyDiscount(units, price, discount);
        BigDecimal materials = getParentRow().getBigDecimal("PREFACMAT").add(importe);
        getParentRow().set("PREFACMAT", materials);

        if (updateStatement == null) {
            String sql = "UPDATE TRABAJOS SET PREFACMAT=? "+
                "WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";
            updateStatement = prepare(sql);
        }
        int col = 1;
        updateStatement.setObject(col++, materials);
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
        // Only orders in situation 2 without IMPORTEFAC are posted; the amount keeps its sign, so
        // removed lines are posted as well.
        if (!invoiced && "2".equals(situation)) {
            if (accounting == null) {
                accounting = new AccountBalanceUpdater();
                accounting.attach(this);
            }
            accounting.updateBalance("C", clientId, "PDTFACT", exchangeRate, amount);
        }
    }

    @Override
    public void close()
    {
        super.close();
        closeQuietly(selectStatement);
        selectStatement = null;
        closeQuietly(updateStatement);
        updateStatement = null;
        closeQuietly(accounting);
    }
}
