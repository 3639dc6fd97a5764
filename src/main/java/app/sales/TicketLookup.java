package app.sales;

import java.sql.SQLException;

/**
 * One document of the till (UnTicket), as the till's lists open it: a ticket, a parked ticket, or a note with
 * what is still pending and its payments on account. Its menu takes the document back to the till, or takes a
 * payment on account of the note in cash or by card (DeliveryPaymentDialog).
 */
public class TicketLookup extends PosDocumentWindow {
    private PopupMenu menu;
    private DeliveryPaymentDialog payment;

    public TicketLookup(AppContext2 context, ManagementParams owner) {
        super(context, owner, false);
    }

    @Override
    public void showMenu() throws SQLException {
        if (this.menu == null) {
            this.menu = new PopupMenu(this.getContext(), this.ticketForm.getTitle());
            this.menu.addItem("Recuperar en el TPV", "R");
            this.menu.addItem("Entrega a cuenta en efectivo", Boolean.TRUE);
            this.menu.addItem("Entrega a cuenta con tarjeta", Boolean.FALSE);
        }
        boolean pendingNote = this.ticketForm.pending.getObject() != null;
        this.menu.setItemEnabled("Entrega a cuenta en efectivo", pendingNote);
        this.menu.setItemEnabled("Entrega a cuenta con tarjeta", pendingNote);
        Object choice = this.ticketForm.isEmptyRecord() ? null : this.menu.choose();
        if ("R".equals(choice)) this.recover();
        else if (choice != null) this.pay((Boolean) choice);
    }

    /** The payment on account of the note shown, in cash or by card; the note is read again after it. */
    void pay(boolean cash) throws SQLException {
        if (this.payment == null) this.payment = new DeliveryPaymentDialog(this);
        this.payment.selectTab(cash);
        this.payment.open();
        this.ticketForm.load(this.ticketForm.getRow().getValue("CODIGO"));
    }
}
