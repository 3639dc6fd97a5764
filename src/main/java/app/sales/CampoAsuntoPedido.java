package app.sales;

import lib.util.ValueField;

class CampoAsuntoPedido extends ValueField {

    final FormularioPedidoCompraEmail formulario;
        
    CampoAsuntoPedido(FormularioPedidoCompraEmail f) {
        formulario = f;
    }

    @Override
    public void setValue(Object x) {
        super.setValue(x);
        // The subject is rebuilt after every value change, including null.
        formulario.actualizarCabecera();
    }

}
