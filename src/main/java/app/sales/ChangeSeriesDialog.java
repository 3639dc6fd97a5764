/*
 * Moves the delivery note shown in the parent's header to another series. onCalculate calls
 * VENALBARANES_CAMBIAR_SERIE with the note's year, current series and number plus the chosen
 * series, and stores the number the procedure returns. calculate then reloads the header by year,
 * new series and that number.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings("serial")
class ChangeSeriesDialog extends DataDialog {
	
    private TextField serie = new TextField(2);
    private TextField serieName = new TextField(30);
    /**
     * Set only by onCalculate from the procedure's NUMERO column, and read by calculate to find
     * the moved note.
     */
    private Integer   newNumber;
    final SalesDeliveryNotesWindow parent;

    ChangeSeriesDialog(SalesDeliveryNotesWindow parent) {
        super(parent.getContext(),"Ventas - Albaranes - Cambiar serie");
        this.parent = parent;
        // The chosen series is kept in the session state under SERIE, in addition to being
        // required and looked up in VENSERIES.
        getSessionState().bind("SERIE",serie);
        showPair(serie,serieName,"VENSERIES","Serie");
        setRequired(serie,"Serie");
        FormPanel fp = new FormPanel();
	        fp.setBorder(new PanelBorder());
	        fp.addRow("Nueva serie:",serie,serieName);
        getContentPane().add(fp);
    }

    @Override public void calculate() throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException {
        super.calculate();
        // The year is kept from the current header, while series and number are the new ones. For
        // example, year 2024, series A, number 15 moved to B loads year 2024, series B and the
        // returned number.
        DataRow rp = new DataRow("ANYO","SERIE","NUMERO");
        rp.set("ANYO",parent.header.year.getObject());
        rp.set("SERIE",serie.getObject());
        rp.set("NUMERO",newNumber);
        parent.header.loadRecord(rp);
    }

    @Override public void onCalculate() throws SQLException{
        try( PreparedStatement ps = getConnection().prepareStatement("CALL VENALBARANES_CAMBIAR_SERIE (?,?,?,?)")){
        	int c=1;
            ps.setObject(c++,parent.header.year.getObject());
            ps.setObject(c++,parent.header.series.getObject());
            ps.setObject(c++,parent.header.number.getObject());
            ps.setObject(c++,serie.getObject());
            ResultSet rs = ps.executeQuery();
            rs.next();
            newNumber = (Integer) rs.getObject("NUMERO");
        }
    }

}
