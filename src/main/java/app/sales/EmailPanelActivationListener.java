package app.sales;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

// Cuando el panel se activa, vuelve a cargar la selección de facturas
// pendientes de enviar por correo electrónico.
class EmailPanelActivationListener extends InternalFrameAdapter {

    final EmailInvoicesWindow owner;
    final EmailInvoicesPanel panel;

    EmailPanelActivationListener (EmailInvoicesPanel panel, EmailInvoicesWindow owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void internalFrameActivated (InternalFrameEvent event) {
        // Runs on every activation, so the pending list is reloaded each time the frame is
        // activated.
        panel.refreshSelection();
    }

} // EmailPanelActivationListener
