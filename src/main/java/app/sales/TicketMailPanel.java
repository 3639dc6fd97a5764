/*
 * Builds the ticket e-mail form. The ticket code finds the till, type, number and client in
 * TICKETS, the client finds its type and billing e-mail in CLIENTES, and type plus code find a
 * contact e-mail in CONTACTOS. The format finds the ticket and note texts plus the mail text in
 * FORTICKETS. The panel's own row also carries the delivered amount, the change and a change text
 * shown in restoLabel. refreshSubject builds the addresses and subject, on each refresh and
 * whenever the note text is set.
 */
package app.sales;

import java.awt.EventQueue;

import lib.util.FieldValue;
import lib.util.ValueHolder;

class TicketMailPanel extends EmailForm {

    final TicketMailForm owner;
    private ValueHolder caja = new ValueHolder();
    private ValueHolder tipo = new ValueHolder();
    private ValueHolder numero = new ValueHolder();
    private ValueHolder email = new ValueHolder();
    private ValueHolder facturaEmail = new ValueHolder();
    private CheckBox valorarButton = new CheckBox("Valorar ticket");
    private ValueHolder ticket = new ValueHolder();
    private DecimalField entregado = new DecimalField(7, 2, false);
    private DecimalField resto = new DecimalField(6, 2);
    Label restoLabel = new Label();
    private ValueHolder nota = new TicketNoteField(this);

    TicketMailPanel(TicketMailForm parent) {
        super(parent);
        this.owner = parent;

        var codigo = new ValueHolder();
        var formato = new ValueHolder();
        var cliente = new ValueHolder();
        var ctipo = new ValueHolder();

        // entregado and resto are bound here but disabled below, so the user cannot edit them.
        DataRow data = getDataRow();
        data.bind("CODIGO", codigo);
        data.bind("VALORAR", valorarButton);
        data.bind("FORMATO", formato);
        data.bind("ENTREGADO", entregado);
        data.bind("RESTO", resto);
        // RESTOTXT is shown through TicketRestoField in restoLabel.
        data.bind("RESTOTXT", new TicketRestoField(this, parent));

        data = new DataRow();
        data.bind("CODIGO", codigo);
        data.bind("CAJA", caja);
        data.bind("TIPO", tipo);
        data.bind("NUMERO", numero);
        data.bind("CLIENTE", cliente);
        addLookup("CODIGO", data, "TICKETS");

        data = new DataRow();
        data.bind("CODIGO", cliente);
        data.bind("TIPO", ctipo);
        data.bind("FACMAIL", facturaEmail);
        addLookup("CODIGO", data, "CLIENTES");

        data = new DataRow();
        data.bind("TIPO", ctipo);
        data.bind("CODIGO", cliente);
        data.bind("EMAIL", email);
        addLookup("TIPO,CODIGO", data, "CONTACTOS");

        data = new DataRow();
        data.bind("CODIGO", formato);
        data.bind("TICKET", ticket);
        data.bind("NOTA", nota);
        data.bind("MAILTEXT", new FieldValue(this.mailText));
        addLookup("CODIGO", data, "FORTICKETS", "Formato");

        setDefaultValue(formato, 1);
        register(formato);
        entregado.setEnabled(false);
        resto.setEnabled(false);
    }

    @Override
    protected void buildForm(FormPanel form) {
        form.newRow();
        form.append("Entregado:");
        form.append(entregado);
        form.addRow(" Resto:", resto);
        form.append(restoLabel);
        form.addGap(4);
        form.append("", valorarButton);
    }

    @Override
    public void refresh() {
        refreshSubject();
        super.refresh();
    }

    final void refreshSubject() {
        String em = (String) email.getObject();
        owner.setFieldValue(0, em);
        em = (String) facturaEmail.getObject();
        owner.setFieldValue(1, em);

        // Type N takes the note text and any other type the ticket text; for example type N, note
        // Nota, till 2 and number 31 give Nota: 2.31, and any missing part clears the subject.
        String str = "N".equals(this.tipo.getObject()) ? (String) this.nota.getObject() : (String) this.ticket.getObject();
        Integer c = (Integer) this.caja.getObject();
        Integer n = (Integer) this.numero.getObject();
        String subject;
        if (str != null && c != null && n != null) {
            subject = str + ": " + c + "." + n;
        } else {
            subject = null;
        }
        this.subject.setObject(subject);
    }

    @Override
    public void focusFirst() {
        // Once pending events have run, focus moves on from the valorar box to the next component.
        EventQueue.invokeLater(valorarButton::transferFocus);
    }
}
