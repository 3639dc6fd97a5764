package app.sales;

import lib.util.XMap;

/**
 * Envío por e-mail de un pedido de compra dados el año, la serie y el número.
 * El número de copias está a cero.
 */
public class EnvioPedidosCompra extends FormDialog {

    /** Formulario para el e-mail y el formato del pedido. */
    private FormularioPedidoCompraEmail formulario;

    /** Crea un diálogo para enviar un pedido de compra por e-mail. */
    public EnvioPedidosCompra(AppContext2 ctx) {
        super(ctx, "Compras - Pedidos - Envío de e-mail");
        // Field 0, which FormularioPedidoCompraEmail fills with the supplier e-mail.
        addField("Proveedor");
    }

    /** Informe del pedido de compra. */
    @Override
    protected ReportTemplate createPanel() {
        return new OrderReportContext();
    }

    /** Formulario con la selección del pedido y el formato del e-mail. */
    @Override
    protected EmailForm createForm() {
        formulario = new FormularioPedidoCompraEmail(this);
        return formulario;
    }

    /** Mapa de parámetros del informe del pedido de compra. */
    @Override
    protected XMap createMap() {
        XMap params = new XMap();
        // Reads the form set by createForm. VALORAR comes from the checkbox, and NUMCOPIAS is
        // always 0.
        DataRow r = formulario.getDataRow();
        params.put("ANYO", r.getValue("ANYO"));
        params.put("SERIE", r.getValue("SERIE"));
        params.put("NUMERO", r.getValue("NUMERO"));
        params.put("VALORAR", r.getValue("VALORAR"));
        params.put("FORMATO", r.getValue("FORMATO"));
        params.put("NUMCOPIAS", 0);
        return params;
    }

}
