/*
 * Presents the dialog's combo and creditor box as one contact type: C, P or A. Setting a type
 * updates the combo, the subject label and the box, then clears code and name. Reading the type
 * derives it back from the combo and the box.
 */
package app.sales;

import lib.util.ValueSource;

class CashTypeValue implements ValueSource {

    final CashMovementDialog dialog;

    CashTypeValue(CashMovementDialog dlog) {
        this.dialog = dlog;
    }

    @Override
    public void setObject(Object contip) {
        if (contip == null || "C".equals(contip)) {
            this.dialog.tipo.setObject("C");
            this.dialog.clienteLabel.setText("Cliente:");
            this.dialog.acreedor.setSelected(false);
        }
        else if ("P".equals(contip)) {
            this.dialog.tipo.setObject("P");
            this.dialog.clienteLabel.setText("Proveedor:");
            this.dialog.acreedor.setSelected(false);
        }
        else {
            // Any value other than null, C, P or A throws AssertionError, even when assertions are
            // disabled.
            if (!"A".equals(contip)) {
                throw new AssertionError();
            }
            this.dialog.tipo.setObject("P");
            this.dialog.clienteLabel.setText("Acreedor:");
            this.dialog.acreedor.setSelected(true);
        }
        this.dialog.codigo.setObject(null);
        this.dialog.nombre.setObject(null);
    }

    @Override
    public Object getObject() {
        Object tipo = this.dialog.tipo.getObject();
        if ("C".equals(tipo)) {
            return "C";
        }
        assert "P".equals(tipo);
        return this.dialog.acreedor.isSelected() ? "A" : "P";
    }
}
