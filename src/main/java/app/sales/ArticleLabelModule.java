/*
 * A print job for article labels. It adds a required warehouse field to the query form, binds the
 * CSV file and command format fields, and hands page building to LabelReportFactory. It also keeps
 * a sorted set of article codes that were printed or exported. The renderer and LabelPrintTask add
 * to this set, and LabelPrintTask reads or clears it. Every access locks the set.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Set;
import java.util.TreeSet;

import lib.util.ValueHolder;
import lib.util.XArray;

/**
 * Job for printing article labels.
 */
public class ArticleLabelModule extends LabelReportBase
{
    String warehouse;
    /**
     * Being a TreeSet, it keeps codes sorted and drops duplicates, so a code printed many times is
     * listed once.
     */
    private final Set pendingCodes = new TreeSet();
    
    TextField warehouseSelector = new LookupField(3);
    private TextField warehouseOptions = new TextField(40);

    ValueHolder csvFile = new ValueHolder();
    ValueHolder csvCommand = new ValueHolder();

	static final FontStyle titleStyle = FontStyle.TITLE;
	static final FontStyle bodyStyle = FontStyle.BODY; 
	static final FontStyle priceStyle = FontStyle.PRICE;
	static final FontStyle noteStyle = FontStyle.BODY;
	
    public ArticleLabelModule(AppContext2 ctx, AccountingParams ap)
    {
       super(ctx, "FORARTICETIQ", "Impresión de etiquetas de artículos");
       // This field holds the value from ap.getCurrencySymbol(); the renderer prints it after
       // prices.
       warehouse = ap.getCurrencySymbol();
       // The dialog registers itself through its constructor; no reference to it is kept.
       @SuppressWarnings("unused")
	   LabelPrintTask dlg = new LabelPrintTask(this);
    }

    @Override
    protected void addQueryFields(DataRow p)
    {
    	p.bind("ALMACEN", warehouseSelector);
    	super.addQueryFields(p);
    }

    @Override
    protected void configureForm(LoginHost form)
    {
        form.showPair(warehouseSelector, warehouseOptions, "ALMACENES", "Almacén");
        form.setRequired(warehouseSelector, "Almacén");
        super.configureForm(form);
        // updateButtons runs whenever the FORMATO record changes, so the destination follows the
        // CSV settings of the chosen format.
        form.bindRecordByName("FORMATO", this::updateButtons);
    }

    @Override
    protected void addFormatFields(DataRow p)
    {
    	p.bind("CSVFILE", csvFile);
    	p.bind("CSVEXEC", csvCommand);
    }

    /**
     * When both CSV values are set, execute takes the CSV path, so the destination is fixed to
     * "Impresora" and locked; otherwise it is enabled again.
     */
    private void updateButtons()
    {
    	ComboBox cb = getDestinationOptions();
    	if (csvFile.getObject() != null && csvCommand.getObject() != null)
    	{
    		cb.setEnabled(false);
    		getDestinationOptions().setObject((Object)"Impresora");
    	}
    	else
    		cb.setEnabled(true);
    }
    
    @Override
    protected void layoutFields(FormPanel form)
    {
    	form.addRow("Almacén:", warehouseSelector, warehouseOptions);
        super.layoutFields(form);
    }
    
    @Override
    protected JobRunner createLabelPage(DataRow p, Dimension size, Insets margins, DataRow r)
        throws ValidationException, EOFException, FileNotFoundException,
               InterruptedIOException, SocketException	
    {
        return new LabelReportFactory(this, p, size, margins, r);
    }
    
    void addPendingCode(Object o)
    {
    	synchronized (pendingCodes)
    	{
			pendingCodes.add(o);    		
    	}
    }
    
    final boolean hasPending()
    {
    	synchronized (pendingCodes)
    	{
    		return pendingCodes.isEmpty() == false;
    	}
    }
    
    final XArray pendingCodesArray()
    {
    	synchronized (pendingCodes)
    	{
    		// The copy is made while holding the lock, so callers iterate over it without racing
    		// new additions.
    		return new XArray(pendingCodes);
    	}
    }
    
    final void clearPending()
    {
    	synchronized (pendingCodes)
    	{
    		pendingCodes.clear();
    	}    	
    }
}
