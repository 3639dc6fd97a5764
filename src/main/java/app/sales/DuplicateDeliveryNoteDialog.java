/*
 * Copies the delivery note shown in the parent's header into a new note. The user picks a series,
 * a date, an optional number and whether the copy is a credit note. onCalculate packs the source
 * key and these choices into one array for FRM_VENALBARANES in 'DUPLICAR' mode. It then reads back
 * the new year and number and loads that note into the header.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XDate;

@SuppressWarnings("serial")
class DuplicateDeliveryNoteDialog extends DataDialog {
    private TextField serie   		= new TextField(2);
    private TextField serieName 	= new TextField(30);
    private TextField date     		= new DateField();
    private TextField number    	= new LookupField(6);
    private CheckBox  creditNote 	= new CheckBox("Albarán de abono");
    final SalesDeliveryNotesWindow parent;

    DuplicateDeliveryNoteDialog(SalesDeliveryNotesWindow parent){
        super(parent.getContext(),"Ventas - Albaranes - Duplicar");
        this.parent = parent;
        initComponents();
        applyDependencies();
    }
    
    private void initComponents(){
    	showPair(serie,serieName,"VENSERIES","Serie");
        setRequired(serie,"Serie");
        setFieldValue(date,XDate.CURRENT);
        registerObject((ValueSource) serie);
        // The number defaults to null because it is optional; the procedure returns the number
        // actually used.
        setDefaultValue((ValueSource) number,(Object)null);
    }
    
    private void applyDependencies(){
    	FormPanel formPanel = new FormPanel();
    	formPanel.setBorder(new PanelBorder());
            formPanel.addRow("Serie:",serie,serieName);
            formPanel.addRow("Fecha:",date);
            formPanel.addRow("Número:",number,"(opcional)");
            formPanel.addGap(4);
            formPanel.addRow("",creditNote);
        getContentPane().add(formPanel);
    }
    
    /**
     * Each opening proposes the current note's series and today's date.
     */
    @Override public void open(){
        serie.setObject(parent.header.series.getObject());
        serieName.setObject(parent.header.seriesName.getObject());
        date.setObject(new XDate());
        super.open();
    }

    @Override public void onCalculate() throws SQLException{
        try( PreparedStatement ps = getConnection().prepareStatement("CALL FRM_VENALBARANES ('DUPLICAR',?)")){
        	// Packed in this order: source year, series and number, then target series, date,
        	// number and the credit-note flag.
        	XArray engine = new XArray();
	        	engine.add(parent.header.year.getObject());
	        	engine.add(parent.header.series.getObject());
	        	engine.add(parent.header.number.getObject());
	        	engine.add(serie.getObject());
	        	engine.add(date.getObject());
	        	engine.add(number.getObject());
	        	engine.add(creditNote.getObject());
	        ps.setObject(1,engine);
            ResultSet rs = ps.executeQuery();
            rs.next();
            Integer new_year  = (Integer)rs.getObject("ANYO");
            Integer new_number= (Integer)rs.getObject("NUMERO");
            // The header reload runs on the event queue, and errors there go to handleError. It
            // uses the target series with the returned year and number.
            EventQueue.invokeLater(()->{
	            try{
	            	DataRow rp = new DataRow(parent.header.getKeyColumns());
		            	rp.set("ANYO",new_year);
		            	rp.set("SERIE",serie.getObject());
		            	rp.set("NUMERO",new_number);
	            	parent.header.loadRecord(rp);
	            }catch(AssertionError|Exception ex){handleError(ex);}
            });
        }
    }

}
