package app.sales;

import lib.util.FieldValue;
import lib.util.ValueSource;
import lib.util.ValueHolder; import lib.util.ValueSource;

/** Formulario de la oferta de compra a enviar. Toma el e-mail del proveedor de la oferta y
  * compone el asunto con el formato seleccionado, el año y el número.
  */
class FormularioOfertaCompraEmail extends EmailForm {
              
    // Campos para el email del informe.
    private TextField campoFormato = new LookupField(2);
    private TextField campoNombreFormato = new TextField(40);
    private CheckBox valorarPedido = new CheckBox("Valorar pedido");
    private ValueSource emailProveedor = new ValueHolder();
    /**
     * Its setValue calls actualizarCabecera, so the subject follows the chosen format.
     */
    private ValueSource asuntoOferta = new CampoAsuntoOferta(this);

    final EnvioOfertasCompra padre;

    FormularioOfertaCompraEmail(EnvioOfertasCompra p) {
        super(p);
        padre = p;

        // Datos del formulario reconvertidos a datos del informe.
        ValueSource anyo = new ValueHolder();
        ValueSource numero = new ValueHolder();
        ValueSource proveedor = new ValueHolder();
        ValueSource tipoProveedor = new ValueHolder();

        // Proveedor => e-mail asociado a la oferta.
        DataRow fOferta = getDataRow();
        fOferta.bind("ANYO", anyo);
        fOferta.bind("NUMERO", numero);
        fOferta.bind("VALORAR", valorarPedido);
        fOferta.bind("FORMATO", campoFormato);

        // Lookup chain, in this order: the COMOFERTAS header by ANYO,NUMERO gives PROVEEDOR,
        // PROVEEDORES gives its TIPO, and CONTACTOS by TIPO,CODIGO gives EMAIL.
        DataRow fCab = new DataRow();
        fCab.bind("ANYO", anyo);
        fCab.bind("NUMERO", numero);
        fCab.bind("PROVEEDOR", proveedor);
        addLookup("ANYO,NUMERO", fCab, "COMOFERTAS");

        DataRow fProvPedido = new DataRow();
        fProvPedido.bind("CODIGO", proveedor);
        fProvPedido.bind("TIPO", tipoProveedor);
        addLookup("CODIGO", fProvPedido, "PROVEEDORES");

        DataRow fProv = new DataRow();
        fProv.bind("TIPO", tipoProveedor);
        fProv.bind("CODIGO", proveedor);
        // Correo electrónico del proveedor.
        fProv.bind("EMAIL", emailProveedor);
        addLookup("TIPO,CODIGO", fProv,"CONTACTOS");

        // Formato de oferta de compra => asunto y texto e-mail.
        DataRow fFormato = new DataRow();
        fFormato.bind("CODIGO", campoFormato);
        fFormato.bind("NOMBRE", campoNombreFormato);
        // OFERTA fills the subject prefix through asuntoOferta, and MAILTEXT goes straight to the
        // body field.
        fFormato.bind("OFERTA", new FieldValue(asuntoOferta));
        fFormato.bind("MAILTEXT", new FieldValue(mailText));
        addLookup("CODIGO", fFormato, "FORCOMOFER", "Formato");
        // Format 1 is preselected. valorarPedido starts unchecked in this form.
        setDefaultValue(campoFormato, 1);
        register( (ValueSource)campoFormato);
        register( (ValueSource)valorarPedido);
    }

    // Añade al panel la opción de valorar y el formato.
    @Override
    protected void buildForm(FormPanel p) {
        p.addRow("", valorarPedido);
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
      * formato, el año y el número; si falta algún dato, lo deja vacío.
      */
    final void actualizarCabecera() {
        // Called from CampoAsuntoOferta.setValue as well as from refresh. final keeps both callers
        // on this version.
        padre.setFieldValue(0, (String)emailProveedor.getObject() );
        String asunto = (String)asuntoOferta.getObject();
        DataRow fFactura = getDataRow();
        Integer anyo = fFactura.getInteger("ANYO");
        Integer numero = fFactura.getInteger("NUMERO");
        // A missing format text, year or number clears the subject.
        if (asunto==null || anyo==null || numero==null )
            subject.setObject((Object) null);
        else {
            // With asunto "Oferta", ANYO 1 and NUMERO 15, the subject is "Oferta: 1-15".
            String nombre = anyo + "-" + numero.toString();
            subject.setObject(asunto+": "+nombre);
        }
    }

}
