/*
 * Editable table view over ACREEDORES keyed by ACREEDOR; openRelated opens the AcreedoresConsulta
 * form for the selected key only when the record is saved and not empty.
 */
package app.sales;

public class CreditorsView extends CardTableView {
    final CreditorsList parent;

    protected CreditorsView(CreditorsList parent, boolean init) {
        super(parent, "ACREEDORES", "ACREEDOR", "Acreedores", false);
        this.parent = parent;

        setEditable(true); // es editable (hereda)

        if (init) initialize();
    }

    // SOBREESCRITO

    @Override
    public void openRelated() {
        if (!isModified() && !isEmptyRecord()) {
            getContext().openForm("AcreedoresConsulta", getSelectedKey());
        }
    }
}
