package app.sales;

import java.awt.Rectangle;

//============================================================================================
public class SheetFooter extends ReportSection2
{
    private String sheetTitle;
    /**
     * bodyTop and bodyHeight are set as a side effect of createPage. A bodyHeight of 0 means no
     * page has been built yet.
     */
    private int bodyTop;
    private int bodyHeight;
    public SheetFooter(final Rectangle rc, final AccountingParams accounts)
    /*----------------------------------------------------------------------
    **  Constructor.
    **
    **  @param rc        Rectángulo en que se crea la hoja.
    **  @param accounts  Sesión contable de la que se tomará el nombre.
    */
    {
        this(rc, accounts.getName());
    }
    public SheetFooter(final Rectangle rc, final String sheetTitle)
    /*-------------------------------------------------------------------
    **  Constructor.
    **
    **  @param rc        Rectángulo en que se crea la hoja.
    **  @param sheetTitle  El título de la hoja.
    */
    {
        super(rc);
        this.sheetTitle = sheetTitle;
    }
    @Override
    public Rectangle getBounds()
    /*----------------------------------------
    **  Devuelve el rectángulo para las celdas.
    */
    {
        if (this.bodyHeight == 0)
        {
            this.getPage(1);  // pág. 1 para calcular dimensiones y provocar el cálculo, si es necesario
        }
        final Rectangle rc = getArea();
        return new Rectangle(rc.x, this.bodyTop, rc.width, this.bodyHeight);
    }
    @Override
    public ReportPage getPage(final int pageNum)
    /*--------------------------------------------------------------------
    **  Crea una nueva página vacía.
    **
    **  @param pageNum  El número de página actual.
    */
    {
        final Rectangle rc = new Rectangle(getArea());
        final ReportPage page = new ReportPage(rc);
        final TextCell cellTitle = new TextCell(page.getContext(), FontStyle.HEADING);
        page.add(cellTitle);
        cellTitle.setText((Object) this.sheetTitle);
        cellTitle.fitContent();
        // The title height plus 10% reserves the header band; e.g. a 20-pixel title gives 22 with
        // integer division.
        final int height = cellTitle.getBounds().height * 11 / 10;
        this.bodyTop = rc.y + height;
        // The body is one pixel shorter than the rest of the area. With rc.y 0 and a height of
        // 500, the body starts at 22 and is 477 high.
        this.bodyHeight = rc.height - height - 1;
        String displayPage = "Hoja:  " + pageNum;
        final int totalPages = getPageCount();
        // The total is shown only once the page count is positive.
        if (totalPages > 0)
        {
            displayPage += " / " + totalPages;
        }
        final TextCell cellPage = new TextCell(page.getContext(), FontStyle.NORMAL, Alignment.RIGHT);
        page.add(cellPage);
        cellPage.setText((Object) displayPage);
        cellPage.fitContent();
        return page;
    }
}

//** END OF FILE ************************************************************************************
