package app.sales;

/**
 * Emision de ordenes de pagos.
 */
public class PaymentOrdersWindow extends ImportWindow {

    AccountingParams company;
    PaymentOrderList orderList;
    /**
     * Holds either an XArray of row codes or a selection string, depending on which path set it.
     * It is sent as-is to ORDENESPAGO_REALIZAR.
     */
    Object selectedCodes;


    /**
     * Constructor.
     *
     * @param parentWindow ventana padre
     * @param company empresa
     */
    public PaymentOrdersWindow(AppContext2 parentWindow, AccountingParams company) {
        super(parentWindow, "Emisión de órdenes de pagos");
        this.company = company;
        orderList = new PaymentOrderList(this);
    }

    /** The process starts on the choice of the payments to order. */
    @Override
    public void run() {
        orderList.open();
    }
}
