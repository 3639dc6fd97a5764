package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectUtil;

/**
 * Prints delivery notes grouped by client, with a total per client and a grand total. Each
 * renderPage call fills one page and continues from the query position, current client, pending
 * observations and running totals that the previous call left.
 */
class CustomerRiskPage extends ReportSection2 {

  private boolean detailed;
  private boolean breakdown;
  private boolean showRisk;

  private SQLQuery query;
  private TableBuilder table;
  private ArrayList headerLines;
  private ArrayList detailLines;

  private Integer currentClient;
  private FilterList filters = new FilterList();
  private LinkedList pendingObservations = new LinkedList();

  private DecimalFormatter percentFormat = new DecimalFormatter(4, 2);
  private DecimalFormatter amountFormat = new DecimalFormatter(8, 2);
  private DecimalFormatter weightFormat = new DecimalFormatter(9, 3);
  private DecimalFormatter riskFormat = new DecimalFormatter(10, 2);

  private BigDecimal currentRisk;
  private BigDecimal riskLimit;
  private BigDecimal riskAvailable;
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
    this.query = DeliveryNoteListing.queryFor(owner, connection, params);
  }

  private void defineColumns(DataRow params) {
    TableBuilder tb = this.table = new TableBuilder(getArea(), FontStyle.NORMAL);

    // Headings use the normal style only when neither detail blocks nor line breakdowns follow the
    // header line.
    FontStyle headingStyle = !detailed && !breakdown
      ? FontStyle.NORMAL
      : FontStyle.HEADING;

    // This local format, not the field with the same name, is used for TOTALBARAN and IMPORTE.
    // writeRepresentative uses the field.
    DecimalFormatter amountFormat = new DecimalFormatter(10, 2);

    tb.addColumn("ANYO", headingStyle, "Año", "1234");
    tb.endColumn();
    tb.addColumn("SERIE", headingStyle, "S", "WW");
    tb.endColumn();
    tb.addColumn("NUMERO", headingStyle, "Número", new IntColumnFormat(6));
    tb.endColumn();
    tb.addColumn("FECHA", headingStyle, "Fecha", new DateFormatter());
    tb.endColumn();
    tb.addColumn("CLIENTE", headingStyle, "", new IntColumnFormat(this.owner
        .context.clientCodeWidth()));
    tb.endColumn();
    tb.addColumn("C.NOMBRE", headingStyle, "Cliente", -3);
    tb.endColumn();
    tb.addColumn("REFERENCIA", headingStyle, "Referencia", -2);
    tb.endColumn();
    tb.addColumn("SITUACION", headingStyle, "Situación", "No Facturable");
    tb.endColumn();
    tb.addColumn("TOTALBARAN", headingStyle, "Total bruto", amountFormat);
    // These header lines are replayed on every page by writeHeader and filled once per delivery
    // note by fillQueryParams.
    this.headerLines = tb.build();
    tb.endHeader();

    Rectangle r = tb.columnBounds("SITUACION");
    // Right-aligned to the right edge of SITUACION, so the total label ends where the TOTALBARAN
    // column starts.
    tb.addColumn("TOTAL", FontStyle.TOTAL, 0, r.x + r.width, Alignment.RIGHT);
    r = tb.columnBounds("FECHA");
    // Observations and representative titles start at x. That is the right edge of FECHA, or of
    // ARTICULO when lines are broken down.
    int x = r.x + r.width;

    if (breakdown) {
      tb.addSpace(tb.columnBounds("SERIE").x);
      tb.addColumn("ARTICULO", FontStyle.DETAIL_TEXT, "Artículo", new TextFormat(15));
      tb.endColumn();
      tb.addColumn("A.NOMBRE", FontStyle.DETAIL_VALUE, "Descripción", -1);
      tb.endColumn();
      if (params.getBoolean("ARTSERIE")) {
        tb.addColumn("ARTSERIE", FontStyle.DETAIL_TEXT, "Serie", new TextFormat(15));
        tb.endColumn();
      }
      tb.addColumn("TIPOLIN", FontStyle.DETAIL_TEXT, "T", "W", Alignment.CENTER);
      tb.endColumn();
      tb.addColumn("CAJAS", FontStyle.DETAIL_VALUE, "Cajas", new IntColumnFormat(5));
      tb.endColumn();
      tb.addColumn("UNIDADES", FontStyle.DETAIL_VALUE, "Unidades",
          ArticleCodeField.quantityFormat(7, this.owner.context));
      tb.endColumn();
      tb.addColumn("PRECIO", FontStyle.DETAIL_VALUE, "Precio", new DecimalFormatter(6));
      tb.endColumn();
      tb.addColumn("DESCUENTO", FontStyle.DETAIL_VALUE, "% Dto.", this.percentFormat);
      tb.endColumn();
      tb.addColumn("IMPORTE", "Importe", amountFormat);
      this.detailLines = tb.build();
      tb.endHeader();
      r = tb.columnBounds("ARTICULO");
      x = r.x + r.width;
    }

    if (detailed) {
      tb.addColumn("TITULO1", x, Alignment.RIGHT);
      tb.endColumn();
      tb.addColumn("VALOR1", -3);
      tb.endColumn();
      tb.addColumn("TITULO2", -1, Alignment.RIGHT);
      tb.endColumn();
      tb.addColumn("VALOR2", -2);
      tb.endHeader();
    }

    tb.addSpace(x);
    tb.endColumn();
    tb.addColumn("OBSERV", FontStyle.DETAIL_TEXT);
    tb.endColumn();

    tb.addSpace(tb.columnBounds("TOTALBARAN").width);
    tb.endHeader();
    tb.addColumn("TEXTO", FontStyle.HEADER_TEXT);
    tb.endHeader();
  }

  private void fillFilters(DataRow params) {
    FilterList f = this.filters;
    String capital;
    capital = "Serie";
    f.add(capital, params.getValue("SERIE"), params.getValue("SERIE_NOM"));
    capital = "Fecha";
    f.addRange(capital, params.getValue("FECHAINI"), params.getValue("FECHAFIN"));
    capital = "Cliente";
    f.add(capital, params.getValue("CLIENTE"), params.getValue("CLIENTE_NOM"));
    capital = "Representante";
    f.add(capital, params.getValue("REPRESENTANTE"), params.getValue("R.NOMBRE"));
    capital = "Ruta";
    f.add(capital, params.getValue("RUTA"), params.getValue("RUTA_NOM"));
    f.add("Forma de pago", params.getValue("FORMAPAGO"), params.getValue("FORMAPAGO_NOM"));
    f.add("Proyecto", params.getValue("PROYECTO"), params.getValue("PROYECTO_NOM"));
    f.add("Agencia", params.getValue("ATRANSPORTE"), params.getValue("ATRANSPORTE_NOM"));
    Boolean value;
    if ((value = ((Boolean) params.getValue("PENDIENTES"))) != null) {
      capital = "Situación";
      f.add(capital, value.booleanValue() ? "pendientes" : "facturados");
    }
    if ((value = ((Boolean) params.getValue("FIRMADOS"))) != null) {
      capital = "Firmados";
      f.add(capital, value.booleanValue() ? "sí" : "no");
    }
    if ((value = ((Boolean) params.getValue("FACTURABLES"))) != null) {
      capital = "Facturables";
      f.add(capital, value.booleanValue() ? "sí" : "no");
    }
    if ((value = ((Boolean) params.getValue("TPV"))) != null) {
      capital = "TPV";
      f.add(capital, value.booleanValue() ? "sí" : "no");
    }
    f.add(this.owner.typeSelector, "clientes");
    f.finish();
  }

  private void writeHeader(TableBuilder tb) {
    // The filter list is drained by next(), so the filter lines print only on the first page.
    for (; !this.filters.isEmpty(); tb.newLine()) {
      tb.addColumn("TEXTO", (Object) this.filters.next());
    }
    tb.addLines(this.headerLines);
    // detailLines stays null unless breakdown was requested.
    if (this.detailLines != null) {
      tb.addLines(this.detailLines);
    }
  }

  private void writeTotals(TableBuilder tb) {
    // In detailed mode without breakdown, each note already ends with a blank line, so no extra
    // separator is added.
    if (!detailed || breakdown)
      tb.newLine();
    StringBuilder buffer = new StringBuilder();
    if (this.showRisk) {
      buffer.append("Riesgo:  ");
      buffer.append(this.riskFormat.format(this.currentRisk));
      // Without a limit, only the current risk is shown. The available amount is printed only next
      // to the limit.
      if (this.riskLimit != null) {
        buffer.append("   Límite:  ");
        buffer.append(this.riskFormat.format(this.riskLimit));
        buffer.append("   Disp:  ");
        buffer.append(this.riskFormat.format(this.riskAvailable));
      }
      buffer.append("  -  ");
    }
    buffer.append("Total cliente:");
    tb.addColumn("TOTAL", (Object) buffer.toString());
    tb.addColumn("TOTALBARAN", this.clientTotal);
    tb.markTotal("TOTALBARAN", "TOTALBARAN");
    // Reset so the next client's sum starts from zero.
    this.clientTotal = Amounts.ZERO;
  }

  private void writeRepresentative(TableBuilder tb) {
    tb.addColumn("TITULO1", (Object) "Representante:");
    tb.addColumn("VALOR1", this.query.get("REPRESENTANTE"));
    tb.markLine("VALOR1", "VALOR1");
    tb.addColumn("TITULO1", (Object) "Comisión:");
    tb.addColumn("VALOR1", (Object) (this.percentFormat.format(this.query.get("COMISION"))
        + " %"));
    tb.markLine("VALOR1", "VALOR1");
    tb.addColumn("TITULO1", (Object) "Agencia de transporte:");
    tb.addColumn("VALOR1", this.query.get("ATRANSPORTE"));
    tb.markLine("VALOR1", "VALOR1");
    tb.addColumn("TITULO1", (Object) "Tipo de Portes:");
    tb.addColumn("VALOR1", this.query.get("TPORTES"));
    tb.markLine("VALOR1", "VALOR1");
    tb.addColumn("TITULO1", (Object) "Portes:");
    tb.addColumn("VALOR1", (Object) this.amountFormat.format(this.query.get("PORTES")));
    tb.markLine("VALOR1", "VALOR1");
    tb.addColumn("TITULO1", (Object) "Embalajes:");
    tb.addColumn("VALOR1", (Object) this.amountFormat.format(this.query.get("EMBALAJES")));
    tb.markLine("VALOR1", "VALOR1");
    tb.addColumn("TITULO2", (Object) "Ruta:");
    tb.addColumn("VALOR2", this.query.get("RUTA"));
    tb.markLine("VALOR2", "VALOR2");
    tb.addColumn("TITULO2", (Object) "Forma de pago:");
    tb.addColumn("VALOR2", this.query.get("FORMAPAGO"));
    tb.markLine("VALOR2", "VALOR2");
    tb.addColumn("TITULO2", (Object) "Descuentos:");
    String disc = this.percentFormat.format(this.query.get("DTOCOM"));
    disc += " %, ";
    disc += this.percentFormat.format(this.query.get("DTOESP"));
    disc += " %, ";
    disc += this.percentFormat.format(this.query.get("DTOPPAG"));
    disc += " %";
    tb.addColumn("VALOR2", (Object) disc);
    tb.markLine("VALOR2", "VALOR2");
    tb.addColumn("TITULO2", (Object) "Bultos:");
    tb.addColumn("VALOR2", this.query.get("BULTOS"));
    tb.markLine("VALOR2", "VALOR2");
    tb.addColumn("TITULO2", (Object) "Kilos:");
    tb.addColumn("VALOR2", (Object) this.weightFormat.format(this.query.get("PESO")));
    tb.markLine("VALOR2", "VALOR2");
    tb.addColumn("TITULO2", (Object) "Volumen:");
    tb.addColumn("VALOR2", this.query.get("VOLUMEN"));
    tb.markLine("VALOR2", "VALOR2");
    tb.newLine();
    // The note's observation text is split into lines that renderPage emits one per row before
    // reading further query rows.
    this.pendingObservations = tb.wrapLines("OBSERV", this.query
        .getString("OBSERV"));
    if (this.pendingObservations.isEmpty())
      tb.newLine();
    else {
      // The title is added only while rows remain. Otherwise the text continues on the next page
      // without it.
      if (tb.rowCount() > 0)
        tb.addColumn("TITULO1", (Object) "Observaciones:");
      // The empty entry produces a blank line after the observations.
      this.pendingObservations.add("");
    }
  }

  private void accumulateTotals() {
    BigDecimal value = this.query.getBigDecimal("TOTALBARAN");
    // BigDecimal.add throws NullPointerException on null, so every header row needs a TOTALBARAN
    // value.
    this.clientTotal = this.clientTotal.add(value);
    this.grandTotal = this.grandTotal.add(value);
  }

  @Override
  public ReportPage getPage(int page) {
    ReportPage output = newPage();
    TableBuilder tb = new TableBuilder(this.table);
    writeHeader(tb);
    output.setBody(tb);
    // rowCount() is the number of free rows, and it drops as lines are added. limit records how
    // many were free right after the header.
    int limit = tb.rowCount();
    // A note is started only with this many free rows left. The detailed block needs more room.
    int maxRow = detailed ? 8 : 2;
    while ((!pendingObservations.isEmpty() || query.hasNext())
        && tb.rowCount() > 0) {
      // Pending observation lines go out first, so a note's text finishes, possibly on the next
      // page, before the next row is read.
      if (!pendingObservations.isEmpty()) {
        tb.setValue("OBSERV", pendingObservations.removeFirst());
        tb.newLine();
      } else if (query.get("ANYO") == null) {
        // Rows without a year are detail lines of the current delivery note
        ReportJob.fillQueryParams(query, this.detailLines, tb);
        pendingObservations = tb.wrapLines("OBSERV", query.getString("OBSERV"));
        query.next();
      } else {
        if (!ObjectUtil.equal(currentClient, query.get("CLIENTE"))) {
          if (currentClient != null) {
            // The client total needs two rows (separator and total). If they are missing, the page
            // ends and currentClient is unchanged, so the next page retries.
            if (tb.rowCount() < 2)
              break;
            writeTotals(tb);
            if (!breakdown)
              tb.newLine();
          }
          // The client and its risk figures are set before the maxRow check. If that check breaks,
          // the next page sees the same client and does not print its totals twice.
          currentClient = ((Integer) query.get("CLIENTE"));
          currentRisk = query.getBigDecimal("C.RACTUAL");
          riskLimit = query.getBigDecimal("C.RLIMITE");
          riskAvailable = query.getBigDecimal("C.RDISP");
        }
        if (tb.rowCount() < maxRow)
          break;
        // In breakdown mode, notes are separated by a blank line, except directly under the
        // header.
        if (breakdown && tb.rowCount() < limit)
          tb.newLine();
        ReportJob.fillQueryParams(query, headerLines, tb);
        if (detailed)
          writeRepresentative(tb);
        accumulateTotals();
        query.next();
      }
    }
    // This needs 4 rows: up to two for the client total, a blank line and the grand total. Setting
    // grandTotal to null afterwards prints it once. If there is no room, the next call prints it.
    if (!query.hasNext() && this.currentClient != null && grandTotal != null) {
      if (tb.rowCount() >= 4) {
        writeTotals(tb);
        tb.newLine();
        tb.addColumn("TOTAL", (Object) "Total general:");
        tb.addColumn("TOTALBARAN", grandTotal);
        tb.markTotal("TOTALBARAN", "TOTALBARAN");
        grandTotal = null;
      }
    }
    // null is returned when nothing fit below the header, which ends the report.
    return (tb.rowCount() < limit) ? output : null;
  }
}
