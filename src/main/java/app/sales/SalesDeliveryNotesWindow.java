package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Formulario de albaranes de venta.
 *
 */
@SuppressWarnings("serial")
public class SalesDeliveryNotesWindow extends DeliveryNoteForm {
	
    /**
     *  Cabecera del formulario.
     */
    protected SalesDeliveryNoteHeader header;
    /**
     *  Líneas editables del formulario.
     */
    DeliveryLineEditor lines;
    /**
     * Controlador de las líneas del formulario.
     */
    LinesController linesController;
    /**
     * Cuadro de diálogo de impresión del albarán completo.
     */
    private PrintDeliveryNoteDialog printDialog;
    /**
     * Cuadro de diálogo de cambio de serie del albarán.
     */
    ChangeSeriesDialog seriesDialog;
    /**
     * Cuadro de diálogo de duplicación del albarán en edición.
     */
    DuplicateDeliveryNoteDialog duplicateDialog;
    SignatureForm signatureDialog;
    DeliveryTransportDialog paymentsDialog;

    /**
     * Constructor del formulario.
     * @param ac Contexto de la aplicación.
     * @param m Parámetros de gestión.
     */
    public SalesDeliveryNotesWindow(AppContext2 ac, ManagementParams m){
        this(ac,m,true);
    }
    /**
     * When doInit is false, nothing is built or loaded: header, lines and linesController stay
     * null until initComponents runs.
     */
    public SalesDeliveryNotesWindow(AppContext2 ac, ManagementParams m, boolean doInit){
        super(ac,m,"VENTAS");
        setEditable(true);
        if (doInit) {
            initComponents();
            loadData();
        }
    }

    protected void initComponents(){
        // The header must exist before the lines controller, which receives it.
        header = createHeader();
        // The lines' article search reads the note's Cambio: it is bound before the lines are built.
        header.getRow().bind("CAMBIO", header.exchangeRate);
        lines  = createLines();
        linesController = new LinesController(this,header);
    }

    protected void loadData(){
        header.initialize();
        // Laid out once the header has its key: the lines' Documentos tab lists the note's documents by it.
        header.getContentPanel().add(header.createPanel(), java.awt.BorderLayout.NORTH);
        header.getContentPanel().add(lines.createContent(), java.awt.BorderLayout.CENTER);
    }

    /**
     * Genera la definición de la tabla de libro de albaranes.
     */
    public static TableDefinition createAlbaranesListing(AppContext2 ac, AccountingParams m){
        // The key fields also serve as the sort key of the key columns.
        String keyFields = "ANYO,SERIE,NUMERO";
        TableDefinition td = new TableDefinition(ac, "Ventas - Albaranes", "VENALBARANES", keyFields);
        td.addColumn("ANYO", "Año", 4, keyFields);
        td.addColumn("SERIE", "S", 2, keyFields);
        td.addColumn("NUMERO", "Nº", 6, keyFields);
        td.addColumn("CLIENTE", "", m.getLevelLimit(), "CLIENTE,ANYO,SERIE,NUMERO");
        td.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
            td.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
            td.addColumn("X.NOMBREF", "Cliente", 30);
        td.addColumn("FECHA", "Fecha");
        td.addDecimalColumn("TOTALBARAN", "Importe", 9, 2);
        td.addJoin("C.MONEDA", "CODIGO", "MONEDAS M");
            td.addColumn("M.SIMBOLO", "", 3);
        td.addHiddenColumn("C.TIPO");
        td.addLink("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", ac.getTableDefinition("CLIENTES"), new Object[]{});
        td.addHiddenColumn("FACANYO");
        td.addHiddenColumn("FIRMA");
        // "X" when the note has been invoiced (FACANYO set), otherwise "/" when it is signed,
        // otherwise blank. Invoicing takes precedence over the signature.
        td.addComputedColumn("F",1,(r)->{
            return !r.isNull("FACANYO")? "X" : !r.isNull("FIRMA")?"/":"";
        });
        return td;
    }
    /**
     * Genera la definición de la tabla de albaranes pendientes de un cliente.
     */
    public static TableDefinition createPendingListing(AppContext2 ac){
        TableDefinition td = new TableDefinition(ac, "Albaranes pendientes del cliente", "VENALBARANES", "ANYO,SERIE,NUMERO", 2);
        String keyFields = "FACANYO,CLIENTE,ANYO,SERIE,NUMERO";
        td.addColumn("ANYO", "Año", 4, keyFields);
        td.addColumn("SERIE", "S", 2, keyFields);
        td.addColumn("NUMERO", " Número ", 6, keyFields);
        td.addColumn("FECHA", "Fecha");
        td.addDecimalColumn("TOTALBARAN", "Importe", 9, 2);
        td.addHiddenColumn("FIRMA");
        // Flags the notes that have a signature.
        td.addComputedColumn("X",(r)->{ return !r.isNull("FIRMA");});
        return td;
    }

    /**
     * Abre el cuadro de diálogo de impresión del albarán actual.
     */
    @Override public void print() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException{
    	SalesDeliveryNoteHeader head = header;
        // Only a saved, unmodified note is printed; otherwise the call silently does nothing.
        if(head.isNewRecord() || head.isModified()) return;
        // The dialog is created on first use and reused afterwards.
        if(printDialog==null) printDialog = new PrintDeliveryNoteDialog(this);
        printDialog.setParameter("ANYO",head.year);
        printDialog.setParameter("SERIE",head.series);
        printDialog.setParameter("NUMERO",head.number);
        printDialog.setParameter("ALBVALOR",head.valued);
        printDialog.setParameter("NUMCOPIAS",head.copies);
        // The note's own format wins, and the default format is used only when none is set.
        if(head.format.getObject()!=null) printDialog.setParameter("FORMATO",head.format);
        else printDialog.setParameter("FORMATO",head.defaultFormat);
        // Refreshed with the new parameters before opening.
        printDialog.refresh();
        printDialog.open();
    }

    /**
     * Instancia el panel de cabecera.
     */
    protected SalesDeliveryNoteHeader createHeader(){
        return new SalesDeliveryNoteHeader(this,true);
    }
    /**
     * Instancia la tabla de líneas.
     */
    protected DeliveryLineEditor createLines(){
        return new DeliveryLineEditor(this,true);
    }
    /**
     * Indica si está disponible 'REPRESENTANTES'.
     */
    final boolean usesRepresentantes(){
        return getContext().hasModule("REPRESENTANTES");
    }
    /**
     * Indica si está activa la opción 'VER_COMISIONES_REPRESENTANTES'.
     */
    final boolean showsCommissions(){
        return getContext().hasPermission("VER_COMISIONES_REPRESENTANTES");
    }

}
