/*
 * Lays out the printed order listing: one line per order with gross and pending totals, optionally
 * followed by payment, discount and carriage details, article lines with pending quantities, and
 * wrapped observation text. The constructor reads the detail and breakdown options and builds one
 * template table whose column groups serve order lines, totals, article lines, the pending
 * caption, detail pairs, observations and filter text. It then prepares the filter summary and
 * runs the query. getPage consumes the shared cursor, writing a subtotal on each party change and
 * a grand total after the last row. Totals, the current party and queued observation lines persist
 * between calls, so pages must be requested in order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class OrderListLayout extends ReportSection2 {

    private boolean detailed,
                    breakdown,
                    orderByService;

    /**
     * Filter summary lines. writeHeader prints them until the list reports empty, so they appear
     * at the top of the first page only.
     */
    private FilterList filters = new FilterList();
    private SQLQuery query;
    /**
     * Observation lines waiting to be printed. getPage writes these before reading further rows,
     * so wrapped text can continue on the next page.
     */
    private LinkedList pendingObservations =
        new LinkedList();
    private TableBuilder layout;
    private ArrayList headerRows,
                      detailRows;

    private Integer currentParty;

    /**
     * Shared by the discount column and by the discount and commission texts in the order details,
     * so all of them use the same format.
     */
    private DecimalFormatter discountFormat =
        new DecimalFormatter(4,2);
    /**
     * Subtotals restart after each party's total line. The grand totals run across the whole
     * listing, and grandTotalGross is set to null once the grand total is printed so that it is
     * printed only once.
     */
    private BigDecimal subtotalGross = Amounts.ZERO,
                               grandTotalGross = Amounts.ZERO,
                               subtotalPending =
                                   Amounts.ZERO,
                               grandTotalPending =
                                   Amounts.ZERO;

    final OrderListingReport report;

    OrderListLayout(OrderListingReport pb, java.awt.Rectangle pageFormat, Connection connection, DataRow params) {
        super(pageFormat);
        this.report = pb;
        this.detailed =
            params.getBoolean("DETALLAR");
        // Either the pending breakdown or the series breakdown turns on the article line columns.
        this.breakdown =
            params.getBoolean("DESGLPDT") || params.getBoolean("DESGLSER");
        this.orderByService =
            params.getBoolean("ORDENFSERV");
        buildLayout(params);
        buildFilters(params);
        this.query = pb.runQuery(connection,params);
    }


    private void buildLayout(DataRow params) {

        TableBuilder tb =
            this.layout = new TableBuilder(getArea(),
                                                       FontStyle.NORMAL);

        // Order lines use the strong font whenever detail lines or article lines are interleaved
        // with them, so the orders stand out.
        FontStyle justifiedFont =
            this.detailed || this.breakdown ?
            FontStyle.STRONG : FontStyle.NORMAL;

        DecimalFormatter decimalFormat9 =
            new DecimalFormatter(9,2);
        DecimalFormatter decimalFormat8 =
            new DecimalFormatter(8,2);
        DecimalFormatter decimalFormat7 =
            ArticleCodeField.quantityFormat(7,this.report.owner);

        // Cabecera de columnas

        tb.addColumn("ANYO",justifiedFont,"Año",
                           "1234");
        tb.addGap();

        tb.addColumn("SERIE",justifiedFont,"S",
                           "WW");
        tb.addGap(4);

        tb.addColumn("NUMERO",justifiedFont,"Nº",
                           new IntColumnFormat(6));
        tb.addGap();

        tb.addColumn("FPEDIDO",justifiedFont,"Fecha",
                           new DateFormatter(false));
        tb.addGap();

        // The service date column appears when the pending option is unset or true; false omits
        // it.
        if(params.isNull("PENDIENTES") ||
           params.getBoolean("PENDIENTES")) {
            tb.addColumn("FSERVICIO",justifiedFont,
                               "F. servicio",
                               new DateFormatter(false));
            tb.addGap();
        }

        tb.addColumn(this.report.partnerField,justifiedFont,
                           "",
                           new IntColumnFormat(
                              this.report.owner.getGeneralIntValue()));
        tb.addGap();

        tb.addColumn("S.NOMBRE",justifiedFont,
                           this.report.partnerLabel,-3);
        tb.addGap();

        tb.addColumn("REFERENCIA",justifiedFont,"Referencia",
                           -2);
        tb.addGap();

        tb.addColumn("TOTPEDIDO",justifiedFont,
                           "Total bruto",decimalFormat9);
        tb.addGap();

        tb.addColumn("PENDIENTE",justifiedFont,
                           "Total pdte.",decimalFormat9);

        // Order line columns: every column added since the table was created.
        this.headerRows = tb.getColumns();

        // Total

        tb.endGroup();

        Rectangle referenceColumn =
            tb.getColumnBounds("REFERENCIA");

        // The total caption is right-aligned to end at the right edge of the reference column, so
        // it sits just left of the gross and pending totals.
        tb.addColumn("TOTAL",FontStyle.TITLE,0,
                           referenceColumn.x +
                           referenceColumn.width,
                           Alignment.RIGHT);
        // The label has a line of its own: the article columns below are the rows of the lines.
        tb.endGroup();

        // Detalle de pedidos

        Rectangle dateColumn =
            tb.getColumnBounds("FPEDIDO");
        // Detail labels and observations start right after the order date column; with breakdown
        // this is moved to just after the article column further down.
        int detailStartX =
            dateColumn.x + dateColumn.width;

        if(this.breakdown) {

            Rectangle numberColumn =
                tb.getColumnBounds("NUMERO");

            // Indents article lines so they start under the order number column.
            tb.addGap(numberColumn.x);

            tb.addColumn("ARTICULO",FontStyle.DETAIL_CODE,
                               "Artículo",
                               new TextFormat(15));
            tb.addGap();

            tb.addColumn("A.NOMBRE",FontStyle.DETAIL,
                               "Descripción",-1);
            tb.addGap();

            if(params.getBoolean("ARTSERIE")) {
                tb.addColumn("ARTSERIE",FontStyle.DETAIL_CODE,
                                   "Serie",
                                   new TextFormat(15));
                tb.addGap();
            }

            tb.addColumn("PRECIO",FontStyle.DETAIL,"Precio",
                               new DecimalFormatter(6));
            tb.addGap();

            tb.addColumn("DESCUENTO",FontStyle.DETAIL,
                               "Dto.%",
                               this.discountFormat);
            tb.addGap(4);

            tb.addColumn("UNIDADES",FontStyle.DETAIL,"Unidades",
                               decimalFormat7);
            tb.addGap();

            tb.addColumn("IMPORTE",FontStyle.DETAIL,"Importe",
                               decimalFormat8);
            tb.addGap();

            tb.addColumn("PDTUNI",FontStyle.DETAIL,"Unidades",
                               decimalFormat7);
            tb.addGap();

            tb.addColumn("PDTIMP",FontStyle.DETAIL,"Importe",
                               decimalFormat8);

            // Article line columns, captured only under breakdown. Otherwise detailRows stays
            // null, and writeHeader relies on that to skip the pending caption and the article
            // headers.
            this.detailRows = tb.getColumns();

            // Pendiente

            tb.endGroup();

            Rectangle unitsColumn =
                tb.getColumnBounds("PDTUNI");

            Rectangle balanceColumn =
                tb.getColumnBounds("PDTIMP");

            // One caption spans from the start of the pending units column to the end of the
            // pending amount column and is centred over both. For example, units at x=400 and
            // amount at x=470 with width 60 give a width of (470-400)+60 = 130.
            tb.addColumn("TXTPDTE",unitsColumn.x,
                               (balanceColumn.x - unitsColumn.x) +
                               balanceColumn.width,
                               Alignment.CENTER);

            Rectangle articleColumn =
                tb.getColumnBounds("ARTICULO");

            detailStartX =
                articleColumn.x + articleColumn.width;
        }

        if(this.detailed) {

            // Labels are right-aligned to end at detailStartX; the second label column is sized by
            // a sample string rather than a fixed count.
            tb.addColumn("TITULO1",detailStartX,
                               Alignment.RIGHT);
            tb.addGap();

            tb.addColumn("VALOR1",-1);
            tb.addGap();

            tb.addColumn("TITULO2",new TextFormat(
                                   "Forma de pagoXX"),
                               Alignment.RIGHT);
            tb.addGap();

            tb.addColumn("VALOR2",-1);

            tb.endGroup();
        }

        // Observaciones

        tb.addGap(detailStartX);

        tb.addGap();

        tb.addColumn("OBSERV",FontStyle.SECONDARY);
        tb.addGap();

        Rectangle grossTotalColumn =
            tb.getColumnBounds("TOTPEDIDO");

        tb.addGap(grossTotalColumn.width);

        tb.endGroup();

        // Texto de filtros

        tb.addColumn("TEXTO",FontStyle.TEXT);

        tb.endGroup();
    }


    private void buildFilters(DataRow params) {

        FilterList filterBuilder =
            this.filters;
        filterBuilder.addCode("Serie",
            params.getString("SERIE"),
            params.getString("S.NOMBRE"));
        filterBuilder.addRange("Fecha",
            params.getString("FECHAINI"),
            params.getString("FECHAFIN"));
        filterBuilder.addRange("F. servicio",
            params.getString("FSERVICIOINI"),
            params.getString("FSERVICIOFIN"));
        filterBuilder.addCode("Sujeto",
            params.getString(this.report.partnerField),
            params.getString("NOMBRE"));
        if(this.report.ordersTable.equals("VENPEDIDOS"))
            filterBuilder.addCode("Representante",
                params.getString("REPRESENTANTE"),
                params.getString("R.NOMBRE"));
        filterBuilder.addCode("Proyecto",
            params.getString("PROYECTO"),
            params.getString("P.NOMBRE"));
        filterBuilder.addFilter(this.report.typeFilter,
                            this.report.partnerPlural);
        filterBuilder.close();
    }


    /**
     * Prints any remaining filter lines, then the order headers. When article lines are enabled,
     * it also prints the underlined 'Pendiente' caption and the article headers.
     */
    private void writeHeader(TableBuilder tb) {

        while(!this.filters.isEmpty()) {

            tb.setValue("TEXTO",(Object)this.filters.nextLine());
            tb.newLine();
        }

        tb.printHeaders(this.headerRows);
        if(this.detailRows != null) {
            tb.setValue("TXTPDTE",(Object)"Pendiente");
            tb.underline(
                    "TXTPDTE","TXTPDTE");
            tb.printHeaders(this.detailRows);
            tb.newLine();
        }
    }


    private void writeTotals(TableBuilder tb) {
        // A blank line precedes the party total, except when only order details are shown; in that
        // case writeOrderDetails has already ended with a blank line.
        if(!this.detailed || this.breakdown)
            tb.newLine();
        tb.setValue("TOTAL",(Object)("Total " +
                             this.report.partnerLabel.toLowerCase() +
                             ":"));
        tb.setValue("TOTPEDIDO",this.subtotalGross);
        tb.setValue("PENDIENTE",this.subtotalPending);
        tb.underline("TOTPEDIDO","PENDIENTE");
        // Party subtotals restart from zero for the next party.
        this.subtotalGross =
            this.subtotalPending = Amounts.ZERO;

    }


    /**
     * Writes two columns of label/value pairs. Purchase orders put carriage type in the second
     * pair. Sales orders put carriage type in the first pair, and representative and commission in
     * the second.
     */
    private void writeOrderDetails(TableBuilder tb) {

        tb.setValue("TITULO1",(Object)"Forma de pago:");
        tb.setValue("VALOR1",this.query.get("FORMAPAGO"));
        tb.newLine();

        tb.setValue("TITULO1",(Object)"Descuentos:");
        tb.setValue("VALOR1",
                             (Object)(this.discountFormat.format(
                                 this.query.get("DTOCOM")) + " %, " +
                             this.discountFormat.format(
                                 this.query.get("DTOESP")) + " %, " +
                             this.discountFormat.format(
                                 this.query.get("DTOPPAG")) + " %"));
        tb.newLine();

        if(this.report.ordersTable.equals("COMPEDIDOS")) {
            tb.setValue("TITULO2",(Object)"Tipo de portes:");
            tb.setValue("VALOR2",this.query.get("TPORTES"));
            tb.newLine();
        }
        if(this.report.ordersTable.equals("VENPEDIDOS")) {
            tb.setValue("TITULO1",(Object)"Tipo de portes:");
            tb.setValue("VALOR1",this.query.get("TPORTES"));
            tb.newLine();
            tb.setValue("TITULO2",(Object)"Representante:");
            tb.setValue("VALOR2",
                                 this.query.get("REPRESENTANTE"));
            tb.newLine();
            tb.setValue("TITULO2",(Object)"Comisión:");
            tb.setValue("VALOR2",(Object)(this.discountFormat.format(
                                 this.query.get("COMISION")) + " %"));
            tb.newLine();
        }

        tb.newLine();

        // Observation text is split to fit its column and queued for getPage, which prints the
        // queued lines before reading the next row. With no text, a blank line is written instead;
        // with text, an empty entry is queued after it as a separator.
        this.pendingObservations =
            tb.splitLines("OBSERV",
                                          this.query.getString("OBSERV"));
        if(this.pendingObservations.isEmpty()) {
            tb.newLine();
        }
        else {
            // The label shares its line with the first observation line, which getPage writes
            // next. If the page is full, the label is skipped and the text starts unlabelled on
            // the next page.
            if(tb.remainingLines() > 0)
                tb.setValue("TITULO1",(Object)"Observaciones:");
            this.pendingObservations.add("");
        }
    }


    /**
     * Adds the order's gross total to both the party total and the grand total. A null pending
     * amount is skipped and leaves both pending totals unchanged.
     */
    private void accumulateTotals() {

        BigDecimal totalGross =
            this.query.getBigDecimal("TOTPEDIDO");
        this.subtotalGross =
            this.subtotalGross.add(totalGross);
        this.grandTotalGross =
            this.grandTotalGross.add(totalGross);

        BigDecimal totalPending =
            this.query.getBigDecimal("PENDIENTE");
        if(totalPending != null) {
            this.subtotalPending =
                this.subtotalPending.add(totalPending);
            this.grandTotalPending =
                this.grandTotalPending.add(totalPending);
        }
    }


    @Override
    public ReportPage getPage(int pageNumber) {

        ReportPage page = newPage();
        TableBuilder tb = new TableBuilder(this.layout);

        // Cabecera y detalle de columnas

        writeHeader(tb);

        page.add(tb);

        // Lines left after the headers. If the count is unchanged at the end, nothing fitted or
        // nothing remained, and null is returned instead of the page.
        int startRowCount = tb.remainingLines();

        // Cuerpo de la página

        int minHeaderRows = this.detailed ? 5 : 2,
            minTotalRows =
                this.orderByService ? 2 : 4;

        while((!this.pendingObservations.isEmpty() ||
               this.query.hasNext()) && tb.remainingLines() > 0) {

            // Queued observation lines take priority, one per line, so an order's text is
            // finished, possibly on the next page, before the next row is read.
            if(!this.pendingObservations.isEmpty()) {
                tb.setValue("OBSERV",this.pendingObservations.
                                            removeFirst());
                tb.newLine();
                continue;
            }
            // Fila de línea de artículo
            if(this.query.get("ANYO") == null) {
                ReportJob.fillQueryParams(this.query,this.detailRows,
                                                tb);
                this.pendingObservations =
                    tb.splitLines("OBSERV",
                                                  this.query.
                                                      getString("OBSERV"));
                this.query.next();
                continue;
            }
            // Outside service-date order, a party change first writes the previous party's total.
            // If there is no room, the page ends, and because currentParty is unchanged the same
            // check repeats on the next page.
            if(!lib.util.ObjectUtil.equal(this.currentParty,
                                               this.query.get(this.report.partnerField))) {
                if(!this.orderByService) {
                    if(tb.remainingLines() < minTotalRows) break;
                    if(this.currentParty != null) {
                        writeTotals(tb);
                        if(!this.breakdown) tb.newLine();
                    }
                }
                this.currentParty =
                    (Integer)this.query.get(this.report.partnerField);
            }
            // The order line and its details must fit on this page; otherwise the whole order
            // moves to the next page.
            if(tb.remainingLines() < minHeaderRows) break;
            // With article lines, a blank line separates consecutive orders. It is skipped at the
            // top of a page, where the remaining lines still equal startRowCount.
            if(this.breakdown && (tb.remainingLines() < startRowCount))
                tb.newLine();
            ReportJob.fillQueryParams(this.query,
                                                this.headerRows,tb);
            if(this.detailed)
                writeOrderDetails(tb);
            accumulateTotals();
            this.query.next();
        }

        // After the last row, if there is room, the final party total and the grand total are
        // written. The null check on currentParty skips totals for an empty listing, and nulling
        // grandTotalGross stops later calls from writing them again.
        if(!this.query.hasNext() &&
           (this.currentParty != null) &&
           (this.grandTotalGross != null) &&
           (tb.remainingLines() >= minTotalRows)) {

            if(!this.orderByService)
                writeTotals(tb);
            tb.newLine();
            tb.setValue("TOTAL",(Object)"Total general:");
            tb.setValue("TOTPEDIDO",this.grandTotalGross);
            tb.setValue("PENDIENTE",this.grandTotalPending);
            tb.underline("TOTPEDIDO","PENDIENTE");
            this.grandTotalGross = null;
        }

        return tb.remainingLines() < startRowCount ? page : null;
    }

}
