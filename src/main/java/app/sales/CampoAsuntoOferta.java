package app.sales;

import lib.util.ValueField;

class CampoAsuntoOferta extends ValueField {

    final FormularioOfertaCompraEmail formulario;
        
    CampoAsuntoOferta(FormularioOfertaCompraEmail f) {
        formulario = f;
    }

    @Override
    public void setValue(Object x) {
        super.setValue(x);
        // The subject is rebuilt after every value change, including null.
        formulario.actualizarCabecera();
    }

}
