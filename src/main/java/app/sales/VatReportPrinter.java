/*
 * Runs the output-VAT invoice print. The dialog is created once in the constructor.
 * `printInvoices` opens it and, only when it is accepted, starts a `VatInvoiceReport` with the
 * chosen format and copy count.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;

/**
 * Impresión de facturas en IVA repercutido.
 */
public class VatReportPrinter extends ReportJob
{
    /**
     * The width grows with the base font size; for example, a size of 10 gives 106 + 20 + 3 = 129.
     */
    static final int PAGE_WIDTH =  106 + 2*FontStyle.BASE.getSize() + 3;
    
    AccountingParams settings;
    
    private VatPrintDialog dialog2;
  
    
    /** 
     * Objeto encargado de crear todas las secciones.
     */
    public VatReportPrinter(AppContext2 context, AccountingParams params) 
    {
        super(context, "Impresión de IVA repercutido");
        settings = params;
        resetMargins();
        dialog2 = new VatPrintDialog(this, context);
    }
    
    
    
    /**
     * Proceso de preparación de la impresión.
     */
    public void printInvoices(DataRow filters, BigDecimal total, boolean intra)
            throws ValidationException, EOFException, 
                FileNotFoundException, InterruptedIOException,
                SocketException
    {
        dialog2.open();
        if( dialog2.isAccepted() ) {
            Integer formato = dialog2.formatField.getInteger();
            Integer copias = dialog2.copiesField.getInteger(); 
	
            new VatInvoiceReport(this, filters, total, intra, formato, copias).start();
        }
    }
    
    
    
    
    @Override
    public String getDocumentName(DataRow filt)
    {
        Integer anyo = filt.getInteger("ANYO");
        String serie = filt.getString("SERIE");
        Integer numero = filt.getInteger("NUMERO");
        
        // For example, ANYO 7, SERIE "A" and NUMERO 15 give "Factura_7-A-15". A missing value
        // appears as "null".
        return( "Factura_" + anyo + "-" + serie + "-" + numero );
    }
    
    
    final boolean canPrint()
    {
        // Printing is allowed only when the settings report no pending setup.
        return (!settings.needsSetup());
    }

}
