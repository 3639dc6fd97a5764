/*
 * Records a payment on account for the ticket shown in the parent's ticket form, either in cash or
 * by card. open copies the salesperson and pending amount from that form, and the validation tasks
 * check the card and the amount and work out the change. onCalculate sends everything to
 * TPV_ACTNOTA inside a transaction, then queues printing of the note and of the ticket the
 * procedure returns. The cashPayment flag, set by selectTab, is read by both validation tasks and
 * by onCalculate.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.swing.JPanel;

import bd4.jdbc.Transaction;
import lib.util.ValueSource;
import lib.util.XDate;
import lib.util.XTime;

@SuppressWarnings("serial")
class DeliveryPaymentDialog extends DataDialog {
	
    private TextField vendor;
    private TextField vendorName;
    private DecimalField pendingAmount;
    private DecimalField deliveredAmount;
    private DecimalField changeAmount;
    private TextField cardCompany;
    private TextField cardName;
    private TextField cardHolder;
    private TextField authCode;
    private CheckBox printNote;
    private CheckBox printTicket;
    private TabbedPane paymentTabs;
    /**
     * Defaults to false, so the dialog behaves as a card payment until selectTab(true) is called.
     */
    private boolean cashPayment;
    final TicketLookup parent;

    DeliveryPaymentDialog(TicketLookup parent) {
        super(parent.getContext(),"Entrega a cuenta");
        this.parent	 		= parent;
        vendor				= new LookupField(parent.session.getLevelLimit());
        vendorName			= new TextField(40);
        pendingAmount		= new DecimalField(8,2);
        deliveredAmount		= new DecimalField(8,2);
        changeAmount		= new DecimalField(8,2);
        cardCompany			= new LookupField(parent.session.getLevelLimit());
        cardName			= new TextField(40);
        cardHolder			= new TextField(30);
        authCode			= new TextField(10,true);
        printNote			= new CheckBox("Imprimir nota");
        printTicket			= new CheckBox("Imprimir ticket");
        paymentTabs			= new TabbedPane();
        // Selected once here, so the ticket choice persists between openings, whereas open
        // re-ticks printNote every time.
        printTicket.setSelected(true);
        initComponents();
        applyDependencies();
    }
    
    private void initComponents(){
        Dictionaries.bind(this,vendor,vendorName,"REPRESENTANTES","Vendedor");
        showPair(cardCompany,cardName,"BANTARJETAS","Tarjeta");
        pendingAmount.setEnabled(false);
        changeAmount.setEnabled(false);
        registerObject((ValueSource) vendor);
        setRequired(vendor,"Vendedor");
        // A card company is required only for card payments.
        addTask(cardCompany,()->{
        	if(!cashPayment && cardCompany.getObject()==null) throw new ValidationException("Tarjeta");
        });
        // Checks the amount and derives the change. Null or zero is rejected, and a card payment
        // may not exceed the amount pending. For example, with 50 pending, 60 in cash gives 10
        // change, while 60 by card fails. With 30 delivered, the difference of -20 is not
        // positive, so the change is cleared.
        addTask(deliveredAmount,()->{
            BigDecimal amount1 = deliveredAmount.getDecimal();
            BigDecimal amount2 = pendingAmount.getDecimal();
            if (amount1==null) throw new ValidationException("Importe Entregado");
            if (amount1.signum()==0) throw new SQLException("El importe entregado debe ser distinto de cero.");
            if (!cashPayment && amount1.compareTo(amount2)>0) throw new SQLException("El importe entregado debe ser menor o igual que el pendiente.");
            BigDecimal change = amount1.subtract(amount2);
            changeAmount.setObject(change.signum()>0?change:null);
        });
    }

    private void applyDependencies() {
    	FormPanel dataPanel = new FormPanel();
        	dataPanel.setBorder(new PanelBorder());
        	dataPanel.addRow("Vendedor:",vendor,vendorName);
        	dataPanel.addRow("Pendiente:",pendingAmount);
        	dataPanel.append("  Importe entregado:");
        	dataPanel.append(deliveredAmount);
        	dataPanel.addRow("",printNote);
        	dataPanel.addRow("",printTicket);
        FormPanel cashPanel = new FormPanel();
        	cashPanel.setBorder(new PanelBorder());
        	cashPanel.addRow("Importe devuelto:",changeAmount);
        FormPanel cardPanel = new FormPanel();
	    	cardPanel.setBorder(new PanelBorder());
	    	cardPanel.addRow("Tarjeta:",cardCompany,cardName);
	    	cardPanel.addRow("Titular:",cardHolder);
	    	cardPanel.append("  Nº autorización:");
	    	cardPanel.append(authCode);
        // Disabled so that the payment mode follows selectTab rather than a tab click.
        paymentTabs.setEnabled(false);
        paymentTabs.addTab("Efectivo",cashPanel);
        paymentTabs.addTab("Tarjeta",cardPanel);
        JPanel mainPanel = new JPanel(new BorderLayout());
        	mainPanel.add(dataPanel,"North");
        	mainPanel.add(paymentTabs,"Center");
    	getContentPane().add(mainPanel);
    }
    
    /**
     * Index 0 is the "Efectivo" tab and index 1 is "Tarjeta", following the addTab order.
     */
    void selectTab(boolean cash){
    	this.cashPayment = cash;
        paymentTabs.setSelectedIndex(cash?0:1);
    }
    
    @Override public void open(){
        vendor.setObject(parent.ticketForm.salesperson.getObject());
        vendorName.setObject(parent.ticketForm.salespersonName.getObject());
        pendingAmount.setObject(parent.ticketForm.pending.getObject());
        // The delivered amount starts equal to the pending amount, so accepting it unchanged pays
        // the whole balance with no change.
        deliveredAmount.setObject(pendingAmount.getObject());
        setDefaultValue(deliveredAmount,pendingAmount.getObject());
        changeAmount.setObject((Object)null);
        printNote.setSelected(true);
        cardHolder.setObject((Object)null);
        authCode.setObject((Object)null);
        UiUtil.requestFocus(deliveredAmount);
        super.open();
    }

    @Override public void onCalculate() throws SQLException{
        // Fails unless the POS window is in line mode. The four values read from it are passed as
        // the procedure's first four arguments.
        PosScreen screen = (PosScreen) getAppContext().getWindow("TPV");
        if(!screen.isLineMode()) throw new SQLException("El TPV no está preparado.");
        Integer ano_pedido = screen.getPageIndex();
        Integer num_pedido = screen.getPageCount();
        XDate   fecha_pago = screen.getDate();
        XTime   hora_pago  = screen.getTime();
        // The commit is reached only after the procedure has returned its TICKET row; an exception
        // before that skips it.
        try(Transaction tr=new Transaction(getConnection())){
        	try (PreparedStatement ps = getConnection().prepareStatement("CALL TPV_ACTNOTA (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")){
	            Integer codigo_nota= parent.ticketForm.getRow().getInteger("CODIGO");
	            int c=1;
	            ps.setObject(c++, ano_pedido);
	            ps.setObject(c++, num_pedido);
	            ps.setObject(c++, fecha_pago);
	            ps.setObject(c++, hora_pago);
	            ps.setObject(c++, vendor.getObject());
	            ps.setObject(c++, parent.ticketForm.customer.getObject());
	            ps.setObject(c++, codigo_nota);
	            ps.setObject(c++, parent.ticketForm.warehouse.getObject());
	            ps.setObject(c++, parent.ticketForm.cashRegister.getObject());
	            ps.setObject(c++, parent.ticketForm.number.getObject());
	            ps.setObject(c++, pendingAmount.getDecimal());
	            ps.setObject(c++, this.deliveredAmount.getDecimal());
	            // In cash mode null is sent even if a card company was typed.
	            ps.setObject(c++, cashPayment?null:cardCompany.getObject());
	            ps.setObject(c++, this.cardHolder.getObject());
	            ps.setObject(c++, authCode.getObject());
	            ps.setObject(c++, AccountingParams.isDebugMode());
	            ps.setObject(c++, TimeZone.getDefault().getID());
	            ResultSet rs = ps.executeQuery();
	            rs.next();
	            final Integer ticket = (Integer)rs.getObject("TICKET");
	            // Printing is deferred to the event queue. The note is printed under its own code
	            // and the ticket under the code returned by the procedure.
	            EventQueue.invokeLater( ()->{
	            	if(printNote.isSelected()) printReceipt(codigo_nota);
	            	if(printTicket.isSelected()) printReceipt(ticket);
	            });
	            tr.commit();
        	}
        }
    }
    
    /**
     * Prints one receipt with the TpvTickets report straight to the printer, using the ticket
     * form's format and printer. Any error goes to handleError instead of being thrown to the
     * caller.
     */
    private void printReceipt(Integer codigo){
        try{
            DataRow params = new DataRow("CODIGO","FORMATO");
            params.set("CODIGO",codigo);
            params.set("FORMATO",parent.ticketForm.forTicket.getObject());
            ReportJob job = getAppContext().getReport("TpvTickets");
            job.setMode((String) parent.ticketForm.ticketPrinter.getObject());
            job.setDestination("Impresora");
            job.setShowPreview(false);
            job.setShowPreview(false);
            job.execute(params);
        }catch(AssertionError|Exception ex){handleError(ex);}
    }

}
