/*
 * Runs the DEPURAR_OPERHORAS procedure with the worker filter and cutoff date from its options
 * panel, which the constructor creates once the superclass is set up; prepareQuery binds the two
 * values in that order.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HoursDebugWindow extends QueryTask {

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("CALL DEPURAR_OPERHORAS (?,?)");
        statement.setObject(1, options.workerFilter.getObject());
        statement.setObject(2, options.cutoffDate.getObject());
        return statement;
    }

    private WorkerLogCleanupPanel options;

    public HoursDebugWindow(AppContext2 app, AccountingParams parentModule) {
        super(app, parentModule, "Depuración del registro horario");
        options = new WorkerLogCleanupPanel(this);
    }

}
