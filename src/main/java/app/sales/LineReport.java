/*
 * Serves invoice-line pages from builders stored in the owning report's lines list.
 */
package app.sales;

import java.awt.Rectangle;

class LineReport extends ReportSection2
{
   final InvoiceReport3 owner;

   LineReport( InvoiceReport3 owner, Rectangle p )
   {
      super(p);
      this.owner = owner;
   }

   @Override
   public ReportPage getPage(int index )
   {
      if( owner.lines.isEmpty() ) return null;
      // Page indexes start at 1, so page 1 reads element 0.
      InvoicePageBuilder b = (InvoicePageBuilder)owner.lines.get( index-1 );
      if(b == null) return null;
      return b.buildPanel();
   }
}
