/*
 * Sets up the sales delivery-note report. The constructor configures a client-type filter over
 * TIPOSCLI with 7 types and opens the filter dialog. The two factory methods hand out the print
 * page and the row writer, and runQuery runs the INF_VENALBARANES procedure for the writer.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Listado de albaranes de ventas.
 */

public class DeliveryNoteListing extends ReportJob {

	/**
	 * Management settings, read by the filter dialog for the width of client, agent and carrier
	 * codes.
	 */
	ManagementParams context; 
		
    /** 
     * Selector de clientes para filtrado por tipo de cliente. 
     */

    TypeFilter typeSelector;
    

    
    public DeliveryNoteListing (AppContext2 context, ManagementParams mgtParams) {

    	super (context, "Ventas - Listado de albaranes");

    	this.context = mgtParams;
        // typeSelector must exist before the dialog is built, since the dialog places it in a tab.
        this.typeSelector = new TypeFilter (getOwner ());    	
        this.typeSelector.setTypeCount (7);
        this.typeSelector.setTable ("TIPOSCLI");

        new DeliveryNoteFilterPanel (this);

    } // constructor

    

    @Override
    public ReportSection2 createPrintable (Rectangle printableArea, Connection con, DataRow params) {
    	
    	return new CustomerRiskPage (this, printableArea, con, params);

    } // createPrintable


    
	@Override
	public RowReader createStreamWriter (OutputChannel output, Connection con, DataRow params) throws IOException {

		return new SalesDeliveryNoteRows (this, output, con, params);
	
	} // createStreamWriter

	
	
	SQLQuery runQuery (Connection con, DataRow params) {
		
		SQLQuery out = new SQLQuery (con, "CALL INF_VENALBARANES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		// Arguments are bound by position from 1 to 19, so this order must match the procedure's
		// parameter list.
		int idx = 1;
		out.set (idx++, params.getValue ("SERIE"));
		out.set (idx++, params.getValue ("FECHAINI"));
		out.set (idx++, params.getValue ("FECHAFIN"));
		out.set (idx++, params.getValue ("CLIENTE"));
		out.set (idx++, params.getValue ("REPRESENTANTE"));
		out.set (idx++, params.getValue ("RUTA"));
		out.set (idx++, params.getValue ("FORMAPAGO"));
		out.set (idx++, params.getValue ("PROYECTO"));
		out.set (idx++, params.getValue ("ATRANSPORTE"));
		out.set (idx++, params.getValue ("PENDIENTES"));
		out.set (idx++, params.getValue ("FIRMADOS"));
		out.set (idx++, params.getValue ("ORDENALB"));
		out.set (idx++, params.getValue ("FACTURABLES"));
		out.set (idx++, params.getValue ("TPV"));
		// The three check keys go in as booleans, the ones above as the raw bound values.
		out.set (idx++, params.getBoolean ("DESGLOSAR"));
		out.set (idx++, params.getBoolean ("INVISIBLE"));
		out.set (idx++, params.getBoolean ("DETALLAR"));
        out.set (idx++, typeSelector.getSelection ());
        out.set (idx++, typeSelector.getMode ());
        
		out.run ();
		
		return out;
		
	} // runQuery


	
} // class DeliveryNoteListing
