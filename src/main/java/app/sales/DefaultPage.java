package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import lib.util.XDate;

/** El marco de las hojas de un listado: en la cabecera el nombre de la empresa, el título y la
 * fecha del informe, una raya, y al pie el número de página ("Página: n / total"). El cuerpo del
 * informe va en getBounds(). */
public class DefaultPage extends ReportSection2
{
  private final String ownerName;
  private final String title;
  private final XDate date;
  private final int firstPage;

  public DefaultPage(Rectangle area, String ownerName, String title)
  {
    this(area, ownerName, title, new XDate());
  }

  public DefaultPage(Rectangle area, String ownerName, String title, XDate date)
  {
    this(area, ownerName, title, date, 1, 0);
  }

  /** @param firstPage Número de la primera página.
   * @param leftMargin Margen izquierdo adicional (encuadernación), en puntos. */
  public DefaultPage(Rectangle area, String ownerName, String title, XDate date, int firstPage,
    int leftMargin)
  {
    super(new Rectangle(area.x + leftMargin, area.y, area.width - leftMargin, area.height));
    this.ownerName= ownerName;
    this.title= title;
    this.date= date == null ? new XDate() : date;
    this.firstPage= firstPage;
  }

  private int headerHeight()
  {
    return FontStyle.HEADING.getHeight() + FontStyle.NORMAL.getHeight() / 2;
  }

  private int footerHeight()
  {
    return FontStyle.SMALL.getHeight() + FontStyle.NORMAL.getHeight() / 2;
  }

  @Override
  public Rectangle getBounds()
  {
    Rectangle r= getArea();
    return new Rectangle(r.x, r.y + headerHeight(), r.width, r.height - headerHeight() - footerHeight());
  }

  /** Número que se imprime en la página indicada. */
  public int getPageNumber(int page)
  {
    return firstPage - 1 + page;
  }

  /** Total de páginas que se imprime en la página indicada (0 = desconocido, no se imprime). */
  public int getPageCount(int page)
  {
    return getPageCount() == 0 ? 0 : firstPage - 1 + getPageCount();
  }

  @Override
  public ReportPage getPage(int page)
  {
    Rectangle r= getArea();
    ReportPage result= newPage();
    int titleHeight= FontStyle.HEADING.getHeight();
    Rectangle header= new Rectangle(r.x, r.y, r.width, titleHeight);
    TextBlock owner= new TextBlock(header, ownerName, FontStyle.BOLD);
    owner.setAlignment(Alignment.LEFT, VerticalAlignment.BOTTOM);
    result.add(owner);
    TextBlock titleBlock= new TextBlock(header, title, FontStyle.HEADING);
    titleBlock.setAlignment(Alignment.CENTER, VerticalAlignment.BOTTOM);
    result.add(titleBlock);
    TextBlock dateBlock= new TextBlock(header, new DateFormatter().format(date), FontStyle.NORMAL);
    dateBlock.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
    result.add(dateBlock);
    int lineY= r.y + titleHeight + 2;
    result.add(new PageItem() {
      public void paint(Graphics2D g) { g.drawLine(r.x, lineY, r.x + r.width, lineY); }
      public Rectangle getBounds() { return new Rectangle(r.x, lineY, r.width, 1); }
    });
    int total= getPageCount(page);
    String number= "Página: " + getPageNumber(page) + (total > 0 ? " / " + total : "");
    Rectangle footer= new Rectangle(r.x, r.y + r.height - FontStyle.SMALL.getHeight(), r.width,
      FontStyle.SMALL.getHeight());
    TextBlock numberBlock= new TextBlock(footer, number, FontStyle.SMALL);
    numberBlock.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
    result.add(numberBlock);
    return result;
  }
}
