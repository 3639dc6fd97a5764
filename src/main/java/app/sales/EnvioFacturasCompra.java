package app.sales;

import lib.util.XMap;

/**
 * Envío por e-mail de una factura de compra dados el proveedor, la fecha y el número.
 * El número de copias está a cero.
 */
public class EnvioFacturasCompra extends FormDialog {

    /** Formulario para el e-mail y el formato de factura de compra. */
    private FormularioFacturaCompraEmail formulario;

    /** Crear un diálogo para mandar por e-mail una factura de proveedor. */
    public EnvioFacturasCompra(AppContext2 ctx) {
        super(ctx, "Compras - Facturas - Envío de e-mail");
        // Field 0 of the dialog. FormularioFacturaCompraEmail copies the supplier e-mail into it.
        addField("Proveedor");
    }

    /** Informe de la factura de compra. */
    @Override
    protected ReportTemplate createPanel() {
        return new InvoiceReportDefinition();
    }

    /** Formulario con la selección de la factura y el formato del e-mail. */
    @Override
    protected EmailForm createForm() {
        formulario = new FormularioFacturaCompraEmail(this);
        return formulario;
    }

    /** Mapa de parámetros del informe de la factura de compra. */
    @Override
    protected XMap createMap() {
        XMap params = new XMap();
        // formulario is set only by createForm, so that must have run before this. NUMCOPIAS is
        // always 0.
        DataRow r = formulario.getDataRow();
        params.put("PROVEEDOR", r.getValue("PROVEEDOR"));
        params.put("FECHA", r.getValue("FECHA"));
        params.put("NUMERO", r.getValue("NUMERO"));
        params.put("FORMATO", r.getValue("FORMATO"));
        params.put("NUMCOPIAS", 0);
        return params;
    }

}
