package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.TableOutput;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Listado de albaranes de ventas.
 */

public class DeliveryNoteListing extends ReportJob {

	/**
	 * This holds the management params, not the AppContext2 passed to super. The filter panel
	 * reads its code length.
	 */
	ManagementParams context; 
		
    /** 
     * Selector de clientes para filtrado por tipo de cliente. 
     */

    TypeFilter typeSelector;
    

    
    public DeliveryNoteListing (AppContext2 context, ManagementParams mgtParams) {

    	super (context, "Ventas - Listado de albaranes");

    	this.context = mgtParams;
        // typeSelector and context must be set before the panel is built, because its constructor
        // reads both. The panel object is not kept here.
        this.typeSelector = new TypeFilter (owner ());    	
        this.typeSelector.setCodeLength (7);
        this.typeSelector.setTable ("TIPOSCLI");

        new DeliveryNoteFilterPanel (this);

    } // constructor

    

    @Override
    public ReportSection2 createPrintable (Rectangle printableArea, Connection con, DataRow params) {
    	
    	return new CustomerRiskPage (this, printableArea, con, params);

    } // createPrintable


    
	@Override
	public RowReader createStreamWriter (TableOutput output, Connection con, DataRow params) throws IOException {

		return new DeliveryNoteRows2 (this, output, con, params);
	
	} // createStreamWriter

	
	
	SQLQuery runQuery (Connection con, DataRow params) {
		
		// Nineteen placeholders are filled by position: fourteen params, three booleans and the
		// two type-selector values. A new parameter needs both a new ? and a set call at the same
		// position.
		SQLQuery out = new SQLQuery (con, "CALL INF_VENALBARANES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		int idx = 1;
		out.set (idx++, params.get ("SERIE"));
		out.set (idx++, params.get ("FECHAINI"));
		out.set (idx++, params.get ("FECHAFIN"));
		out.set (idx++, params.get ("CLIENTE"));
		out.set (idx++, params.get ("REPRESENTANTE"));
		out.set (idx++, params.get ("RUTA"));
		out.set (idx++, params.get ("FORMAPAGO"));
		out.set (idx++, params.get ("PROYECTO"));
		out.set (idx++, params.get ("ATRANSPORTE"));
		out.set (idx++, params.get ("PENDIENTES"));
		out.set (idx++, params.get ("FIRMADOS"));
		out.set (idx++, params.get ("ORDENALB"));
		out.set (idx++, params.get ("FACTURABLES"));
		out.set (idx++, params.get ("TPV"));
		out.set (idx++, params.getBoolean ("DESGLOSAR"));
		out.set (idx++, params.getBoolean ("INVISIBLE"));
		out.set (idx++, params.getBoolean ("DETALLAR"));
        out.set (idx++, typeSelector.getSelection ());
        out.set (idx++, typeSelector.getMode ());
        
		out.run ();
		
		return out;
		
	} // runQuery


	
} // class DeliveryNoteListing
