/*
 * Payment-due list from which payment orders are issued. The inherited query is narrowed to
 * currency 1 and positive amounts. Either the codes of the listed rows or an ordering/index filter
 * covering all pending payments are stored in the owner's selectedCodes. One lazily created
 * PaymentOrderPanel2 is then opened. selectedCodes therefore holds either an XArray of codes or a
 * String filter, and PaymentOrderTask passes whichever is there to ORDENESPAGO_REALIZAR.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Seleccion de vto. para emision de orden de pago.
 */
class PaymentOrderList extends PaymentsPanelBase {

    /**
     * Created on first use and reused, so the dialog keeps its entered values between openings.
     */
    private PaymentOrderPanel2 orderPanel;
    final PaymentOrdersWindow owner;


    PaymentOrderList(PaymentOrdersWindow owner) {
        super(owner, owner.company, owner.getContext());
        this.owner = owner;
    }


    @Override
    protected void collectOrderCodes() {
        // Takes every row currently held by the query helper, in its order, not only rows the user
        // marked.
        final ArrayList<DataRow> rows = queryHelper.getRows();
        final XArray codes = new XArray(rows.size());
        for (DataRow row: rows) {
            codes.add(row.getValue("CODIGO"));
        }
        if (orderPanel == null) {
            orderPanel = new PaymentOrderPanel2(owner);
        }
        owner.selectedCodes = codes;
        orderPanel.open();
    }


    @Override
    protected String buildWhereClause() {
        String where = super.buildWhereClause();
        where += " AND (P.MONEDA=1 OR A.MONEDA=1) AND IMPORTE>0";
        return where;
    }


    @Override
    protected void handleAction(String action, DataRow sessionState)
            throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, SocketException {
        // The action is matched by its exact menu label, so this text and the one added in
        // addButtons must stay identical.
        if ("Emitir una orden para todos los pagos".equals(action)) {
            emitAllOrders();
        } else {
            super.handleAction(action, sessionState);
        }
    }


    @Override
    protected void addButtons(PopupMenu pm) {
        super.addButtons(pm);
        pm.addItem("Emitir una orden para todos los pagos");
    }


    private void emitAllOrders()
            throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, SocketException {
        // The total is zeroed and the helper cleared first, so a failed procedure call leaves no
        // stale total or rows behind.
        totalField.setObject(Amounts.ZERO);
        queryHelper.clear();
        final StringBuilder sb = new StringBuilder(queryHelper.getFilter());
        sb.append(" ORDER BY ");
        final Object contactType = contactTypeField.getObject();
        // Without a contact type, rows are ordered by due date first. With one, they are grouped
        // by contact type and code before the due date. For example, type P and concept 5 give
        // "... ORDER BY SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO INDEX
        // SITUACION='0',CONTIP='P',CONCOD=5".
        if (contactType == null) {
            sb.append("SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO ");
            sb.append("INDEX SITUACION='0'");
        } else {
            sb.append("SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO ");
            sb.append("INDEX SITUACION='0',");
            sb.append("CONTIP='").append(contactType).append('\'');
            final Object concept = conceptCodeField.getObject();
            if (concept != null) {
                sb.append(",CONCOD=").append(concept);
            }
        }
        // Here selectedCodes is the filter String rather than a list of codes.
        owner.selectedCodes = sb.toString();
        // This one-parameter call returns the order total in the first column of the first row. An
        // empty result is turned into an SQLException.
        executeWithConnection(
                () -> {
                    try {
                        try (PreparedStatement stm
                                = getConnection().prepareStatement("CALL ORDENESPAGO_REALIZAR (?)")) {
                            stm.setObject(1, owner.selectedCodes);
                            final ResultSet rst = stm.executeQuery();
                            if (rst.next()) {
                                totalField.setObject(new BigDecimal(rst.getString(1)));
                            } else {
                                throw new SQLException(
                                        "No se ha podido calcular el total de la remesa.");
                            }
                        }
                    } catch (Throwable ex) {
                        // rethrow lets checked exceptions leave the lambda unchanged instead of
                        // being wrapped.
                        throw rethrow(ex);
                    }
                });
        if (orderPanel == null) {
            orderPanel = new PaymentOrderPanel2(owner);
        }
        orderPanel.open();
    }


    /**
     * Relanza cualquier excepcion sin necesidad de declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is. The
        // RuntimeException return type exists only so callers can write "throw rethrow(ex)".
        throw (T) thrown;
    }
}
