/*
 * Runs automatic invoicing by calling the VENFACTURAS_AUTO stored procedure with the values from
 * the invoicing form, and shows each row it returns as progress.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class AutoInvoiceTask extends TaskBase {

    final AutoBillingDialog context;

    AutoInvoiceTask (AutoBillingDialog dialog) {
        super(dialog);
        context = dialog;
    }

    @Override
    public void execute () throws SQLException {
        // The fifteen placeholders are positional, so the setObject order below must match the
        // procedure's parameter order.
        try (PreparedStatement statement = getConnection().prepareStatement("CALL VENFACTURAS_AUTO (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            int index = 1;
            statement.setObject (index++, context.panel.client.getObject());
            statement.setObject (index++, context.panel.clientType.getObject());
            statement.setObject (index++, context.panel.endDate.getObject());
            statement.setObject (index++, context.panel.signed.getObject());
            statement.setObject (index++, context.panel.salesRep.getObject());
            statement.setObject (index++, context.panel.deliveryNotes.getObject());
            statement.setObject (index++, context.panel.series.getObject());
            statement.setObject (index++, context.panel.route.getObject());
            statement.setObject (index++, context.panel.jobs.getObject());
            statement.setObject (index++, context.panel.department.getObject());
            statement.setObject (index++, context.panel.invoiceDate.getObject());
            statement.setObject (index++, context.panel.invoiceTime.getObject());
            statement.setObject (index++, context.panel.accounting.getObject());
            // Register entries are sent only in debug mode, the only mode in which the form shows
            // that checkbox; otherwise null is sent.
            statement.setObject (index++, AccountingParams.isDebugMode() ? context.panel.registerEntries.getObject() : null);
            statement.setObject(index++, context.panel.registerPayments.getObject());
            ResultSet result = statement.executeQuery();

            // The loop stops as soon as the task is no longer running or the rows run out. Column
            // 1 is shown as the point reached.
            while (isRunning() && result.next()) {
                showProgress("Realizado hasta:  " + result.getObject(1));
            }
        } catch (SQLException e) {
            // On a database error the form is reopened on the event thread, and the same exception
            // is rethrown.
            EventQueue.invokeLater(context.panel::open);
            throw e;
        }

    } // runInvoicing


} // AutoInvoiceTask
