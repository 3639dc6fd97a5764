/*
 * Lays out a paged contract listing, optionally with contract lines, group subtotals and a grand
 * total. The constructor builds a template with contract-header, line, total/heading and note
 * groups, collects the filter descriptions, then opens the owner's query. Each getPage call prints
 * the filter notes and column headers, then walks contract and line records. writeRecord closes
 * the previous group, opens a new one when the ORDEN key changes, and adds the amount to both
 * totals. The open group key and the running totals live in fields, so pages must be requested in
 * order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ContractReport extends ReportSection2
{
  private FilterList filterTexts = new FilterList();
  private String orderBy;
  private boolean detail;
  /**
   * Key of the open group, or null when no group is open; closeGroup resets it after printing the
   * subtotal.
   */
  private Integer lastGroupKey;
  private String groupLabel;
  /**
   * Null when TOTAL is off, and set to null again once the grand total is printed, so every totals
   * check uses this field as its switch.
   */
  private BigDecimal grandTotal;
  private BigDecimal groupTotal = Amounts.ZERO;
  private ArrayList headerRows;
  private ArrayList lineRows;
  private TableBuilder table;
  private SQLQuery rows;
  final SalesReportModule owner;

  ContractReport(SalesReportModule caller, Rectangle pageArea, Connection connection, DataRow para)
  {
    super(pageArea);
    this.owner = caller;
    this.orderBy = para.getString("ORDEN");
    this.detail = para.getBoolean("DETALLAR");
    if (para.getBoolean("TOTAL"))
      this.grandTotal = Amounts.ZERO;
    buildTable(para);
    addFilterTexts(para);
    this.rows = caller.openQuery(connection, para);
  }

  private void buildTable(DataRow para)
  {
    DateFormatter dateFmt = new DateFormatter(false);
    this.table = new TableBuilder(getArea(), FontStyle.SMALL);
    this.table.addColumn("CLIENTE", "Cliente", new IntColumnFormat(this.owner.settings.getGeneralIntValue()));
    this.table.addGap();
    this.table.addColumn("NOMBRE", "Nombre", -2);
    this.table.addGap();
    this.table.addColumn("CONTRATO", "Contrato", new IntColumnFormat(8));
    this.table.addGap();
    this.table.addColumn("REFERENCIA", "Referencia", -1);
    this.table.addGap();
    this.table.addColumn("FECHAINI", "Inicio", dateFmt);
    this.table.addGap();
    this.table.addColumn("FECHABAJ", "Baja", dateFmt);
    this.table.addGap();
    this.table.addColumn("FACHASTA", "Facturado", dateFmt);
    this.table.addGap();
    this.table.addColumn("PERIODO", "Periodo", "123 meses. Anticipado");
    this.table.addGap();
    this.table.addColumn("IMPORTE", "Total anual", new DecimalFormatter(10, 2));

    // The header and line column lists are kept so writeHeader can print their headers and
    // fillQueryParams can fill them record by record.
    this.headerRows = this.table.getColumns();
    this.table.endGroup();
    // Line columns start at NOMBRE's x, so lines are indented under the contract name.
    this.table.addGap(this.table.getColumnBounds("NOMBRE").x);
    this.table.addColumn("L.ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(15));
    this.table.addGap();
    this.table.addColumn("L.NOMBRE", FontStyle.NORMAL, "Descripción");
    this.table.addGap();
    int nDec = this.owner.settings.unitDecimals();
    this.table.addColumn("L.UNIDADES", FontStyle.NORMAL, "Unidades", new DecimalFormatter(6 + nDec, nDec));
    this.table.addGap();
    this.table.addColumn("L.PRECIO", FontStyle.NORMAL, "Precio", new DecimalFormatter(6));
    this.table.addGap(4);
    this.table.addColumn("L.ANUAL", FontStyle.CODE, "", new TextFormat(1));
    this.table.addGap();
    this.table.addColumn("L.DESCUENTO", FontStyle.NORMAL, "Dto.", new DecimalFormatter(4, 2));
    this.table.addGap();
    this.table.addColumn("L.FECHAINI", FontStyle.NORMAL, "Inicio", dateFmt);
    this.table.addGap();
    this.table.addColumn("L.FECHABAJ", FontStyle.NORMAL, "Baja", dateFmt);
    this.table.addGap();
    this.table.addColumn("L.FACHASTA", FontStyle.NORMAL, "Facturado", dateFmt);

    this.lineRows = this.table.getColumns();
    this.table.endGroup();
    this.table.addColumn("TOTAL", -1, Alignment.RIGHT);
    this.table.addGap();
    this.table.moveTo(this.table.getColumnBounds("IMPORTE").x);
    this.table.addColumn("ORDEN", FontStyle.HEADING, -1);
    this.table.endGroup();
    this.table.addColumn("TEXTO", FontStyle.NOTE);
    this.table.endGroup();
  }

  private void addFilterTexts(DataRow para)
  {
    this.filterTexts.addText("Serie albarán", para.getString("SERIE"));
    this.filterTexts.addCode("Cliente", para.getString("CLIENTE"), para.getString("C.NOMBRE"));
    this.filterTexts.addCode("Cliente a facturar", para.getString("CFACTURAR"), para.getString("F.NOMBRE"));
    this.filterTexts.addCode("Representante", para.getString("REPRESENTANTE"), para.getString("R.NOMBRE"));
    this.filterTexts.addCode("Proyecto", para.getString("PROYECTO"), para.getString("P.NOMBRE"));
    this.filterTexts.addRange("Fecha inicio", para.getString("FECHAINI"), para.getString("FECHAFIN"));
    this.filterTexts.addRange("Fecha baja", para.getString("BAJAINI"), para.getString("BAJAFIN"));
    this.filterTexts.addFilter(this.owner.classificationPanel, "cliente");
    this.filterTexts.close();
  }

  private void writeHeader(TableBuilder page)
  {
    // filterTexts is consumed as it prints, so only the first page carries the filter notes, while
    // the column headers repeat on every page.
    while (!this.filterTexts.isEmpty()) {
      page.setValue("TEXTO", (Object) this.filterTexts.nextLine());
      page.newLine();
    }
    page.printHeaders(this.headerRows);
    if (this.detail)
      page.addColumns(this.lineRows);
  }

  private Integer currentGroupKey() {
    // A null key maps to -1, which the group heading shows as not defined.
    Integer key = this.rows.getInteger(this.orderBy);
    return Integer.valueOf(key == null ? -1 : key.intValue());
  }

  private boolean writeGroupHeader(TableBuilder page)
  {
    Integer groupKey = currentGroupKey();
    if ((this.lastGroupKey != null) && (this.lastGroupKey.equals(groupKey)))
      return true;

    int available = page.remainingLines();
    // With both detail and totals, one line is held back for the blank line closeGroup writes
    // before a detailed subtotal.
    if ((this.detail) && (this.grandTotal != null))
      available--;

    // Client grouping prints no heading; it only records the key so closeGroup can total each
    // client.
    if ("CLIENTE".equals(this.orderBy)) {
      if (available < 1)
        return false;
      this.lastGroupKey = groupKey;
      return true;
    }

    // The blank line before the heading and the blank line before a detailed contract need room too.
    if (this.grandTotal == null)
      available--;
    if (this.detail)
      available--;
    if (available < 2)
      return false;

    this.lastGroupKey = groupKey;
    String groupName;
    switch (this.orderBy) {
    case "REPRESENTANTE":
      groupName = "Representante";
      groupLabel = this.rows.getString("R.NOMBRE");
      break;
    case "CFACTURAR":
      groupName = "Cliente a facturar";
      groupLabel = this.rows.getString("F.NOMBRE");
      break;
    default:
      throw new AssertionError();
    }
    if (this.grandTotal == null)
      page.newLine();
    // Example: REPRESENTANTE key 12 gives "Representante  12  :  " followed by the R.NOMBRE value.
    if (groupKey.intValue() == -1)
      this.groupLabel = (groupName + " no definido");
    else
      this.groupLabel = (groupName + "  " + groupKey + "  :  " + groupLabel);
    page.setValue("ORDEN", (Object) this.groupLabel);
    page.newLine();
    return true;
  }

  private boolean writeRecord(TableBuilder page) {
    // Each step can refuse for lack of space. Returning false makes getPage stop before next(), so
    // the same contract is retried on the next page.
    if (!closeGroup(page))
      return false;
    if (!writeGroupHeader(page))
      return false;
    if (this.detail) {
      // A detailed contract is preceded by a blank line and needs room for that line and its own.
      if (page.remainingLines() < 2)
        return false;
      page.newLine();
    }
    ReportJob.fillQueryParams(this.rows, this.headerRows, page);
    if (this.grandTotal != null) {
      BigDecimal amount = this.rows.getBigDecimal("IMPORTE");
      this.groupTotal = this.groupTotal.add(amount);
      this.grandTotal = this.grandTotal.add(amount);
    }
    return true;
  }

  private boolean closeGroup(TableBuilder page)
  {
    // The group ends when the data runs out or the next contract belongs to another group
    if ((this.grandTotal == null) || (this.lastGroupKey == null) || (
      (this.rows.hasNext()) && ((this.rows.get("CONTRATO") == null) ||
      (this.lastGroupKey.equals(currentGroupKey())))))
    {
      return true;
    }
    int available = page.remainingLines();
    if (this.detail)
      available--;
    if (available < 1)
      return false;
    if (this.detail)
      page.newLine();
    if ("CLIENTE".equals(this.orderBy))
      page.setValue("TOTAL", (Object) ("Total cliente" + ":"));
    else
      page.setValue("TOTAL", (Object) ("Total - " + this.groupLabel + ":"));
    page.setValue("IMPORTE", this.groupTotal);
    page.underline("IMPORTE", "IMPORTE");
    this.groupTotal = Amounts.ZERO;
    this.lastGroupKey = null;
    this.groupLabel = null;
    // Only client grouping without detail gets a blank line after its subtotal, and only when more
    // rows follow and room remains.
    if ((!("CLIENTE".equals(this.orderBy))) || (this.detail) || (!this.rows.hasNext()) || (page.remainingLines() <= 0))
      return true;
    page.newLine();
    return true;
  }

  private void writeGrandTotal(TableBuilder page) {
    // Printed once, after the last row, when at least two lines are free. Setting grandTotal to
    // null keeps later calls from repeating it.
    if ((this.rows.hasNext()) || (page.remainingLines() <= 1) || (this.grandTotal == null))
      return;
    page.newLine();
    page.setValue("TOTAL", (Object) ("Total general" + ":"));
    page.setValue("IMPORTE", this.grandTotal);
    page.underline("IMPORTE", "IMPORTE");
    this.grandTotal = null;
  }

  @Override
  public ReportPage getPage(int pageNo) {
    ReportPage rpPage = newPage();
    TableBuilder page = new TableBuilder(this.table);
    writeHeader(page);
    int firstLine = page.remainingLines();
    rpPage.add(page);
    while ((this.rows.hasNext()) && (page.remainingLines() > 0)) {
      if (this.rows.get("CONTRATO") != null) {
        if (!writeRecord(page))
          break;
      } else {
        // Line records bypass group and total handling and fill only the line columns.
        ReportJob.fillQueryParams(this.rows, 2, this.lineRows, page);
      }
      this.rows.next();
    }if (closeGroup(page))
      writeGrandTotal(page);
    // Null means no more pages, because nothing was added after the headers.
    return page.remainingLines() < firstLine ? rpPage : null;
  }
}
