package app.sales;

/**
 * Input of a tax identification number (NIF), in capitals.
 */
public class TaxIdField extends TextField {

    public TaxIdField() {
        super(20, true);
    }

    /** @param kind the choice of the kind of number, shown beside the field */
    public TaxIdField(ComboBox kind) {
        this();
    }
}
