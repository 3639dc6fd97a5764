/*
 * Lays out the printed order date-lag report as pages of a fixed-column table. The constructor
 * builds a template table once, with detail columns, a party heading line, a filter text area and
 * the column headers, and then runs the report's query. Each getPage call copies the template and
 * pulls rows from the shared query cursor until the page is full, inserting a heading whenever the
 * party code changes. The cursor and the current party persist between calls, so pages must be
 * requested in order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class OrderDateLagLayout extends ReportSection2 {

    private SQLQuery query;
    private TableBuilder layout;
    private ArrayList detailRows;

    /**
     * Holds the party code of the last heading written. It is null before the first row, so the
     * first row always gets a heading. It is kept across pages, so a party that continues onto a
     * new page is not headed again.
     */
    private Integer currentParty;

    final OrderDateLagReport report;

    OrderDateLagLayout(OrderDateLagReport pg,
                                         Rectangle pageFormat,
                                         Connection connection,
                                         DataRow params) {
        super(pageFormat);
        this.report = pg;
        // The template must exist before any getPage call, because getPage copies this.layout
        // rather than building its own.
        buildLayout(params);
        this.query = pg.runQuery(connection);
    }


    private void buildLayout(DataRow params) {

        TableBuilder tb;
        DateFormatter format =
            new DateFormatter();

        this.layout = tb =
            new TableBuilder(getArea(),
                                                       FontStyle.NORMAL);

        tb.addColumn("ANYO","Año",
                        new IntColumnFormat(4));
        tb.addGap();

        tb.addColumn("SERIE","S",new TextFormat("WW"));
        tb.addGap(4);

        tb.addColumn("NUMERO","Pedido",
                        new IntColumnFormat(6));
        tb.addGap();

        tb.addColumn("FPEDIDO","Fecha",format);
        tb.addGap();

        tb.addColumn("FSERVICIO","F. servicio",format);
        tb.addGap();

        tb.addColumn("ALBARAN","F. albarán",format);
        tb.addGap();

        tb.addColumn("ARTICULO",FontStyle.SECONDARY,"Artículo",
                           new TextFormat(15));
        tb.addGap();

        tb.addColumn("DESCRIP","Descripción");
        tb.addGap();

        tb.addColumn("UNIDADES","Unidades",
                        ArticleCodeField.quantityFormat(
                            6,this.report.host));

        // Captures only the columns added so far. Detail rows and their printed headers therefore
        // cover year through units, not the party heading or the filter text added after this
        // point.
        this.detailRows = tb.getColumns();

        // Cabecera de registro

        tb.endGroup();

        tb.addColumn("SUJETO",FontStyle.TITLE);

        tb.endGroup();

        // Texto de filtros

        tb.addColumn("TEXTO",FontStyle.TEXT);

        tb.endGroup();

        // Filtros

        int startLines = tb.remainingLines();

        writeDateFilter(tb,"Fecha servicio:",params,"SERV");
        writeDateFilter(tb,"  Fecha pedido:",params,"FECHA");

        // Two blank lines separate the filter text from the headers, but only when at least one
        // filter was written. With no service or order dates set, the headers follow directly.
        if(tb.remainingLines() < startLines) {

            tb.newLine();
            tb.newLine();
        }

        tb.printHeaders(this.detailRows);
    }


    private void writeDateFilter(TableBuilder tb,
                                 String title,
                                 DataRow params,
                                 String prefix) {

        // Writes one text line when either end of the pair is set, and leaves out a missing end.
        // With only the start set, the line shows the title and the 'desde' part alone.
        if(!params.isNull(prefix + "INI") ||
           !params.isNull(prefix + "FIN")) {
            tb.appendText("TEXTO",title);
            XDate dateStart;
            if((dateStart = params.getDate(prefix + "INI")) != null)
                tb.appendText("TEXTO","  desde  " + dateStart.getDMY());
            XDate dateEnd;
            if((dateEnd = params.getDate(prefix + "FIN")) != null)
                tb.appendText("TEXTO","  hasta  " + dateEnd.getDMY());
            tb.newLine();
        }
    }


    @Override
    public ReportPage getPage(int pageNumber) {

        ReportPage page = newPage();
        TableBuilder tb =
            new TableBuilder(this.layout);

        // Lines available on an empty page. If nothing gets written, the count is unchanged and
        // null is returned instead of the page.
        int oldRows = tb.remainingLines();

        page.add(tb);

        while(this.query.hasNext() && (tb.remainingLines() > 0)) {

            if(!lib.util.ObjectUtil.equal(this.currentParty,
                                   this.query.getInteger("SUJETO"))) {
                // A party heading takes a blank line, the title and a rule. With fewer than 3
                // lines left the page ends here, and because currentParty is not updated, the same
                // check fires again on the next page.
                if(tb.remainingLines() < 3) break;
                this.currentParty =
                    this.query.getInteger("SUJETO");
                tb.newLine();
                tb.setValue("SUJETO",(Object)(this.report.partyLabel + ":  " +
                                this.currentParty + "  :  " +
                                this.query.getString("NOMBRE")));
                tb.addRule();
            }
            // Copies the current row's values into the detail columns before the cursor advances;
            // the loop also stops once the page has no lines left.
            ReportJob.fillQueryParams(this.query,
                                                this.detailRows,tb);
            this.query.next();
        }

        return oldRows == tb.remainingLines() ? null : page;
    }

}
