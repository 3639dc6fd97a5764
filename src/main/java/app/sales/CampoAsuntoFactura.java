/*
 * Holds the subject text taken from the chosen invoice format; each setObject makes the owning
 * form rebuild its recipient and subject.
 */
package app.sales;

import lib.util.ValueHolder;

class CampoAsuntoFactura extends ValueHolder {

    final FormularioFacturaCompraEmail formulario;
        
    CampoAsuntoFactura(FormularioFacturaCompraEmail f) {
        formulario = f;
    }

    @Override
    public void setObject(Object x) {
        // Stored first, because actualizarCabecera reads this holder's value.
        super.setObject(x);
        formulario.actualizarCabecera();
    }

}
