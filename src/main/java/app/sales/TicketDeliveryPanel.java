/*
 * Read-only list of deliveries on account that belong to the ticket shown in the ticket form,
 * which is this panel's master. Insert, edit and delete are all disabled. Rows are keyed by
 * ACTNOTA and the document number columns. The table shows year, store, till, number, date, seller
 * name through joins, total, and a one-letter payment flag.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

class TicketDeliveryPanel extends FormBase {
    final PosDocumentWindow owner;

    /**
     * This runs inside PosDocumentWindow's constructor, after ticketForm has been created, because
     * setupFields uses it as the master.
     */
    TicketDeliveryPanel(PosDocumentWindow parent) {
        super(parent, "TICKETS", "Entregas a cuenta");
        this.owner = parent;
        this.setDeleteEnabled(false);
        this.setEditable(false);
        this.setInsertEnabled(false);
        this.setupFields();
        this.setupTable();
    }

    private void setupFields() {
        DataRow row = this.getRow();
        // ACTNOTA leads the key. The same column is what PosDocumentWindow.recover checks to tell
        // a delivery on account from a regular ticket.
        row.addColumn("ACTNOTA");
        row.addColumn("ANYO");
        row.addColumn("ALMACEN");
        row.addColumn("CAJA");
        row.addColumn("TIPO");
        row.addColumn("NUMERO");
        this.setKeyColumns("ACTNOTA,ANYO,ALMACEN,CAJA,TIPO,NUMERO");
        this.setMaster(this.owner.ticketForm);
    }

    private void setupTable() {
        String keyFields = "ACTNOTA,ANYO,ALMACEN,CAJA,TIPO,NUMERO";
        CobrosTable table = this.createTable(9);
        table.addColumn("ANYO", "Año", 4, keyFields);
        table.addColumn("ALMACEN", " Alm. ", 3, keyFields);
        table.addColumn("CAJA", " Caj. ", 2, keyFields);
        table.addColumn("NUMERO", "Ticket", 6, keyFields);
        table.addColumn("FECHA", "Fecha");
        // The seller code column is as wide as the session's getLevelLimit() gives.
        table.addColumn("VENDEDOR", "", this.owner.session.getLevelLimit());
        table.addJoin("VENDEDOR", "CODIGO", "REPRESENTANTES R");
        // The seller's name comes from CONTACTOS through the seller's TIPO and VENDEDOR.
        table.addJoin("R.TIPO,VENDEDOR", "TIPO,CODIGO", "CONTACTOS RX");
        table.addColumn("RX.NOMBREF", "Vendedor", 29);
        table.addDecimalColumn("TOTAL", "Total", 8, 2);
        // BANTARJETA is selected but hidden, because the computed flag column reads it.
        table.addHiddenColumn("BANTARJETA");
        // Shows T when BANTARJETA (the card's bank) is set and E otherwise.
        table.addComputedColumn("", 1, (Function<DataRow, Object>) row -> row.getValue("BANTARJETA") != null ? "T" : "E");
    }

    final JComponent createPanel() {
        return this.getTable();
    }
}
