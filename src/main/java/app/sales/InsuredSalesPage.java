/*
 * Lays out printed pages for the insured-sales report from the procedure's result set. Rows with a
 * null ANYO are client summary rows and print in the header columns. All other rows are invoices
 * and print in the detail columns. buildLayout builds a template table once: a title group, a
 * client group and a detail group with a total label. getPage copies that template for each page
 * and consumes rows until space runs out. The grand total is kept across pages and printed once
 * the result set is exhausted.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

@SuppressWarnings({"CanBeFinal", "serial"})
class InsuredSalesPage extends ReportSection2 {

    private SQLQuery query;
    private TableBuilder layout;
    private ArrayList headerColumns; /*para las cabeceras de cliente*/
    private ArrayList detailColumns; /*para las facturas*/
    // Running sum of each client row's TOTAL, kept across getPage calls. It is printed only after
    // the last row.
    private BigDecimal total = Amounts.ZERO;

    final InsuredSalesReport owner;

    InsuredSalesPage(InsuredSalesReport owner,
      Rectangle rectangle, Connection connection, DataRow row) {
        super(rectangle);
        this.owner = owner;
        // The template is built before the query runs. Both use the same parameter row.
        buildLayout(row);
        query = owner.buildQuery(connection, row);
    }

    private void buildLayout(DataRow row) {
        layout = new TableBuilder(getArea(), FontStyle.COMPACT);
        layout.addColumn("TEXTO", FontStyle.STANDARD_TEXT, -1);
        layout.endGroup();
        layout.addColumn("SEGUROCLI", FontStyle.COMPACT_TEXT,
          "Código seguro", new TextFormat(15));
        layout.addGap();
        layout.addColumn("CLIENTE", "Cliente",
          new IntColumnFormat(owner.sourceOptions.getLevelLimit()));
        layout.addGap();
        layout.addColumn("NOMBREF", "Nombre fiscal", -1);
        layout.addGap();
        layout.addColumn("NOMBREC", "Nombre comercial", -1);
        layout.addGap();
        layout.addColumn("TOTAL", "Total", new DecimalFormatter(10, 2));
        headerColumns = layout.getColumns();
        layout.endGroup();

        // TOTALTXT starts at zero and spans to the right edge of NOMBREC, so the right-aligned
        // "Total:" lands just before the TOTAL column.
        Rectangle rectangle = layout.getColumnBounds("NOMBREC");
        layout.addColumn("TOTALTXT", 0, rectangle.x + rectangle.width, Alignment.RIGHT);
        layout.moveTo(-1);
        layout.addColumn("ANYO", "Año", "1234");
        layout.addGap();
        layout.addGap();
        layout.addColumn("SERIE", "Serie", "WW");
        layout.addGap();
        layout.addGap();
        layout.addColumn("NUMERO", "Número", new IntColumnFormat(6));
        layout.addGap();
        layout.addGap();
        layout.addColumn("FECHA", "Fecha factura", new DateFormatter());
        layout.addGap();
        layout.addGap();
        layout.addColumn("FECHAVEN", "Fecha vencimiento", new DateFormatter());
        layout.addGap();
        layout.addGap();
        layout.addColumn("IMPORTE", "Importe", new DecimalFormatter(10, 2));
        layout.moveTo(-1);
        detailColumns = layout.getColumns();
        layout.endGroup();

        // The title is the insurer name followed by the optional range. With only FECHAINI set, it
        // reads the name, then "Desde" and the start date.
        layout.setValue("TEXTO", row.getValue("NOMBRE"));
        if (! row.isNull("FECHAINI") || ! row.isNull("FECHAFIN")) {
            if (! row.isNull("FECHAINI"))
                layout.appendText("TEXTO", "Desde  " + row.getDate("FECHAINI").getDMY() + "  ");
            if (! row.isNull("FECHAFIN"))
                layout.appendText("TEXTO", "Hasta  " + row.getDate("FECHAFIN").getDMY());
        }
        layout.newLine();
        layout.newLine();
        layout.printHeaders(headerColumns);
    }

    @Override
    public ReportPage getPage(int pageIndex) throws SQLException {
        boolean needsHeader = true;
        boolean filled = false;

        ReportPage page = newPage();
        TableBuilder layout = new TableBuilder(this.layout);

        page.add(layout);
        // The loop needs at least three free lines. For the last row (no following row) it needs
        // four, so that row and the total line fit. For example, with three lines left on the last
        // row, the row moves to the next page.
        while (query.hasNext() && layout.remainingLines() > 2
          && (query.hasNext2() || layout.remainingLines() >= 4)) {
            // A client summary row resets needsHeader, so the next invoice prints the detail
            // headings again.
            if (query.get("ANYO") == null) {
                ReportJob.fillQueryParams(query, headerColumns, layout);
                needsHeader = true;
                total = total.add(query.getBigDecimal("TOTAL"));
            } else {
                if (needsHeader) {
                    // The detail headings and the first invoice need at least six free lines.
                    // Otherwise the page ends and the invoice starts the next page.
                    if (layout.remainingLines() < 6)
                        break;
                    layout.newLine();
                    layout.printHeaders(detailColumns);
                    needsHeader = false;
                }
                ReportJob.fillQueryParams(query, detailColumns, layout);
                // A blank line separates the last invoice from the next client row, when space
                // allows.
                if (layout.remainingLines() > 1 &&
                  query.hasNext2() && query.get2("ANYO") == null)
                    layout.newLine();
            }
            query.next();

            filled = true;
        }

        // Once no rows remain, the total line is added. A page that consumed no rows returns null,
        // which ends the printing.
        if (! query.hasNext()) {
            layout.newLine();
            layout.setValue("TOTALTXT", (Object) "Total:");
            layout.setValue("TOTAL", total);
            layout.underline("TOTAL", "TOTAL");
        }
        return filled ? page : null;
    }
}
