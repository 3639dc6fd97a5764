/*
 * Holds the subject text taken from the chosen order format; each setObject makes the owning form
 * rebuild its recipient and subject.
 */
package app.sales;

import lib.util.ValueHolder;

class CampoAsuntoPedido extends ValueHolder {

    final FormularioPedidoCompraEmail formulario;
        
    CampoAsuntoPedido(FormularioPedidoCompraEmail f) {
        formulario = f;
    }

    @Override
    public void setObject(Object x) {
        // Stored first, because actualizarCabecera reads this holder's value.
        super.setObject(x);
        formulario.actualizarCabecera();
    }

}
