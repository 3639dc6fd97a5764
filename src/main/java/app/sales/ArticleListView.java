package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * INFORME_ARTICULOS: prints the article listing of the listing job (ArticleListingModule), whose
 * query and columns the pages (ArticleListPages) take from the job for the report's parameters.
 */
public class ArticleListView extends ReportTemplate {
    final ArticleListingModule module;

    public ArticleListView() {
        this(null);
    }

    public ArticleListView(ArticleListingModule module) {
        this.module = module;
    }

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        DataRow row = new DataRow(params.keySet());
        for (Object name : params.keySet()) row.set((String) name, params.get(name));
        return new ArticleListPages(module, area, getConnection(), row);
    }
}
