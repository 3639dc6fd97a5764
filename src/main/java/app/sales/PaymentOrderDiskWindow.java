package app.sales;

/**
 * Exportacion a disco de la orden de pago.
 */
public class PaymentOrderDiskWindow extends ImportWindow {

    AccountingParams company;

    /**
     * Constructor.
     *
     * @param parentWindow ventana padre
     * @param company empresa
     */
    public PaymentOrderDiskWindow(AppContext2 parentWindow, AccountingParams company) {
        super(parentWindow, "Orden de pago a disco");
        this.company = company;
    }


    /** From the menu, the order is chosen from the list of payment orders. */
    @Override
    public void open() {
        TableDefinition list = getContext().getTableDefinition("ORDENESPAGO");
        list.showSelector();
        if (list.isFound()) load(list.getSelectedRow());
    }

    @Override
    public void load(DataRow keys) {
        final Integer orderCode = keys.getInteger("CODIGO");
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("Orden de pago a disco");
        final StringBuilder fileName = new StringBuilder();
        fileName.append("OrdenPago_").append(orderCode);
        fileName.append(".xml");
        chooser.setFileName(fileName.toString());
        chooser.setExtension("xml");
        if (chooser.showSaveDialog(getContext())) {
            new PaymentOrderDiskExport(this, orderCode, chooser.getFile());
        }
    }
}
