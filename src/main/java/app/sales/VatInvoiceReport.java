/*
 * Holds the data for printing one output-VAT invoice and hands out the sections that draw it. The
 * constructor copies invoice fields out of the `params` row, and the per-rate arrays are filled
 * for rates 1 to 5. `createPrintable` and `createDefaultPage` give back sections that keep a
 * reference to this object and read its fields. `VatInvoicePage` reads `hiddenRows`,
 * `firstPageRows`, `splitRow`, `evenPage` and `oddPage` when building each page. The two final
 * checks combine a flag from the owner's VAT settings with a date test on `registrationDate`.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import lib.util.XDate;

/**
 * Impresión en papel de una factura de IVA repercutido.
 */
class VatInvoiceReport extends JobRunner
{
    /**
     * Gives access to `settings`, which the two checks at the end of the class read.
     */
    final VatReportPrinter owner;
    
    Integer year;
    String series;
    Integer number;
    XDate registrationDate, operationDate;
    String contributorType;
    Integer accountCode;
    boolean copyFlag, summaryFlag;
    
    /**
     * Each per-rate array has six slots, but the constructor fills only indexes 1 to 5, so index 0
     * stays null; read these arrays with the same 1-based index as the `IVABIM1`..`IVABIM5` keys.
     */
    BigDecimal[] ivaBases = new BigDecimal[6];
    BigDecimal[] ivaRates = new BigDecimal[6];
    BigDecimal[] ivaAmounts = new BigDecimal[6];
    
    BigDecimal[] surchargeRates = new BigDecimal[6];
    BigDecimal[] surchargeAmounts = new BigDecimal[6];
    
    BigDecimal exemptBase;
    BigDecimal advancePayment;
    BigDecimal expenses;
    BigDecimal suppliesAmount;
    BigDecimal withholdingBase;
    BigDecimal withholdingRate;
    BigDecimal withholdingAmount;
    BigDecimal totalAmount;
    BigDecimal extraAmount;
    
    Integer paymentMethod;
    Integer dueDays1, dueDays2;

    String customerName, customerAddress, customerTown;
    

    String rectifiedInvoice;

    String observations;

    String issuerName, issuerAddress, issuerTown, issuerTaxId, paymentText, bankAccount
        , dueDateText, dueAmountText, headerText, footerText, legalText, noteText;
    
    ArrayList lines = new ArrayList();
    
    DataRow columnNames = new DataRow
      ( "NEGRITA", "TITULO", "TEXTO", "VENCIMIENTO",
      "REFERENCIA", "UNIDADES", "PRECIO", "IMPORTE", "IVAPOR" );

    Integer sequenceStart;
    
    VatInvoiceLayout evenPage, oddPage;

    int startRow;
    /**
     * Stays at `MAX_VALUE` unless it is lowered, so in `VatInvoicePage` every index `ix` is below
     * it and `beforeSplit` is always chosen.
     */
    int splitRow = Integer.MAX_VALUE;
    /**
     * Both sets start empty, so by default no page is hidden and every page uses `oddPage` until
     * bits are set.
     */
    BitSet firstPageRows = new BitSet();
    BitSet hiddenRows = new BitSet();
    
    VatInvoiceReport(VatReportPrinter owner, DataRow params, BigDecimal total, boolean intra,
			Integer serie, Integer copias)
            throws ValidationException, EOFException, 
                FileNotFoundException, InterruptedIOException,
                SocketException
    {
        // Java requires the superclass constructor to run before the fields can be assigned.
        super (owner, params);

        this.owner = owner;
        year = params.getInteger("ANYO");
        series = params.getString("SERIE");
        number = params.getInteger("NUMERO");
        registrationDate = params.getDate("FECHAREG");
        operationDate = params.getDate("FECHAOPE");
        contributorType = params.getString("CONTIP");
        accountCode = params.getInteger("CONCOD");

        // `copyFlag` is taken from the `intra` argument, not from `params`.
        copyFlag = intra;
        
        // Reads the five rate groups; for example, `i = 3` reads `IVABIM3`, `IVAPOR3`, `IVAIMP3`,
        // `RECPOR3` and `RECIMP3` into slot 3.
        for( int i = 1 ; i <= 5 ; i++ ) {
            ivaBases[i] = params.getDecimal("IVABIM" + i);
            ivaRates[i] = params.getDecimal("IVAPOR" + i);
            ivaAmounts[i] = params.getDecimal("IVAIMP" + i);
            surchargeRates[i] = params.getDecimal("RECPOR" + i);
            surchargeAmounts[i] = params.getDecimal("RECIMP" + i);
        }

        exemptBase = params.getDecimal("BASEEX");
        advancePayment = params.getDecimal("PRONPAGO");
        expenses = params.getDecimal("GASTOSF");
        suppliesAmount = params.getDecimal("SUPLIDOS");
        withholdingBase = params.getDecimal("BASERET");
        withholdingRate = params.getDecimal("PORRET");
        withholdingAmount = params.getDecimal("IMPRET");
        // The total comes from the caller's argument, not from the parameter row.
        totalAmount = total; 
        paymentMethod = params.getInteger("FORMAPAGO");

        dueDays1 = params.getInteger("DFPAGO1");
        dueDays2 = params.getInteger("DFPAGO2");
        
        rectifiedInvoice = params.getString("RECTIFM");
        
        observations = params.getString("OBSERV");
  
        // `VatReportPrinter` passes the chosen format code as `serie` and the copy count as
        // `copias`.
        sequenceStart = serie;
        startRow = copias;
      
    }
    
    
    @Override
    public ReportSection2 createPrintable (Rectangle area, 
                Connection con, DataRow filters)
            throws SQLException
    {
        return new VatInvoiceDataPage(this, area, con);
    }
    
    
    @Override
    public ReportSection2 createDefaultPage(Rectangle area, 
                            Connection con, DataRow filters)
    {
  
        return new VatInvoicePage(this, area);
    }
    
    
    /** 
     * Indica si VeriFactu está activo para la fecha de registro.
     */
    final boolean isIvaEnabled()
    {
        // Returns true only when the settings flag is on and the date test on `registrationDate`
        // passes; `hasSurcharge` differs only in which flag it checks.
        VatConfig params = owner.settings.getIvaParams();
        return (params.isVeriFactu() 
            && params.isTaxDateNotAfter(registrationDate));
    }
    
    
    /** 
     * Indica si TicketBAI está activo para la fecha de registro.
     */
    final boolean hasSurcharge()
    {
        VatConfig ivaParams = owner.settings.getIvaParams();
        return (ivaParams.isTicketBai() 
            && ivaParams.isTaxDateNotAfter(registrationDate));
    }
}
