package app.sales;

/**
 * Ventana de búsqueda de líneas de ticket.
 */
public class TicketLineSearchDialog extends ImportWindow {

  AccountingParams finder;

  /**
   * Crea una nueva instancia de TicketLineSearchDialog.
   * @param session Sesión.
   */
  public TicketLineSearchDialog(AppContext2 session, AccountingParams finder) {
    super(session, "Búsqueda de líneas de ticket");

    this.finder = finder;

    // The view is built against this dialog. Its reference is not kept here.
    new TicketLineSearchView(this);
  }

}
