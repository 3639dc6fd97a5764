package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import lib.util.XMap;

/**
 * INFORME_AVISOSPRN: prints notices. {@link #runQuery} gives the rows to print, here the notice
 * of the parameters ANYO and NUMERO in FORMATO (INF_AVISOSPRN), and {@link #createView} the pages
 * of those rows; ContractNoticeSource prints the notices of the contracts with its own pages.
 */
public class NoticesPrintReport extends ReportTemplate {

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        setQuery(runQuery(params));
        return createView(area, params);
    }

    /** The pages of the rows of {@link #getQuery()}. */
    public ReportSection2 createView(Rectangle area, XMap params) {
        return new NoticesPrintPage(this, area, params);
    }

    /** Runs the query of the rows to print. */
    protected SQLQuery runQuery(XMap params) {
        SQLQuery query = createQuery("CALL INF_AVISOSPRN (?,?,?)");
        query.set(1, params.get("ANYO"));
        query.set(2, params.get("NUMERO"));
        query.set(3, params.get("FORMATO"));
        query.run();
        return query;
    }
}
