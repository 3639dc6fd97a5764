package app.sales;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * The sheet of a job print (JobPrintReport): the parts that PrintLinePageBuilder lays under the
 * rows of each page: the frame of the page, the title bar and the company's name in it (null
 * without one); the first page of a job has the box of its data and the signature
 * box, the pages that go on with it a box over the whole body.
 */
class PageBuilder
{
  static final int TITLE_HEIGHT= 24, DATA_HEIGHT= 90, SIGNATURE_HEIGHT= 60;

  private final Rectangle area;
  final PageItem frame, titleBar, companyName, dataBox, bodyBox, signatureBox;

  PageBuilder(Rectangle area, String title, String company)
  {
    this.area= new Rectangle(area);
    frame= new FillRect(new Rectangle(area), null, FontFactory.borderStyle());
    titleBar= new TextBlock(area.x, area.y, area.width, TITLE_HEIGHT, title, FontStyle.TITLE);
    companyName= company == null ? null
      : new TextBlock(area.x, area.y, area.width, TITLE_HEIGHT, company + "  ", FontStyle.BOLD) {{
        setAlignment(Alignment.RIGHT, VerticalAlignment.CENTER); }};
    dataBox= new FillRect(new Rectangle(area.x, area.y + TITLE_HEIGHT, area.width, DATA_HEIGHT), FontFactory.fillColor(),
      FontFactory.borderStyle());
    signatureBox= new TextBlock(new Rectangle(area.x, area.y + area.height - SIGNATURE_HEIGHT, area.width, SIGNATURE_HEIGHT),
      "Firma del cliente:", FontStyle.LABEL, Color.white, Color.black, FontFactory.borderStyle()) {{
        setAlignment(Alignment.LEFT, VerticalAlignment.TOP); }};
    bodyBox= new FillRect(new Rectangle(area.x, area.y + TITLE_HEIGHT, area.width, area.height - TITLE_HEIGHT), null,
      FontFactory.borderStyle());
  }

  /** A new empty page of the sheet. */
  ReportPage newPage()
  {
    return new ReportPage(area);
  }
}
