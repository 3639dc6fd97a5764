package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * INFORME_ARTICULOS: prints the article listing of the listing job (ArticleListingModule); the
 * pages (ArticleListPages) take the query and columns from an ArticleListReport over the job's
 * owner, settings and classification filter.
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
        ArticleListReport report = new ArticleListReport(module.getOwner(), module.catalog, module.filter);
        return new ArticleListPages(report, area, getConnection(), row);
    }
}
