package app.sales;

/**
 * Tabla de tipos de IVA.
 */
@SuppressWarnings("serial")
public class VatTypeWindow extends BaseFrame {

    private AccountingParams params;

    /**
     * Nivel de decimales de los movimientos.
     */
    int decimals;

    public VatTypeWindow(AppContext2 context, AccountingParams params) {
        super(context);
        this.setFrameIcon(Icons.VAT_TYPES);
        // params must be set first: decimals is read from it, and both are in place before the
        // form is created with this window.
        this.params = params;

        // set decimal places
        this.decimals = this.params.getMovementLevel();

        // create form
        new VatTypeForm(this);
    }

    /**
     * Creates the table definition for VAT rates.
     *
     * @return table definition for VAT rates
     */
    public static TableDefinition buildTypeTable(AppContext2 context) {
        // Keyed and indexed by CODIGO. The two decimal columns use the same 2, -1 arguments as the
        // special rate fields in VatSeriesEditor.
        TableDefinition table = new TableDefinition(context, "Tipos de IVA", "IVATIPOS", "CODIGO");
        table.addColumn("CODIGO", " Código ", 4, "CODIGO");
        table.addDecimalColumn("PORCENT", " Porcentaje ", 2, -1);
        table.addDecimalColumn("REQUIV", " Recargo equiv. ", 2, -1);
        return table;
    }

}
