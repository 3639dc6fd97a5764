/*
 * Assembles one printed page from a prepared InvoiceLayout, choosing the copy or original colour
 * flag and adding the side header block only when the layout built one.
 */
package app.sales;

class InvoicePageBuilder
{
  private InvoiceLayout layout;
  private boolean copy;

  InvoicePageBuilder(InvoiceLayout layout, boolean isCopy)
  {
    this.layout= layout;
    this.copy= isCopy;
  }

  final ReportPage buildPanel()
  {
    ReportPage panel= layout.createPage();
    panel.setColored(copy? layout.copyColor: layout.originalColor);
    panel.add(layout.pageLayout);
    if (layout.headerFields != null)
      panel.add(layout.headerFields);
    return panel;
  }


}
