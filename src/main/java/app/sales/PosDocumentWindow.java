/*
 * Shows point-of-sale documents from TICKETS and lets the user print, mail, or recover the shown
 * one into the open till. The window holds the ticket form, a line form, and a
 * deliveries-on-account panel that uses the ticket form as its master. Static builders describe
 * the list tables: all documents, one day's tickets, pending notes and parked tickets. print and
 * sendMail act only on a non-empty, unmodified record. They choose the invoice or ticket report,
 * copies and printer by the document type. recover passes the record and the till's state to
 * TPV_RECUPERAR, then closes the window.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class PosDocumentWindow extends BaseFrame {
    protected AccountingParams session;
    protected ManagementParams owner;
    protected TicketDocument ticketForm;
    TicketLineForm fieldsPanel;
    TicketDeliveryPanel deliveryPanel;

    private PopupMenu printChoice;
    private PopupMenu recoverChoice;

    public PosDocumentWindow(AppContext2 context, ManagementParams owner) {
        this(context, owner, true);
    }

    /**
     * Creation order matters. TicketDeliveryPanel calls setMaster(owner.ticketForm) in its own
     * constructor, so the ticket form must exist before it. buildLayout runs only after all three
     * forms exist.
     */
    protected PosDocumentWindow(AppContext2 context, ManagementParams owner, boolean showPanel) {
        super(context);
        this.setResizable(true);
        this.setMailEnabled(true);
        this.setPrintEnabled(true);
        this.setMenuEnabled(true);
        this.session = owner.getGeneralParams();
        this.owner = owner;
        this.ticketForm = new TicketDocument(this, showPanel);
        this.fieldsPanel = new TicketLineForm(this);
        this.deliveryPanel = new TicketDeliveryPanel(this);
        this.ticketForm.buildLayout();
    }

    public static TableDefinition buildDocumentTable(AppContext2 context, AccountingParams session) {
        // These five columns identify a document. They serve both as the sort order of the first
        // columns and as the key prefix ahead of CODIGO.
        String mvList = "ANYO,ALMACEN,CAJA,TIPO,NUMERO";
        TableDefinition desc = new TableDefinition(context, "Documentos TPV", "TICKETS", mvList + ",CODIGO");
        desc.addColumn("ANYO", "Año", 4, mvList);
        desc.addColumn("ALMACEN", " Alm. ", 3, mvList);
        desc.addColumn("CAJA", " Caj. ", 2, mvList);
        desc.addColumn("TIPO", "", 1, mvList);
        desc.addColumn("NUMERO", "Nº", 6, mvList);
        desc.addColumn("FECHA", "Fecha", "FECHA,ALMACEN,CAJA,TIPO,NUMERO");
        // The customer code column is as wide as session.getLevelLimit() gives.
        desc.addColumn("CLIENTE", "", session.getLevelLimit(), "CLIENTE,FECHA,ALMACEN,CAJA,TIPO,NUMERO");
        desc.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        // The customer's name comes from CONTACTOS, reached through the customer's own TIPO and
        // the ticket's CLIENTE.
        desc.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
        desc.addColumn("CX.NOMBREF", "Cliente", 30);
        desc.addDecimalColumn("TOTAL", "Total", 8, 2);
        desc.addLink("ALMACEN,CAJA", "ALMACEN,NUMERO", context.getTableDefinition("CAJASPV"), new Object[0]);
        // C.TIPO is hidden but still selected, because the customer link on the next line needs it
        // as its first column.
        desc.addHiddenColumn("C.TIPO");
        desc.addLink("C.TIPO,CLIENTE,CX.NOMBREF", "TIPO,CODIGO,NOMBREF", context.getTableDefinition("CLIENTES"), new Object[0]);
        // Type A documents are left out of this list. print and sendMail also skip type A.
        desc.setFilter("TIPO<>'A'");
        return desc;
    }

    /**
     * The documents of one day, till and type (TicketsDiaTipo), by number: the day, till and type are
     * the linked keys that the caller's row gives.
     */
    public static TableDefinition createDayTicketsList(AppContext2 context, AccountingParams session) {
        String order = "FECHA,ALMACEN,CAJA,TIPO,NUMERO";
        // The rows are sorted by date, store, till, type and number, and CODIGO completes the key.
        TableDefinition desc = new TableDefinition(context, "Tickets del día", "TICKETS", order + ",CODIGO", 4);
        desc.addColumn("NUMERO", "Nº", 6, order);
        desc.addColumn("HORA", "Hora", 8);
        desc.addColumn("CLIENTE", "", session.getLevelLimit());
        desc.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        desc.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
        desc.addColumn("CX.NOMBREF", "Cliente", 30);
        desc.addDecimalColumn("TOTAL", "Total", 8, 2);
        return desc;
    }

    /** The deposit notes still pending of a till (NotasPdtes), by date. */
    public static TableDefinition createPendingNotesList(AppContext2 context, AccountingParams session) {
        String order = "PENDIENTE,TIPO,FECHA,CODIGO";
        TableDefinition desc = new TableDefinition(context, "Notas pendientes", "TICKETS", order);
        desc.addColumn("FECHA", "Fecha", order);
        desc.addColumn("NUMERO", "Nº", 6);
        desc.addColumn("CLIENTE", "", session.getLevelLimit());
        desc.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        desc.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
        desc.addColumn("CX.NOMBREF", "Cliente", 30);
        desc.addDecimalColumn("TOTAL", "Total", 8, 2);
        return desc;
    }

    /** The parked tickets of a till (TicketsAparcados), by date. */
    public static TableDefinition createParkedTicketsList(AppContext2 context) {
        String order = "PENDIENTE,TIPO,FECHA,CODIGO";
        TableDefinition desc = new TableDefinition(context, "Tickets aparcados", "TICKETS", order);
        desc.addColumn("FECHA", "Fecha", order);
        desc.addColumn("HORA", "Hora", 8);
        desc.addColumn("OBSERV", "Observaciones", 40);
        desc.addDecimalColumn("TOTAL", "Total", 8, 2);
        return desc;
    }

    @Override
    public void print() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // The type decides every later branch. F selects the invoice settings, and other types
        // select the ticket settings.
        String type = (String) this.ticketForm.type.getObject();
        // Printing happens only for a saved record with no pending edits, so the report reads what
        // is stored under CODIGO.
        if (!this.ticketForm.isEmptyRecord() && !this.ticketForm.isModified() && !"A".equals(type)) {
            DataRow args = new DataRow("CODIGO", "FORMATO", "VALORAR");
            args.set("CODIGO", this.ticketForm.getRow().getValue("CODIGO"));
            args.set("FORMATO", this.getCopies(type));
            args.set("VALORAR", this.resolveValuation(type));
            // An F invoice always prints. For other types, a null VALORAR means no valuation
            // choice was made, for example when the T popup returns null, so nothing prints.
            if (type.equals("F") || args.getValue("VALORAR") != null) {
                ReportJob job = this.getPrintJob(type);
                // The job always goes to screen with a preview, and the printer name chosen by
                // type is passed as the job's mode.
                job.setDestination("Pantalla");
                job.setShowPreview(true);
                job.setMode(this.getPrinterName(type));
                job.execute(args);
            }

        }
    }

    @Override
    public void openSend() throws IOException, SQLException {
        this.sendMail();
    }

    protected void sendMail() throws IOException, SQLException {
        String type = (String) this.ticketForm.type.getObject();
        // Mailing excludes both A and F, so only non-invoice, non-A documents are sent.
        if (!this.ticketForm.isEmptyRecord() && !this.ticketForm.isModified() && !"A".equals(type) && !"F".equals(type)) {
            DataRow args = new DataRow("CODIGO", "FORMATO", "VALORAR", "ENTREGADO", "RESTO", "RESTOTXT");
            args.set("CODIGO", this.ticketForm.getRow().getValue("CODIGO"));
            args.set("FORMATO", this.getCopies(type));
            // A mailed ticket is always valued. ENTREGADO and RESTO are left null and RESTOTXT is
            // left empty.
            args.set("VALORAR", true);
            args.set("ENTREGADO", null);
            args.set("RESTO", null);
            args.set("RESTOTXT", "");
            this.getContext().getAction("MailTpvTicket").load(args);
        }
    }

    /**
     * Maps the document type to the VALORAR argument. F gives null, N gives true, and T asks the
     * user through a popup whose items return true for a normal ticket or false for a gift ticket.
     */
    private Boolean resolveValuation(String type) {
        if (type.equals("F")) {
            return null;
        } else if (type.equals("N")) {
            return true;
        } else {
            assert type.equals("T");

            // The popup is built on first use and then reused for later prints from this window.
            if (this.printChoice == null) {
                this.printChoice = new PopupMenu(this.getContext(), this.ticketForm.getTitle());
                this.printChoice.addItem("Imprimir ticket", true);
                this.printChoice.addItem("Imprimir ticket regalo (no valorado)", false);
            }

            return (Boolean) this.printChoice.choose();
        }
    }

    private Integer getCopies(String type) {
        // F reads its copy count from forInvoice, and every other type reads it from forTicket.
        return type.equals("F") ? (Integer) this.ticketForm.forInvoice.getObject() : (Integer) this.ticketForm.forTicket.getObject();
    }

    private ReportJob getPrintJob(String type) {
        return this.getContext().getReport(type.equals("F") ? "TpvFactura" : "TpvTickets");
    }

    private String getPrinterName(String type) {
        return type.equals("F") ? (String) this.ticketForm.invoicePrinter.getObject() : (String) this.ticketForm.ticketPrinter.getObject();
    }

    /** Menú: the document shown (a parked ticket, a note) is taken back to the sale of the till. */
    @Override
    public void showMenu() throws SQLException {
        if (this.recoverChoice == null) {
            this.recoverChoice = new PopupMenu(this.getContext(), this.ticketForm.getTitle());
            this.recoverChoice.addItem("Recuperar en el TPV", true);
        }
        // Because of the && order, the popup appears only when a record is shown. Recovery runs
        // only if the user picks its single item.
        if (!this.ticketForm.isEmptyRecord() && this.recoverChoice.choose() != null) this.recover();
    }

    /**
     * TPV_RECUPERAR moves the document to the till and moment of the sale (PRO_TPV) as a ticket being sold,
     * after checking it against the values read here (code, warehouse, till, type, date, seller, customer,
     * total); the till goes on with it, offering a new line of it. A delivery on account is deleted instead (its
     * amount goes back to its note), and the till goes on as it was. With no till open, nothing is done.
     */
    void recover() throws SQLException {
        // Recovery needs the till window registered as TPV. Without it the method fails with an
        // SQLException before any database call.
        PosScreen screen = (PosScreen) this.getContext().getWindow("TPV");
        if (screen == null) throw new SQLException("El TPV no está preparado.");
        // The screen is refreshed before its page index, page count, date and time are read, so
        // the procedure gets the till's current state.
        screen.refresh();
        DataRow row = this.ticketForm.getRow();
        XArray args = new XArray();
        // The eight row values come first, in this column order, followed by the four screen
        // values. The twelve arguments fill the twelve placeholders by position.
        for (String column : new String[] { "CODIGO", "ALMACEN", "CAJA", "TIPO", "FECHA", "VENDEDOR", "CLIENTE", "TOTAL" }) args.add(row.getValue(column));
        for (Object value : new Object[] { screen.getPageIndex(), screen.getPageCount(), screen.getDate(), screen.getTime() }) args.add(value);
        BigDecimal total;
        try (PreparedStatement ps = this.getConnection().prepareStatement("CALL TPV_RECUPERAR (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
            ResultSet rs = ps.executeQuery();
            // Only the first result row is read, and its TOTAL is what the till receives as the
            // ticket total.
            rs.next();
            total = rs.getBigDecimal("TOTAL");
        }
        TicketDocument t = this.ticketForm;
        // A null ACTNOTA means a regular ticket, which is handed to the till with the form's
        // seller, customer, copies and notes. A delivery on account has ACTNOTA set, so the till
        // is left as it was.
        if (row.getValue("ACTNOTA") == null) {
            screen.finalizeSale((Integer) row.getValue("CODIGO"), (Integer) t.salesperson.getObject(), t.salespersonName.getText(),
                (Integer) t.customer.getObject(), t.customerName.getText(), (Boolean) t.customerBlocked.getObject(),
                (Boolean) t.albaranValue.getObject(), (Integer) t.copiesAlbaran.getObject(), (Integer) t.copiesInvoice.getObject(),
                (String) t.customerNotes.getObject(), total, (String) row.getValue("OBSERV"));
        }
        // The window closes after recovery in both cases.
        this.dispose();
    }

    @Override
    public void onRecord(DataRow row) {
        if (row != null) {
            // Every newly shown record opens on the first tab.
            this.ticketForm.tabs.setSelectedIndex(0);
        }

        super.onRecord(row);
    }
}
