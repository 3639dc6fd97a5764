package app.sales;

/** Ventana para seleccionar tickets anónimos o de cliente y facturarlos. */
public class TpvTicketsWindow extends ImportWindow {

    AccountingParams sesion;
    TicketsPanel panel;
    FacturacionTicketsDialog dialogoTicket;

    public TpvTicketsWindow(AppContext2 ctx, AccountingParams parms) {
        super(ctx, "TPV - Facturación de tickets");
        sesion = parms;
        // Created last, because the TicketsPanel constructor reads sesion from this window.
        panel = new TicketsPanel(this); // Panel de filtros y tabla.
    }
    
}
