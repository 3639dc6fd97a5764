/*
 * Background task that issues the payment order. It calls ORDENESPAGO_REALIZAR with the dialog's
 * dates, bank, entry options and the window's selectedCodes. The first result row gives the new
 * order code and later rows are shown as progress. On success, finish and the optional disk export
 * are scheduled on the event thread.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tarea de realizacion de las ordenes de pago.
 */
class PaymentOrderTask extends TaskBase {

    final PaymentOrderPanel2 owner;


    PaymentOrderTask(PaymentOrderPanel2 owner) {
        // The task is tied to the orders window, not to the dialog.
        super(owner.owner);
        this.owner = owner;
    }


    @Override
    public void execute() throws SQLException {
        try (PreparedStatement stm = getConnection().prepareStatement(
                "CALL ORDENESPAGO_REALIZAR (?,?,?,?,?,?,?)")) {
            int parameterIndex = 1;
            stm.setObject(parameterIndex++, owner.issueDate.getObject());
            stm.setObject(parameterIndex++, owner.chargeDate.getObject());
            stm.setObject(parameterIndex++, owner.bankField.getObject());
            stm.setObject(parameterIndex++, owner.generateEntry.getObject());
            stm.setObject(parameterIndex++, owner.conceptField.getObject());
            stm.setObject(parameterIndex++, owner.counterpartField.getObject());
            // Either an XArray of codes or a filter String, depending on which list action filled
            // it.
            stm.setObject(parameterIndex++, owner.owner.selectedCodes);
            final ResultSet rst = stm.executeQuery();
            // A cancelled task stops after each step and never runs finish() or the disk export.
            if (!isRunning()) {
                return;
            }
            // An empty result runs neither finish nor the export.
            if (rst.next()) {
                // The first column of the first row is parsed as the order code; "42" gives 42,
                // and a non-numeric value throws NumberFormatException.
                final Integer orderCode = Integer.valueOf(rst.getString(1));
                while (isRunning() && rst.next()) {
                    showProgress("Realizado hasta:  " + rst.getString(1));
                }
                if (isRunning()) {
                    final DataRow keys = new DataRow("CODIGO");
                    keys.set("CODIGO", orderCode);
                    // finish() and the optional disk export run on the event thread, keyed by the
                    // order CODIGO.
                    EventQueue.invokeLater(
                            () -> {
                                finish();
                                // The disk option is read when the task completes, not when it
                                // started.
                                if (owner.saveToDisk.isSelected()) {
                                    owner.getAppContext().openForm(
                                            "OrdenesPagoDisco", keys);
                                }
                            });
                }
            }
        }
    }
}
