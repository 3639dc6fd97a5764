package app.sales;

import lib.util.ConstantValue;
import lib.util.FieldValue;
import lib.util.ValueSource;
import lib.util.ValueHolder; import lib.util.ValueSource;
import lib.util.XDate;

/** Formulario de la factura de compra a enviar. Toma el e-mail del proveedor y compone el asunto
  * con el formato seleccionado y los datos de la factura.
  */
class FormularioFacturaCompraEmail extends EmailForm {
              
    // Campos para el email del informe.
    private TextField campoFormato = new LookupField(2);
    private TextField campoNombreFormato = new TextField(40);
    private ValueSource emailProveedor = new ValueHolder();
    /**
     * Its setValue calls actualizarCabecera, so the subject follows the chosen format.
     */
    private ValueSource asuntoFactura = new CampoAsuntoFactura(this);

    final EnvioFacturasCompra padre;

    FormularioFacturaCompraEmail(EnvioFacturasCompra p) {
        super(p);
        padre = p;

        // Datos del informe.
        ValueSource proveedor = new ValueHolder();
        ValueSource fechaFactura = new ValueHolder();
        ValueSource numeroFactura = new ValueHolder();

        // Proveedor => e-mail
        DataRow fFactura = getDataRow();
        fFactura.bind("PROVEEDOR", proveedor);
        fFactura.bind("FECHA", fechaFactura);
        fFactura.bind("NUMERO", numeroFactura);
        fFactura.bind("FORMATO", campoFormato);

        DataRow fProv = new DataRow();
        // TIPO is fixed to "P". Together with the invoice's PROVEEDOR, it keys the CONTACTOS row
        // that yields EMAIL.
        fProv.bind("TIPO", new ConstantValue("P"));
        fProv.bind("CODIGO", proveedor);
        // Correo electrónico del proveedor.
        fProv.bind("EMAIL", emailProveedor);
        addLookup("TIPO,CODIGO", fProv,"CONTACTOS");

        // Formato de factura de compra => asunto y texto e-mail.
        DataRow fFormato = new DataRow();
        fFormato.bind("CODIGO", campoFormato);
        fFormato.bind("NOMBRE", campoNombreFormato);
        fFormato.bind("FACTURA", new FieldValue(asuntoFactura));
        // FACTURA fills the subject prefix through asuntoFactura, and MAILTEXT goes straight to
        // the body field.
        fFormato.bind("MAILTEXT", new FieldValue(mailText));
        addLookup("CODIGO", fFormato, "FORCOMFAC", "Formato");
        // Format 1 is preselected.
        setDefaultValue(campoFormato, 1);
        register( (ValueSource)campoFormato);
    }

    // Añade el formato al panel.
    @Override
    protected void buildForm(FormPanel p) {
        p.addRow("Formato:", campoFormato, campoNombreFormato);
    }

    /** Actualiza el destinatario y el asunto antes de refrescar el formulario. */
    @Override
    public void refresh() {
        // The header is updated first, so super.refresh shows the current recipient and subject.
        actualizarCabecera();
        super.refresh();
    }

    /** Copia el email de proveedor al primer campo del diálogo y compone el asunto con el
      * formato y la factura; si falta algún dato, lo deja vacío.
      */
    final void actualizarCabecera() {
        // Called from CampoAsuntoFactura.setValue as well as from refresh. final keeps both
        // callers on this version.
        padre.setFieldValue(0, (String)emailProveedor.getObject() );
        String asunto = (String)asuntoFactura.getObject();
        DataRow fFactura = getDataRow();
        Integer codigoProveedor = fFactura.getInteger("PROVEEDOR");
        XDate fechaFactura = fFactura.getDate("FECHA");
        String numeroFactura = fFactura.getString("NUMERO");
        // Any missing piece clears the subject instead of composing a partial one.
        if (asunto==null || codigoProveedor==null || fechaFactura==null || numeroFactura==null )
            subject.setObject((Object) null);
        else {
            String nombre = PurchaseInvoiceWindow.invoiceFileName(fFactura);
            subject.setObject(asunto+": "+nombre);
        }
    }

}
