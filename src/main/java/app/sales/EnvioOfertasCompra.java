package app.sales;

import lib.util.XMap;

/**
 * Envío por e-mail de una oferta de compra dados el año y el número.
 * El número de copias está a cero.
 */
public class EnvioOfertasCompra extends FormDialog {

    /** Formulario para el e-mail y el formato de la oferta. */
    private FormularioOfertaCompraEmail formulario;

    /** Crea un diálogo para enviar una oferta de compra por e-mail. */
    public EnvioOfertasCompra(AppContext2 ctx) {
        super(ctx, "Ofertas de compra - Envío de e-mail");
        // Field 0, which FormularioOfertaCompraEmail fills with the supplier e-mail.
        addField("Proveedor");
    }

    /** Informe de la oferta de compra. */
    @Override
    protected ReportTemplate createPanel() {
        return new PurchaseOfferReportFactory();
    }

    /** Formulario con la selección de la oferta y el formato del e-mail. */
    @Override
    protected EmailForm createForm() {
        formulario = new FormularioOfertaCompraEmail(this);
        return formulario;
    }

    /** Mapa de parámetros del informe de la oferta de compra. */
    @Override
    protected XMap createMap() {
        XMap params = new XMap();
        // Reads the form set by createForm. VALORAR comes from the checkbox, and NUMCOPIAS is
        // always 0.
        DataRow r = formulario.getDataRow();
        params.put("ANYO", r.getValue("ANYO"));
        params.put("NUMERO", r.getValue("NUMERO"));
        params.put("VALORAR", r.getValue("VALORAR"));
        params.put("FORMATO", r.getValue("FORMATO"));
        params.put("NUMCOPIAS", 0);
        return params;
    }
}
