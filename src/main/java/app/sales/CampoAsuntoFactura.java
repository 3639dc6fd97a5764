package app.sales;

import lib.util.ValueField;

class CampoAsuntoFactura extends ValueField {

    final FormularioFacturaCompraEmail formulario;
        
    CampoAsuntoFactura(FormularioFacturaCompraEmail f) {
        formulario = f;
    }

    @Override
    public void setValue(Object x) {
        super.setValue(x);
        // The subject is rebuilt after every value change, including null.
        formulario.actualizarCabecera();
    }

}
