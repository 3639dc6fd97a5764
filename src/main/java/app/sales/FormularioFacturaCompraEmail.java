package app.sales;

import lib.util.ConstantField;
import lib.util.FieldLink;
import lib.util.InputField;
import lib.util.ValueField;
import lib.util.XDate;

/** Formulario de la factura de compra a enviar. Toma el e-mail del proveedor y compone el asunto
  * con el formato seleccionado y los datos de la factura.
  */
class FormularioFacturaCompraEmail extends EmailForm {
              
    // Campos para el email del informe.
    private TextField campoFormato = new LookupField(2);
    private TextField campoNombreFormato = new TextField(40);
    private ValueField emailProveedor = new ValueField();
    /**
     * Its setValue calls actualizarCabecera, so the subject follows the chosen format.
     */
    private ValueField asuntoFactura = new CampoAsuntoFactura(this);

    final EnvioFacturasCompra padre;

    FormularioFacturaCompraEmail(EnvioFacturasCompra p) {
        super(p);
        padre = p;

        // Datos del informe.
        ValueField proveedor = new ValueField();
        ValueField fechaFactura = new ValueField();
        ValueField numeroFactura = new ValueField();

        // Proveedor => e-mail
        DataRow fFactura = getFieldRecord();
        fFactura.put("PROVEEDOR", proveedor);
        fFactura.put("FECHA", fechaFactura);
        fFactura.put("NUMERO", numeroFactura);
        fFactura.put("FORMATO", campoFormato);

        DataRow fProv = new DataRow();
        // TIPO is fixed to "P". Together with the invoice's PROVEEDOR, it keys the CONTACTOS row
        // that yields EMAIL.
        fProv.put("TIPO", new ConstantField("P"));
        fProv.put("CODIGO", proveedor);
        // Correo electrónico del proveedor.
        fProv.put("EMAIL", emailProveedor);
        addLookup("TIPO,CODIGO", fProv,"CONTACTOS");

        // Formato de factura de compra => asunto y texto e-mail.
        DataRow fFormato = new DataRow();
        fFormato.put("CODIGO", campoFormato);
        fFormato.put("NOMBRE", campoNombreFormato);
        fFormato.put("FACTURA", new FieldLink(asuntoFactura));
        // FACTURA fills the subject prefix through asuntoFactura, and MAILTEXT goes straight to
        // the body field.
        fFormato.put("MAILTEXT", new FieldLink(mailTextField));
        addLabeledLookup("CODIGO", fFormato, "FORCOMFAC", "Formato");
        // Format 1 is preselected.
        setDefaultValue(campoFormato, 1);
        registerInput( (InputField)campoFormato);
    }

    // Añade el formato al panel.
    @Override
    protected void buildPanel(FormPanel p) {
        p.addFieldPair("Formato:", campoFormato, campoNombreFormato);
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
        DataRow fFactura = getFieldRecord();
        Integer codigoProveedor = fFactura.getInteger("PROVEEDOR");
        XDate fechaFactura = fFactura.getDate("FECHA");
        String numeroFactura = fFactura.getString("NUMERO");
        // Any missing piece clears the subject instead of composing a partial one.
        if (asunto==null || codigoProveedor==null || fechaFactura==null || numeroFactura==null )
            subjectField.setValue((Object) null);
        else {
            String nombre = PurchaseInvoiceWindow.invoiceFileName(fFactura);
            subjectField.setValue(asunto+": "+nombre);
        }
    }

}
