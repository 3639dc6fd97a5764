package app.sales;

/**
 * A page of a printed delivery note as the blank form shows it: the sheet of its format, with the
 * copy mark when the page belongs to a copy.
 */
class PageEntry
{
  private final PageFormat format;
  private final boolean copies;

  PageEntry(PageFormat format, boolean copies)
  {
    this.format= format;
    this.copies= copies;
  }

  /** The form page. */
  ReportPage formPage()
  {
    ReportPage page= format.newPage();
    page.add(format.sheet);
    if (copies)
      page.add(format.copyMark);
    return page;
  }
}
