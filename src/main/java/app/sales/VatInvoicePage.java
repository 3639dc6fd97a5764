package app.sales;

import java.awt.Rectangle;

/**
 * Página de impresión de facturas en IVA repercutido.
 */
class VatInvoicePage extends ReportSection2
{
    final VatInvoiceReport invoice;
  
  
    VatInvoicePage (VatInvoiceReport manager, Rectangle area)
    {
        super(area);
        this.invoice = manager;
    }
  
  
    @Override
    public ReportPage getPage(int ix)
    {
        // Las páginas marcadas como ocultas no se imprimen
        if( invoice.hiddenRows.get(ix) ) return null;
      
        // A page whose bit is set in firstPageRows uses evenPage; all others use oddPage.
        VatInvoiceLayout layout = invoice.firstPageRows.get(ix) ? invoice.evenPage : invoice.oddPage;
        
        // Nueva página - Copiar estructura de la tabla
        ReportPage sec = layout.newPage();
        sec.add (layout.header);
        // Pages numbered below splitRow get the first body table, and later pages get the second.
        sec.add (ix < invoice.splitRow ? layout.beforeSplit : layout.afterSplit);
        return sec;
    }
}
