/*
 * Lays out a table of line columns with a separate order heading, runs the query once, and fills
 * pages from it in sequence. Each getPage call reads on from where the last one stopped, so pages
 * must be asked for in order. The order being printed is remembered across pages, so a page that
 * continues an order prints no new heading.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Printed pages of DeviationReport: the purchase order lines received with other units than
 * ordered (INF_COMPEDIDOS_DESFASE_UNIDADES), each order under a heading with its supplier, and the
 * deviation in percent.
 */
class DeviationReportSection extends ReportSection2 {

    private final SQLQuery query;
    private TableBuilder layout;
    private ArrayList columns;
    /**
     * Kept from one page to the next.
     */
    private String currentOrder;

    final DeviationReport report;

    DeviationReportSection(DeviationReport report, Rectangle area, Connection connection, DataRow params) {
        super(area);
        this.report = report;
        buildLayout();
        query = report.createQuery(connection, params);
        query.run();
    }

    private void buildLayout() {
        TableBuilder tb = layout = new TableBuilder(getArea(), FontStyle.STANDARD);
        tb.addColumn("LINEA", "Línea", new IntColumnFormat(4));
        tb.addGap();
        tb.addColumn("ARTICULO", "Artículo", new TextFormat(15));
        tb.addGap();
        tb.addColumn("DESCRIP", "Descripción");
        tb.addGap();
        tb.addColumn("UNIDADES", "Pedidas", new DecimalFormatter(8));
        tb.addGap();
        tb.addColumn("UNISERVIDO", "Recibidas", new DecimalFormatter(8));
        tb.addGap();
        tb.addColumn("DESFASE", "% Desfase", new DecimalFormatter(7, 2));
        // Taken before endGroup, so headers and values cover only the line columns, not PEDIDO.
        columns = tb.getColumns();
        tb.endGroup();
        tb.addColumn("PEDIDO", FontStyle.HEADING);
    }

    @Override
    public ReportPage getPage(int pageNumber) {
        // Null once every row is printed marks the end of the pages.
        if (!query.hasNext())
            return null;
        ReportPage page = newPage();
        // Each page gets its own copy of the shared layout.
        TableBuilder tb = new TableBuilder(layout);
        page.add(tb);
        tb.printHeaders(columns);
        while (query.hasNext() && tb.remainingLines() > 0) {
            // The key joins year, trimmed series and number, e.g. 7/A/15. Any change of key starts
            // a new heading.
            String order = query.get("ANYO") + "/" + Objects.toString(query.get("SERIE"), "").trim() + "/" + query.get("NUMERO");
            if (!order.equals(currentOrder)) {
                // An order heads its lines: a blank line, the heading and one line at least.
                if (tb.remainingLines() < 3)
                    break;
                currentOrder = order;
                tb.newLine();
                tb.setValue("PEDIDO", (Object) ("Pedido " + order + "   " + new DateFormatter().format(query.get("FECHA"))
                    + "   " + query.get("PROVEEDOR") + "  " + Objects.toString(query.get("NOMBRE"), "").trim()));
                tb.newLine();
            }
            // Fills the line columns from the current row before the query moves on.
            ReportJob.fillQueryParams(query, columns, tb);
            query.next();
        }
        return page;
    }
}
