/*
 * Lays out and paginates a delivery-note listing grouped by client, with an optional
 * representative block per note (detailed), article lines (breakdown) and client risk figures in
 * each client subtotal. The constructor reads the flags, builds a column template in
 * defineColumns, prepares the filter text and runs the owner's query. Each getPage call copies the
 * template, prints the filter text and column headers, then reads rows from the shared query
 * cursor until the page fills. The cursor, current client, queued observation lines and running
 * totals persist between calls, so pages must be requested in order, and getPage returns null when
 * it writes nothing beyond the headers.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectUtil;

class CustomerRiskPage extends ReportSection2 {

  /**
   * Read in the constructor before defineColumns, which uses detailed and breakdown to decide
   * which column groups exist and which heading style the note columns get.
   */
  private boolean detailed;
  private boolean breakdown;
  private boolean showRisk;

  private SQLQuery query;
  private TableBuilder table;
  /**
   * Columns of the note group and the article group, captured just before endGroup closes each
   * one; detailLines stays null when breakdown is off, which writeHeader checks.
   */
  private ArrayList headerLines;
  private ArrayList detailLines;

  /**
   * Client of the last note printed. It is null until the first note, which tells getPage that no
   * client subtotal is owed yet.
   */
  private Integer currentClient;
  private FilterList filters = new FilterList();
  /**
   * Observation lines still to print. getPage prints one per line before reading another row, so a
   * long observation can carry over to the next page.
   */
  private LinkedList pendingObservations = new LinkedList();

  private DecimalFormatter percentFormat = new DecimalFormatter(4, 2);
  private DecimalFormatter amountFormat = new DecimalFormatter(8, 2);
  private DecimalFormatter weightFormat = new DecimalFormatter(9, 3);
  private DecimalFormatter riskFormat = new DecimalFormatter(10, 2);

  private BigDecimal currentRisk;
  private BigDecimal riskLimit;
  private BigDecimal riskAvailable;
  /**
   * writeTotals resets clientTotal to zero after each subtotal; grandTotal is set to null once the
   * general total is printed, so later pages skip it.
   */
  private BigDecimal clientTotal = Amounts.ZERO;
  private BigDecimal grandTotal = Amounts.ZERO;

  final DeliveryNoteListing owner;

  CustomerRiskPage(DeliveryNoteListing owner, Rectangle printArea,
      Connection connection, DataRow params) {
    super(printArea);
    this.owner = owner;
    this.detailed = params.getBoolean("DETALLAR");
    this.breakdown = params.getBoolean("DESGLOSAR");
    this.showRisk = params.getBoolean("RIESGODISP");
    defineColumns(params);
    fillFilters(params);
    this.query = owner.runQuery(connection, params);
  }

  private void defineColumns(DataRow params) {
    TableBuilder tb = this.table = new TableBuilder(getArea(), FontStyle.NORMAL);

    // Note columns get the heading style only when detail or article lines follow, which sets each
    // note apart from them.
    FontStyle headingStyle = !detailed && !breakdown
      ? FontStyle.NORMAL
      : FontStyle.HEADING;

    // This width-10 formatter is used for TOTALBARAN and IMPORTE; the width-8 field of the same
    // name formats Portes and Embalajes in writeRepresentative.
    DecimalFormatter amountFormat = new DecimalFormatter(10, 2);

    tb.addColumn("ANYO", headingStyle, "Año", "1234");
    tb.addGap();
    tb.addColumn("SERIE", headingStyle, "S", "WW");
    tb.addGap();
    tb.addColumn("NUMERO", headingStyle, "Número", new IntColumnFormat(6));
    tb.addGap();
    tb.addColumn("FECHA", headingStyle, "Fecha", new DateFormatter());
    tb.addGap();
    tb.addColumn("CLIENTE", headingStyle, "", new IntColumnFormat(this.owner
        .context.getGeneralIntValue()));
    tb.addGap();
    tb.addColumn("C.NOMBRE", headingStyle, "Cliente", -3);
    tb.addGap();
    tb.addColumn("REFERENCIA", headingStyle, "Referencia", -2);
    tb.addGap();
    tb.addColumn("SITUACION", headingStyle, "Situación", "No Facturable");
    tb.addGap();
    tb.addColumn("TOTALBARAN", headingStyle, "Total bruto", amountFormat);
    this.headerLines = tb.getColumns();
    tb.endGroup();

    Rectangle r = tb.getColumnBounds("SITUACION");
    // Zero-width, right-aligned column ending at the right edge of SITUACION, so the subtotal
    // label ends just before the TOTALBARAN amount.
    tb.addColumn("TOTAL", FontStyle.TOTAL, 0, r.x + r.width, Alignment.RIGHT);
    // The label has a line of its own: the article columns below are the rows of the lines.
    tb.endGroup();
    // x marks where the representative block and observation text begin: the right edge of FECHA,
    // or of ARTICULO once the article group is added.
    r = tb.getColumnBounds("FECHA");
    int x = r.x + r.width;

    if (breakdown) {
      tb.addGap(tb.getColumnBounds("SERIE").x);
      tb.addColumn("ARTICULO", FontStyle.DETAIL_TEXT, "Artículo", new TextFormat(15));
      tb.addGap();
      tb.addColumn("A.NOMBRE", FontStyle.DETAIL_VALUE, "Descripción", -1);
      tb.addGap();
      if (params.getBoolean("ARTSERIE")) {
        tb.addColumn("ARTSERIE", FontStyle.DETAIL_TEXT, "Serie", new TextFormat(15));
        tb.addGap();
      }
      tb.addColumn("TIPOLIN", FontStyle.DETAIL_TEXT, "T", "W", Alignment.CENTER);
      tb.addGap();
      tb.addColumn("CAJAS", FontStyle.DETAIL_VALUE, "Cajas", new IntColumnFormat(5));
      tb.addGap();
      tb.addColumn("UNIDADES", FontStyle.DETAIL_VALUE, "Unidades",
          ArticleCodeField.quantityFormat(7, this.owner.context));
      tb.addGap();
      tb.addColumn("PRECIO", FontStyle.DETAIL_VALUE, "Precio", new DecimalFormatter(6));
      tb.addGap();
      tb.addColumn("DESCUENTO", FontStyle.DETAIL_VALUE, "% Dto.", this.percentFormat);
      tb.addGap();
      tb.addColumn("IMPORTE", "Importe", amountFormat);
      this.detailLines = tb.getColumns();
      tb.endGroup();
      r = tb.getColumnBounds("ARTICULO");
      x = r.x + r.width;
    }

    if (detailed) {
      tb.addColumn("TITULO1", x, Alignment.RIGHT);
      tb.addGap();
      tb.addColumn("VALOR1", -3);
      tb.addGap();
      tb.addColumn("TITULO2", -1, Alignment.RIGHT);
      tb.addGap();
      tb.addColumn("VALOR2", -2);
      tb.endGroup();
    }

    tb.addGap(x);
    tb.addGap();
    tb.addColumn("OBSERV", FontStyle.DETAIL_TEXT);
    tb.addGap();

    tb.addGap(tb.getColumnBounds("TOTALBARAN").width);
    tb.endGroup();
    tb.addColumn("TEXTO", FontStyle.HEADER_TEXT);
    tb.endGroup();
  }

  private void fillFilters(DataRow params) {
    FilterList f = this.filters;
    String capital;
    capital = "Serie";
    f.addCode(capital, params.getValue("SERIE"), params.getValue("SERIE_NOM"));
    capital = "Fecha";
    f.addRange(capital, params.getValue("FECHAINI"), params.getValue("FECHAFIN"));
    capital = "Cliente";
    f.addCode(capital, params.getValue("CLIENTE"), params.getValue("CLIENTE_NOM"));
    capital = "Representante";
    f.addCode(capital, params.getValue("REPRESENTANTE"), params.getValue("R.NOMBRE"));
    capital = "Ruta";
    f.addCode(capital, params.getValue("RUTA"), params.getValue("RUTA_NOM"));
    f.addCode("Forma de pago", params.getValue("FORMAPAGO"), params.getValue("FORMAPAGO_NOM"));
    f.addCode("Proyecto", params.getValue("PROYECTO"), params.getValue("PROYECTO_NOM"));
    f.addCode("Agencia", params.getValue("ATRANSPORTE"), params.getValue("ATRANSPORTE_NOM"));
    Boolean value;
    // A null Boolean adds no filter line; true and false each add their own text, for example true
    // gives Situación: pendientes.
    if ((value = ((Boolean) params.getValue("PENDIENTES"))) != null) {
      capital = "Situación";
      f.addText(capital, value.booleanValue() ? "pendientes" : "facturados");
    }
    if ((value = ((Boolean) params.getValue("FIRMADOS"))) != null) {
      capital = "Firmados";
      f.addText(capital, value.booleanValue() ? "sí" : "no");
    }
    if ((value = ((Boolean) params.getValue("FACTURABLES"))) != null) {
      capital = "Facturables";
      f.addText(capital, value.booleanValue() ? "sí" : "no");
    }
    if ((value = ((Boolean) params.getValue("TPV"))) != null) {
      capital = "TPV";
      f.addText(capital, value.booleanValue() ? "sí" : "no");
    }
    f.addFilter(this.owner.typeSelector, "clientes");
    f.close();
  }

  private void writeHeader(TableBuilder tb) {
    // Each filter line takes its own row in the TEXTO column before the column headers; the
    // article headers follow only when breakdown captured detailLines.
    for (; !this.filters.isEmpty(); tb.newLine()) {
      tb.setValue("TEXTO", (Object) this.filters.nextLine());
    }
    tb.printHeaders(this.headerLines);
    if (this.detailLines != null) {
      tb.printHeaders(this.detailLines);
    }
  }

  private void writeTotals(TableBuilder tb) {
    if (!detailed || breakdown)
      tb.newLine();
    StringBuilder buffer = new StringBuilder();
    // With a limit the label shows the formatted current risk, then Límite: and Disp: amounts,
    // then a dash before Total cliente:; without a limit only the current risk appears.
    if (this.showRisk) {
      buffer.append("Riesgo:  ");
      buffer.append(this.riskFormat.format(this.currentRisk));
      if (this.riskLimit != null) {
        buffer.append("   Límite:  ");
        buffer.append(this.riskFormat.format(this.riskLimit));
        buffer.append("   Disp:  ");
        buffer.append(this.riskFormat.format(this.riskAvailable));
      }
      buffer.append("  -  ");
    }
    buffer.append("Total cliente:");
    tb.setValue("TOTAL", (Object) buffer.toString());
    tb.setValue("TOTALBARAN", this.clientTotal);
    tb.underline("TOTALBARAN", "TOTALBARAN");
    this.clientTotal = Amounts.ZERO;
  }

  private void writeRepresentative(TableBuilder tb) {
    // Six label/value pairs go in the TITULO1/VALOR1 columns and six more in TITULO2/VALOR2; each
    // newLine names the value column of its pair.
    tb.setValue("TITULO1", (Object) "Representante:");
    tb.setValue("VALOR1", this.query.get("REPRESENTANTE"));
    tb.newLine("VALOR1", "VALOR1");
    tb.setValue("TITULO1", (Object) "Comisión:");
    tb.setValue("VALOR1", (Object) (this.percentFormat.format(this.query.get("COMISION"))
        + " %"));
    tb.newLine("VALOR1", "VALOR1");
    tb.setValue("TITULO1", (Object) "Agencia de transporte:");
    tb.setValue("VALOR1", this.query.get("ATRANSPORTE"));
    tb.newLine("VALOR1", "VALOR1");
    tb.setValue("TITULO1", (Object) "Tipo de Portes:");
    tb.setValue("VALOR1", this.query.get("TPORTES"));
    tb.newLine("VALOR1", "VALOR1");
    tb.setValue("TITULO1", (Object) "Portes:");
    tb.setValue("VALOR1", (Object) this.amountFormat.format(this.query.get("PORTES")));
    tb.newLine("VALOR1", "VALOR1");
    tb.setValue("TITULO1", (Object) "Embalajes:");
    tb.setValue("VALOR1", (Object) this.amountFormat.format(this.query.get("EMBALAJES")));
    tb.newLine("VALOR1", "VALOR1");
    tb.setValue("TITULO2", (Object) "Ruta:");
    tb.setValue("VALOR2", this.query.get("RUTA"));
    tb.newLine("VALOR2", "VALOR2");
    tb.setValue("TITULO2", (Object) "Forma de pago:");
    tb.setValue("VALOR2", this.query.get("FORMAPAGO"));
    tb.newLine("VALOR2", "VALOR2");
    tb.setValue("TITULO2", (Object) "Descuentos:");
    // DTOCOM, DTOESP and DTOPPAG are joined into one value: the three formatted percentages
    // separated by " %, " and ending in " %".
    String disc = this.percentFormat.format(this.query.get("DTOCOM"));
    disc += " %, ";
    disc += this.percentFormat.format(this.query.get("DTOESP"));
    disc += " %, ";
    disc += this.percentFormat.format(this.query.get("DTOPPAG"));
    disc += " %";
    tb.setValue("VALOR2", (Object) disc);
    tb.newLine("VALOR2", "VALOR2");
    tb.setValue("TITULO2", (Object) "Bultos:");
    tb.setValue("VALOR2", this.query.get("BULTOS"));
    tb.newLine("VALOR2", "VALOR2");
    tb.setValue("TITULO2", (Object) "Kilos:");
    tb.setValue("VALOR2", (Object) this.weightFormat.format(this.query.get("PESO")));
    tb.newLine("VALOR2", "VALOR2");
    tb.setValue("TITULO2", (Object) "Volumen:");
    tb.setValue("VALOR2", this.query.get("VOLUMEN"));
    tb.newLine("VALOR2", "VALOR2");
    tb.newLine();
    // The observation lines are only queued here; getPage prints them. With none, a blank line
    // separates this note from the next.
    this.pendingObservations = tb.splitLines("OBSERV", this.query
        .getString("OBSERV"));
    if (this.pendingObservations.isEmpty())
      tb.newLine();
    else {
      // The label is set only while the page has room; otherwise the queued lines start on the
      // next page without it.
      if (tb.remainingLines() > 0)
        tb.setValue("TITULO1", (Object) "Observaciones:");
      // The empty string adds a blank line after the last observation line.
      this.pendingObservations.add("");
    }
  }

  private void accumulateTotals() {
    BigDecimal value = this.query.getBigDecimal("TOTALBARAN");
    this.clientTotal = this.clientTotal.add(value);
    this.grandTotal = this.grandTotal.add(value);
  }

  @Override
  public ReportPage getPage(int page) {
    ReportPage output = newPage();
    TableBuilder tb = new TableBuilder(this.table);
    writeHeader(tb);
    output.add(tb);
    // Lines free after the headers; comparing remainingLines against it later tells whether
    // anything has been written on this page.
    int limit = tb.remainingLines();
    // A note is started only when this many lines remain: 8 with the representative block, 2
    // otherwise.
    int maxRow = detailed ? 8 : 2;
    while ((!pendingObservations.isEmpty() || query.hasNext())
        && tb.remainingLines() > 0) {
      if (!pendingObservations.isEmpty()) {
        tb.setValue("OBSERV", pendingObservations.removeFirst());
        tb.newLine();
      } else if (query.get("ANYO") == null) {
        // Rows without a year are detail lines of the current delivery note
        ReportJob.fillQueryParams(query, this.detailLines, tb);
        // This branch runs only when the queue is empty, so replacing it loses no lines.
        pendingObservations = tb.splitLines("OBSERV", query.getString("OBSERV"));
        query.next();
      } else {
        if (!ObjectUtil.equal(currentClient, query.get("CLIENTE"))) {
          if (currentClient != null) {
            // A client change needs two lines for the subtotal; breaking here leaves currentClient
            // and the row untouched, so the next page writes the subtotal first.
            if (tb.remainingLines() < 2)
              break;
            writeTotals(tb);
            if (!breakdown)
              tb.newLine();
          }
          currentClient = ((Integer) query.get("CLIENTE"));
          // Risk figures of the new client are kept until its subtotal is written, after its last
          // note.
          currentRisk = query.getBigDecimal("C.RACTUAL");
          riskLimit = query.getBigDecimal("C.RLIMITE");
          riskAvailable = query.getBigDecimal("C.RDISP");
        }
        // The row is not consumed, so the next page starts with this note.
        if (tb.remainingLines() < maxRow)
          break;
        // From the second note on a page, a blank line separates notes that carry article lines.
        if (breakdown && tb.remainingLines() < limit)
          tb.newLine();
        ReportJob.fillQueryParams(query, headerLines, tb);
        if (detailed)
          writeRepresentative(tb);
        accumulateTotals();
        query.next();
      }
    }
    if (!query.hasNext() && this.currentClient != null && grandTotal != null) {
      // The closing totals need up to four lines; with fewer left they wait for the next page,
      // whose loop reads nothing because the query and queue are empty.
      if (tb.remainingLines() >= 4) {
        writeTotals(tb);
        tb.newLine();
        tb.setValue("TOTAL", (Object) "Total general:");
        tb.setValue("TOTALBARAN", grandTotal);
        tb.underline("TOTALBARAN", "TOTALBARAN");
        // Null marks the general total as printed, so a further call only writes headers and
        // returns null.
        grandTotal = null;
      }
    }
    // Null means the page holds nothing beyond its headers, e.g. with limit 50 and 50 lines still
    // free, which ends the report.
    return (tb.remainingLines() < limit) ? output : null;
  }
}
