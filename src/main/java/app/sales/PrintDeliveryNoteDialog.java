/*
 * Prints the whole delivery note through the VenAlbPrn report. The parent window fills the
 * session-state values through setParameter before opening. Choosing a format from FORVENALB also
 * fills the hidden printer value. calculate runs the report on the session state, sending it to
 * the chosen destination with the printer as its mode.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueHolder;
import lib.util.ValueSource;

/**
 * Cuadro de Diálogo para imprimir el albarán completo.
 *
 */
@SuppressWarnings("serial")
class PrintDeliveryNoteDialog extends DataDialog {
    private CheckBox valorar         = new CheckBox("Valorar albarán");
    private TextField copies         = new LookupField(2, false);
    private TextField format         = new LookupField(2);
    private TextField formatName     = new TextField(40);
    /**
     * Not shown on screen; it receives the IMPRESORA value of the chosen format through the lookup
     * mapping.
     */
    private ValueSource printer       = new ValueHolder();
    private ComboBox  destination    = ReportJob.createDefaultDestinations();
    final SalesDeliveryNotesWindow parent;

    PrintDeliveryNoteDialog(SalesDeliveryNotesWindow parent){
        super(parent.getContext(), "Ventas - Albaranes - Imprimir");
        this.parent = parent;
        destination.setObject((Object)"Impresora");
        DataRow params = getSessionState();
        	// Added as plain columns with no control, so only setParameter fills the note's key.
        	params.addColumn("ANYO");
        	params.addColumn("SERIE");
        	params.addColumn("NUMERO");
        	params.bind("ALBVALOR",valorar);
        	params.bind("NUMCOPIAS",copies);
        	params.bind("FORMATO",format);
        DataRow dictMap = new DataRow();
    	    dictMap.bind("CODIGO",format);
    	    dictMap.bind("NOMBRE",formatName);
    	    dictMap.bind("IMPRESORA",printer);
    	showQuestion("CODIGO",dictMap,"FORVENALB","Formato");
    	setRequired(copies, "Nº copias");
    	setRequired(format, "Formato");
    	FormPanel formPanel = new FormPanel();
    		formPanel.setBorder(new PanelBorder());
    		formPanel.addRow("",valorar);
        	formPanel.addRow("Nº copias:",this.copies);
        	formPanel.addRow("Formato:",format, formatName);
        	formPanel.addRow("Destino:",destination);
    	getContentPane().add(formPanel);
    }

    /**
     * Copies the source's current value into the named parameter; later changes to the source are
     * not followed.
     */
    void setParameter(String field, ValueSource lc){
        this.setValue(field, lc.getObject());
    }

    @Override public void calculate() throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException {
        ReportJob job = getAppContext().getReport("VenAlbPrn");
        job.setDestination(destination.getObject());
        // The printer linked to the selected format is passed as the report's mode.
        job.setMode((String)printer.getObject());
        job.execute(getSessionState());
    }
}
