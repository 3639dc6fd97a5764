/*
 * Builds each invoice page from section layouts kept in InvoiceReportDefinition, whose bit sets
 * decide for each page number whether it is skipped and which section it uses.
 */
package app.sales;

import java.awt.Rectangle;

class InvoiceLinePage
  extends ReportSection2
{
  final InvoiceReportDefinition owner;


  InvoiceLinePage (InvoiceReportDefinition parent, Rectangle rect)
  {
    super (rect);
    owner = parent;
  }



  @Override
  public ReportPage getPage(int number)
  { ReportPage ret;
    InvoiceSection section;

    // A set skip bit yields no page for that number.
    if (owner.skipRows.get (number)) return null;

    section = owner.firstSectionRows.get (number) ? 
                owner.firstSection : owner.secondSection;

    ret = section.newPage();
    ret.add (section.header);
    // Pages before splitLine get the normal footer and later ones the last footer; with the
    // default split every page gets the normal one.
    ret.add ((number < owner.splitLine) ? section.footer : section.lastFooter);

    return ret;
  }
}
