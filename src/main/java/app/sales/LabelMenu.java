package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * The window of LabelPrinting: the label format (FORATBULTOS), the agency of the shipments and the
 * first label of the page. On closing, the shipments whose labels were printed may leave the
 * queue of labels (VENALBATPRN_ACTUALIZAR).
 */
class LabelMenu extends ReportFrame
{
    final LabelPrinting report;
    private final TextField format = new LookupField(2);
    private final TextField formatName = new TextField(40);
    private final TextField carrier = new LookupField(4);
    private final TextField carrierName = new TextField(40);
    private final TextField start = new LookupField(4);

    LabelMenu(LabelPrinting report)
    {
        super(report);
        this.report = report;
        report.setDestination("Impresora");
        // The labels print on their own thread (LabelPrinting.execute): the window stays open, and
        // closing it asks whether the printed shipments are no longer pending.
        setStayOpen(true);
        DataRow p = getParams();
        p.bind("FORMATO", format);
        p.bind("ATRANSPORTE", carrier);
        p.bind("INICIO", start);
        addLookup(format, formatName, "FORATBULTOS", "Formato");
        setRequired(format, "Formato");
        CarrierLinker.link(this, carrier, carrierName, "Agencia");
        setDefault(start, 1);
        setPendingCheck(true);
        FormPanel f = new FormPanel();
        f.addRow("Formato:", format, formatName);
        f.addRow("Agencia:", carrier, carrierName);
        f.addRow("  Inicio:", start);
        f.addGap(4);
        f.addRow("Destino:", report.getDestinationOptions());
        getContentPane().add(f);
    }

    @Override
    public void runProcess() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
    {
        report.execute(getParams());
    }

    /**
     * "Sí" marks the printed shipments and forgets them, "No" forgets them, and Cancel keeps them
     * and the window open.
     */
    @Override
    public boolean canClose()
    {
        if (!report.hasSelection())
            return true;
        String yes = "Sí", no = "No";
        String s = Dialogs.choose(this, getTitle(), "¿Desea que los albaranes impresos ya no estén pendientes de imprimir sus etiquetas?",
            new String[] { yes, no, "Cancelar" }, Dialogs.QUESTION);
        try {
            if (yes.equals(s))
                process(() -> report.markPrinted(report.selectionArray(), getConnection()));
            if (yes.equals(s) || no.equals(s))
                report.clearSelection();
        } catch (Exception e) {
            handleError(e);
        }
        return !report.hasSelection();
    }
}
