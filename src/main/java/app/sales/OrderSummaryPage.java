/*
 * Lays out printed pages for the order report, by client or by article. For each of the four
 * amounts (ordered, cancelled, served, pending) it adds an amount column, plus a units column for
 * articles. buildLayout builds the template once: data columns, a total label and filter text,
 * centred group titles for articles, and the active date and family filters. getPage copies the
 * template, fills rows while lines remain and adds each row's amounts to running totals. After the
 * last row, addTotals prints the totals once, using a null pedidoTotal as the printed-already
 * marker.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

@SuppressWarnings({"CanBeFinal", "serial"})
class OrderSummaryPage extends ReportSection2 {

    private SQLQuery query;
    private TableBuilder layout;
    private boolean isArticle;
    private boolean hasSeries;
    private ArrayList columnKeys; /*para los datos*/
    // The totals accumulate across getPage calls. pedidoTotal becomes null after printing so the
    // totals line appears only once.
    private BigDecimal pedidoTotal = Amounts.ZERO;
    private BigDecimal servidoTotal = Amounts.ZERO;
    private BigDecimal anuladoTotal = Amounts.ZERO;
    private BigDecimal pendienteTotal = Amounts.ZERO;
    final ReportModule owner;

    OrderSummaryPage(final ReportModule owner,
      Rectangle rectangle, Connection connection, DataRow row) {
        super(rectangle);
        this.owner = owner;
        buildLayout(row);
        query = owner.buildQuery(connection, row);
    }

    private void buildLayout(DataRow row) {
        isArticle = "ARTICULO".equals(row.getValue("TIPO"));
        hasSeries = isArticle && row.getBoolean("ARTSERIES");
        // The extra series column makes the table wider, so the compact fonts are used.
        FontStyle style = hasSeries ?
          FontStyle.COMPACT : FontStyle.STANDARD;
        FontStyle rowStyle = hasSeries ?
          FontStyle.COMPACT_TEXT : FontStyle.STANDARD_TEXT;
        layout = new TableBuilder(getArea(), style);
        if (isArticle) {
            layout.addColumn("ARTICULO", rowStyle,
              "Artículo", new TextFormat(15));
        } else {
            assert "CLIENTE".equals(row.getValue("TIPO"));
            layout.addColumn("CLIENTE", "Cliente",
              new IntColumnFormat(owner.params.getGeneralParams().getLevelLimit()));
        }
        layout.addGap();
        layout.addColumn("NOMBRE", "Nombre");
        if (hasSeries) {
            layout.addGap();
            layout.addColumn("ARTSERIE", rowStyle,
              "Serie", new TextFormat(15));
        }
        // The printed order here is ordered, cancelled, served, pending. The plain-row export
        // lists served before cancelled.
        addAmountColumns(layout, "PEDIDO", "Pedido");
        addAmountColumns(layout, "ANULADO", "Anulado");
        addAmountColumns(layout, "SERVIDO", "Servido");
        addAmountColumns(layout, "PENDIENTE", "Pendiente");
        columnKeys = layout.getColumns();

        layout.endGroup();

        // TOTAL takes the NOMBRE column's position and width, so "Total:" is right-aligned against
        // the amount columns.
        Rectangle rectangle = layout.getColumnBounds("NOMBRE");
        layout.addColumn("TOTAL", rectangle.x, rectangle.width, Alignment.RIGHT);
        layout.addColumn("TEXTO", FontStyle.STANDARD_TEXT);
        layout.endGroup();
        if (isArticle) {
            centerColumn(layout, "PEDIDO");
            centerColumn(layout, "ANULADO");
            centerColumn(layout, "SERVIDO");
            centerColumn(layout, "PENDIENTE");
        }

        // For clients, a blank line follows the filter lines only if at least one was printed.
        // Articles always get one, below the group titles.
        int countBefore = layout.remainingLines();
        addDateRange(layout, "  Fecha pedido:", row, "PEDIDO");
        addDateRange(layout, "Fecha servicio:", row, "SERVICIO");
        addFamilyLine(layout, row);
        if (isArticle) {
            addTotalLabel(layout, "PEDIDO", "Pedido");
            addTotalLabel(layout, "ANULADO", "Anulado");
            addTotalLabel(layout, "SERVIDO", "Servido");
            addTotalLabel(layout, "PENDIENTE", "Pendiente");
            layout.newLine();
        } else if (countBefore > layout.remainingLines()) {
            layout.newLine();
        }

        layout.printHeaders(columnKeys);
    }

    private void addDateRange(TableBuilder layout, String label,
      DataRow row, String prefix) {
        // For example, prefix "PEDIDO" reads PEDIDOINI and PEDIDOFIN. The line is skipped when
        // both are null.
        XDate from = row.getDate(prefix + "INI");
        XDate to = row.getDate(prefix + "FIN");
        if (from != null || to != null) {
            layout.appendText("TEXTO", label);
            if (from != null)
                layout.appendText("TEXTO", "  desde  " + from.getDMY());
            if (to != null)
                layout.appendText("TEXTO", "  hasta  " + to.getDMY());
            layout.newLine();
        }
    }

    private void addFamilyLine(TableBuilder layout, DataRow row) {
        String family = row.getString("FAMILIA");
        // The family line is skipped when no family is given.
        if (family != null) {
            layout.setValue("TEXTO", (Object)
              ("       Familia:  " + family + " : " + row.getString("F.NOMBRE")));
            layout.newLine();
        }
    }

    private void addAmountColumns(TableBuilder layout, String prefix, String label) {
        layout.addGap();
        // For example, with prefix "PEDIDO" an article report gets "PEDIDO" (Unid.) and "PEDIDOI"
        // (Importe). A client report gets only "PEDIDOI", headed "Pedido".
        if (isArticle) {
            layout.addColumn(prefix, "Unid.",
              ArticleCodeField.quantityFormat(6, owner.params));
            layout.addGap();
        }
        layout.addColumn(prefix + "I", isArticle ? "Importe" : label,
          new DecimalFormatter(10, 2));
    }

    private void centerColumn(TableBuilder layout, String prefix) {
        Rectangle rectangle = layout.getColumnBounds(prefix);
        Rectangle rectangle1 = layout.getColumnBounds(prefix + "I");
        // The title spans from the left edge of the units column to the right edge of the amount
        // column. For example, x=100 with an amount column ending at 180 gives a width of 80.
        layout.addColumn(prefix + "T",
          rectangle.x, rectangle1.x + rectangle1.width - rectangle.x,
          Alignment.CENTER);
    }

    private void addTotalLabel(TableBuilder layout, String prefix, String label) {
        layout.setValue(prefix + "T", (Object) label);
        layout.underline(prefix + "T", prefix + "T");
    }

    private void accumulateTotals() {
        // Each row's amounts are added before the row is filled and the query advances.
        pedidoTotal = pedidoTotal.add(query.getBigDecimal("PEDIDOI"));
        servidoTotal = servidoTotal.add(query.getBigDecimal("SERVIDOI"));
        anuladoTotal = anuladoTotal.add(query.getBigDecimal("ANULADOI"));
        pendienteTotal = pendienteTotal.add(query.getBigDecimal("PENDIENTEI"));
    }

    private void addTotals(TableBuilder layout) {
        // The totals need at least two free lines. Otherwise they wait for the next page, which
        // then consumes lines, so that page is returned with them.
        if (layout.remainingLines() > 1 && pedidoTotal != null) {
            layout.newLine();
            layout.setValue("TOTAL", (Object) "Total:");
            layout.setValue("PEDIDOI", pedidoTotal);
            layout.setValue("SERVIDOI", servidoTotal);
            layout.setValue("ANULADOI", anuladoTotal);
            layout.setValue("PENDIENTEI", pendienteTotal);
            // The underline starts at the units column for articles and at the first amount column
            // for clients.
            layout.underline(isArticle ? "PEDIDO" : "PEDIDOI", "PENDIENTEI");
            pedidoTotal = null;
        }
    }

    @Override
    public ReportPage getPage(int pageIndex) {
        ReportPage page = newPage();
        TableBuilder layout = new TableBuilder(this.layout);
        int rowsBefore = layout.remainingLines();
        page.add(layout);
        while (query.hasNext() && layout.remainingLines() > 0) {
            accumulateTotals();
            ReportJob.fillQueryParams(query, columnKeys, layout);
            query.next();
        }
        if (! query.hasNext())
            addTotals(layout);
        // The page is returned only if something used lines on it. Once the rows and totals are
        // both done, the next call returns null.
        return layout.remainingLines() < rowsBefore ? page : null;
    }
}
