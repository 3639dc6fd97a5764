/*
 * A report job for the article listing. It sets up a type filter over TIPOSART with 8 types and
 * creates its dialog. createDocument builds an ArticleListView whose sheet is named after the
 * owner.
 */
package app.sales;

public class ArticleListingModule extends ReportJob
{
    ManagementParams catalog;
    TypeFilter filter;
    
    public ArticleListingModule(AppContext2 ctx, ManagementParams mp)
    {
        super(ctx, "Listado de artículos");
        catalog = mp;
        filter = new TypeFilter(ctx);
        filter.setTypeCount(8);
        filter.setTable("TIPOSART");
        @SuppressWarnings("unused")
		ArticlesReportDialog dlg = new ArticlesReportDialog(this);
    }

    @Override
    public ReportTemplate createDocument()
    {
        ReportTemplate doc = new ArticleListView(this);
        doc.setSheetName(getOwnerName());
        return doc;
    }
}
