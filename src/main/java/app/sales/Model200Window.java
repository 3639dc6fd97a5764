package app.sales;

/**
 * Exportacion a disco del modelo 200.
 */
public class Model200Window extends ImportWindow {

    AccountingParams company;

    /**
     * Constructor.
     *
     * @param parentWindow ventana padre
     * @param company empresa
     */
    public Model200Window(AppContext2 parentWindow, AccountingParams company) {
        super(parentWindow, "Modelo 200");
        this.company = company;
        // Opening the window at once creates the balance-type dialog bound to it.
        new Model200Dialog(this);
    }
}
