/*
 * Specializes the delivery-note dialog for the point-of-sale screen. On open it preloads the
 * seller, series, format, printer, client data and copy counts from the screen's frame, and only
 * then lets the base class open. Its insert statement is built by the screen from the finalize
 * parameters, using the code A.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

class CashMovementBinder extends DeliveryNoteDialog {

    final PosScreen owner;

    CashMovementBinder(PosScreen parent) {
        super(parent);
        this.owner = parent;
    }

    @Override
    public void onOpen() {
        sellerCode.setObject(this.owner.frame.seller.getObject());
        sellerName.setObject(this.owner.frame.sellerName.getObject());
        seriesCode.setEnabled(this.owner.frame.xSerieEnabled);
        seriesCode.setObject(this.owner.frame.salesSerie);
        seriesName.setObject(this.owner.frame.salesSerieName);
        format.setObject(this.owner.frame.forSalesNote);
        printer.setObject(this.owner.frame.albaranPrinter);
        clientCode.setObject(this.owner.frame.client.getObject());
        clientName.setObject(this.owner.frame.clientName.getObject());
        blocked.setObject(this.owner.frame.clientBlocked.getObject());
        deliveryValue.setObject(this.owner.frame.clientAlbaran.getObject());
        copies.setObject(this.owner.frame.clientCopiesAlbaran.getObject());
        copiesForm.setObject(this.owner.frame.clientCopiesInvoice.getObject());
        clientNotes.setObject(this.owner.frame.clientNotes.getObject());
        recalcButton.setObject(this.owner.frame.recalculate);
        // Runs after the preloading, so the base class opens with these values already in place.
        super.onOpen();
    }

    @Override
    protected PreparedStatement prepareInsert(Integer id, String type, Integer
            presupuesto, boolean desdeCargaEspecial)
            throws SQLException {

        // Passes id, type, budget and special-load flag in this order.
        XArray params = new XArray();
        params.add(id);
        params.add(type);
        params.add(presupuesto);
        params.add(desdeCargaEspecial);
        return owner.buildFinalizeStatement("A", params);
    }

}
