/*
 * Runs the DEPURAR_COMPRAS procedure with seven values from its options dialog: the year field,
 * the supplier and the five document-kind checkboxes.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PurchaseDebugWindow extends QueryTask {

    public PurchaseDebugWindow(AppContext2 context, AccountingParams params) {
        super(context, params, "Depuración de compras");
    }

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
        // Parameter order must match the procedure: year, supplier, then the checkboxes in the
        // order they are laid out.
        PreparedStatement statement = connection.prepareStatement("CALL DEPURAR_COMPRAS (?,?,?,?,?,?,?)");
        int index = 1;
        statement.setObject(index++, options.headerField.getObject());
        statement.setObject(index++, options.supplierField.getObject());
        statement.setObject(index++, options.invoicesAndNotes.getObject());
        statement.setObject(index++, options.pendingNotes.getObject());
        statement.setObject(index++, options.receivedOrders.getObject());
        statement.setObject(index++, options.pendingOrders.getObject());
        statement.setObject(index++, options.purchaseOffers.getObject());
        return statement;
    }

    /**
     * Created when field initializers run, right after the superclass constructor, with this
     * window as owner.
     */
    private PurchaseDebugOptions options = new PurchaseDebugOptions(this);
}
