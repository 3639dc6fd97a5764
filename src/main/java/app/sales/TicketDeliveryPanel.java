package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

/**
 * Read-only list of payments on account for the ticket selected in ticketForm. Adding, editing and
 * deleting are all disabled.
 */
class TicketDeliveryPanel extends FormBase {
    final PosDocumentWindow owner;

    TicketDeliveryPanel(PosDocumentWindow parent) {
        super(parent, "TICKETS", "Entregas a cuenta");
        this.owner = parent;
        this.setDeleteAllowed(false);
        this.setEditAllowed(false);
        this.setAddAllowed(false);
        this.setupFields();
        this.setupTable();
    }

    private void setupFields() {
        DataRow row = this.currentRow();
        // The key is ACTNOTA followed by the ticket's year, store, till, type and number.
        row.addField("ACTNOTA");
        row.addField("ANYO");
        row.addField("ALMACEN");
        row.addField("CAJA");
        row.addField("TIPO");
        row.addField("NUMERO");
        this.setKeyFields("ACTNOTA,ANYO,ALMACEN,CAJA,TIPO,NUMERO");
        // ticketForm must exist before this panel is created, and the window's constructor ensures
        // that order.
        this.setMaster(this.owner.ticketForm);
    }

    private void setupTable() {
        String keyFields = "ACTNOTA,ANYO,ALMACEN,CAJA,TIPO,NUMERO";
        CobrosTable table = this.createTable(9);
        table.addNumberColumn("ANYO", "Año", 4, keyFields);
        table.addNumberColumn("ALMACEN", " Alm. ", 3, keyFields);
        table.addNumberColumn("CAJA", " Caj. ", 2, keyFields);
        table.addNumberColumn("NUMERO", "Ticket", 6, keyFields);
        table.addDateColumn("FECHA", "Fecha");
        table.addCodeColumn("VENDEDOR", "", this.owner.session.getLevelLimit());
        table.join("VENDEDOR", "CODIGO", "REPRESENTANTES R");
        table.join("R.TIPO,VENDEDOR", "TIPO,CODIGO", "CONTACTOS RX");
        table.addJoinedColumn("RX.NOMBREF", "Vendedor", 29);
        table.addDecimalColumn("TOTAL", "Total", 8, 2);
        // BANTARJETA is loaded but hidden so the flag column can read it.
        table.addHiddenField("BANTARJETA");
        // Shows E when BANTARJETA is true and T otherwise.
        table.addFlagColumn("", 1, (Function<DataRow, Object>) row -> row.isTrue("BANTARJETA") ? "E" : "T");
    }

    final JComponent buildPanel() {
        return this.tableView();
    }
}
