/*
 * Runs the DEPURAR_ALMACEN procedure with the year field and five checkbox values taken from its
 * options dialog.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class WarehouseDebugWindow extends QueryTask {

    public WarehouseDebugWindow(AppContext2 context, AccountingParams params) {
        super(context, params, "Depuración de almacén");
    }

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
        // Parameter order must match the procedure: year first, then the checkboxes in their
        // layout order.
        PreparedStatement statement = connection.prepareStatement("CALL DEPURAR_ALMACEN (?,?,?,?,?,?)");
        int index = 1;
        statement.setObject(index++, warehouseOptions.headerField.getObject());
        statement.setObject(index++, warehouseOptions.manufacturing.getObject());
        statement.setObject(index++, warehouseOptions.adjustments.getObject());
        statement.setObject(index++, warehouseOptions.transfers.getObject());
        statement.setObject(index++, warehouseOptions.unusedSeries.getObject());
        statement.setObject(index++, warehouseOptions.unusedArticles.getObject());
        return statement;
    }

    /**
     * Built by the field initializer right after the superclass constructor, with this window as
     * owner.
     */
    private WarehouseDebugOptions warehouseOptions = new WarehouseDebugOptions(this);
}
