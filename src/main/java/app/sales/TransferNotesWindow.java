/*
 * A resizable frame that remembers its bounds and holds a transfer-note form and its line form,
 * both built through overridable factory methods. Passing build as false skips createForms, so a
 * subclass can build the forms later. customizeForms runs after both forms are created and before
 * the note form is laid out. createTable describes the TRASPASOS browse table, and print sends the
 * note's row to a report.
 */
package app.sales;

public class TransferNotesWindow extends BaseFrame {
    protected AccountingParams session;
    protected ManagementParams document;
    protected TransferNote mainPanel;
    protected TransferLine detailPanel;

    public TransferNotesWindow(AppContext2 context, ManagementParams params) {
        this(context, params, true);
    }

    public TransferNotesWindow(AppContext2 context, ManagementParams params, boolean build) {
        super(context);
        setResizable(true);
        setRememberBounds(true);
        session = params.getGeneralParams();
        document = params;

        if (build) {
            createForms();
        }
    }

    protected void createForms() {
        mainPanel = createNoteForm();
        detailPanel = createLineForm();
        customizeForms();
        mainPanel.buildLayout();
    }

    protected TransferNote createNoteForm() {
        return new TransferNote(this, true);
    }

    protected TransferLine createLineForm() {
        return new TransferLine(this, true);
    }

    protected void customizeForms() {
    }

    public static TableDefinition createTable(AppContext2 context) {
        String sortKey = "ANYO,NUMERO";
        TableDefinition tabla = new TableDefinition(context, "Albaranes de traspaso", "TRASPASOS", sortKey);

        tabla.addColumn("ANYO", "Año", 4, sortKey);
        tabla.addColumn("NUMERO", " Número ", 6, sortKey);
        tabla.addColumn("FECHA", "Fecha");
        // The warehouses table is joined twice, under SAL for the outgoing and ENT for the
        // incoming warehouse, so each name column reads its own alias.
        tabla.addColumn("ALMSAL", "", 3, "ALMSAL," + sortKey);
        tabla.addJoin("ALMSAL", "CODIGO", "ALMACENES SAL");
        tabla.addColumn("SAL.NOMBRE", "Almacén de salida", 25);
        tabla.addColumn("ALMENT", "", 3, "ALMENT," + sortKey);
        tabla.addJoin("ALMENT", "CODIGO", "ALMACENES ENT");
        tabla.addColumn("ENT.NOMBRE", "Almacén de entrada", 25);
        return tabla;
    }

    @Override
    public void print() {
        getContext().printReport("TraspasosFichas", mainPanel.getRow());
    }
}
