package app.sales;

import lib.util.FieldValue;
import lib.util.ValueSource;
import lib.util.ValueHolder; import lib.util.ValueSource;

/** Formulario del pedido de compra a enviar. Toma el e-mail del proveedor del pedido y
  * compone el asunto con el formato seleccionado, el año, la serie y el número.
  */
class FormularioPedidoCompraEmail extends EmailForm {
              
    // Campos para el email del informe.
    private TextField campoFormato = new LookupField(2);
    private TextField campoNombreFormato = new TextField(40);
    private CheckBox valorarPedido = new CheckBox("Valorar pedido");
    private ValueSource emailProveedor = new ValueHolder();
    /**
     * Its setValue calls actualizarCabecera, so the subject follows the chosen format.
     */
    private ValueSource asuntoPedido = new CampoAsuntoPedido(this);

    final EnvioPedidosCompra padre;

    FormularioPedidoCompraEmail(EnvioPedidosCompra p) {
        super(p);
        padre = p;

        // Datos del formulario reconvertidos a datos del informe.
        ValueSource anyo = new ValueHolder();
        ValueSource serie = new ValueHolder();
        ValueSource numero = new ValueHolder();
        ValueSource proveedor = new ValueHolder();
        ValueSource tipoProveedor = new ValueHolder();

        // Proveedor => e-mail asociado al pedido.
        DataRow fOferta = getDataRow();
        fOferta.bind("ANYO", anyo);
        fOferta.bind("SERIE", serie);
        fOferta.bind("NUMERO", numero);
        fOferta.bind("VALORAR", valorarPedido);
        fOferta.bind("FORMATO", campoFormato);

        // Lookup chain, in this order: the COMPEDIDOS header by ANYO,SERIE,NUMERO gives PROVEEDOR,
        // PROVEEDORES gives its TIPO, and CONTACTOS by TIPO,CODIGO gives EMAIL.
        DataRow fCab = new DataRow();
        fCab.bind("ANYO", anyo);
        fCab.bind("SERIE", serie);
        fCab.bind("NUMERO", numero);
        fCab.bind("PROVEEDOR", proveedor);
        addLookup("ANYO,SERIE,NUMERO", fCab, "COMPEDIDOS");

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

        // Formato de pedido de compra => asunto y texto e-mail.
        DataRow fFormato = new DataRow();
        fFormato.bind("CODIGO", campoFormato);
        fFormato.bind("NOMBRE", campoNombreFormato);
        // PEDIDO fills the subject prefix through asuntoPedido, and MAILTEXT goes straight to the
        // body field.
        fFormato.bind("PEDIDO", new FieldValue(asuntoPedido));
        fFormato.bind("MAILTEXT", new FieldValue(mailText));
        addLookup("CODIGO", fFormato, "FORCOMPED", "Formato");
        setDefaultValue(campoFormato, 1);
        register( (ValueSource)campoFormato);
        register( (ValueSource)valorarPedido);
        // Unlike the offer form, valuation starts checked. Format 1 is preselected.
        valorarPedido.setSelected(true);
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
      * formato, el año, la serie y el número; si falta algún dato, lo deja vacío.
      */
    final void actualizarCabecera() {
        // Called from CampoAsuntoPedido.setValue as well as from refresh. final keeps both callers
        // on this version.
        padre.setFieldValue(0, (String)emailProveedor.getObject() );
        String asunto = (String)asuntoPedido.getObject();
        DataRow fFactura = getDataRow();
        Integer anyo = fFactura.getInteger("ANYO");
        String serie = fFactura.getString("SERIE");
        Integer numero = fFactura.getInteger("NUMERO");
        // A missing format text, year, series or number clears the subject.
        if (asunto==null || anyo==null || serie==null || numero==null )
            subject.setObject((Object) null);
        else {
            // With asunto "Pedido", ANYO 1, SERIE "A" and NUMERO 15, the subject is "Pedido:
            // 1-A.15".
            String nombre = anyo + "-" + serie + "." + numero.toString();
            subject.setObject(asunto+": "+nombre);
        }
    }

}
