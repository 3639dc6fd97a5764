/*
 * Holds the subject text taken from the chosen offer format; each setObject makes the owning form
 * rebuild its recipient and subject.
 */
package app.sales;

import lib.util.ValueHolder;

class CampoAsuntoOferta extends ValueHolder {

    final FormularioOfertaCompraEmail formulario;
        
    CampoAsuntoOferta(FormularioOfertaCompraEmail f) {
        formulario = f;
    }

    @Override
    public void setObject(Object x) {
        // Stored first, because actualizarCabecera reads this holder's value.
        super.setObject(x);
        formulario.actualizarCabecera();
    }

}
