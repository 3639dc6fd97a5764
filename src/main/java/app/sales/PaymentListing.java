/*
 * Lays out a multi-page listing of payment rows read from a query built by GestionTypeFormatter,
 * with optional subtotals, observation lines and a printed summary of the selection. The
 * constructor fixes the grouping, header and observation options and runs the query. Each getPage
 * call then continues from the cursor, pending observation lines, last group key and running
 * totals left by the previous page. Once the rows run out, the group total, grand total and
 * selection summary are printed as space allows, and a page on which nothing was written is
 * returned as null.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class PaymentListing extends ReportSection2
{
  /**
   * Supplies the type filter and the context used for the header and column widths, and is passed
   * on to GestionTypeFormatter.
   */
  final GestionTypeFormatter owner;
  private SQLQuery query;
  private TableBuilder table;
  /**
   * Null unless TOTALIZAR is set; then C groups by client and F groups by due date.
   */
  private String orderBy;
  private FilterList header;
  /**
   * Lines of the current row's observation still to print; null when OBSERV is off and empty when
   * none are pending.
   */
  private LinkedList observations;
  private Object lastGroupKey;
  /**
   * groupTotal and grandTotal are set to null once printed, which marks the end lines as done.
   */
  private BigDecimal groupTotal = Amounts.ZERO;
  private BigDecimal grandTotal = Amounts.ZERO;

  PaymentListing(GestionTypeFormatter owner, Rectangle rectangle,
    Connection conn, DataRow params) throws SQLException
  {
    super (rectangle);
    this.owner = owner;
    if (params.getBoolean("TOTALIZAR"))
      orderBy = params.getString("ORDENACION");
    if (params.getBoolean("SELECCION"))
      buildHeader(params);
    if (params.getBoolean("OBSERV"))
      observations = new LinkedList();
    buildColumns();
    // Rows are read from this single cursor across all pages.
    query = GestionTypeFormatter.buildQuery(owner, conn, params);
  }

  private void buildHeader(DataRow params)
  {
    header = new FilterList();
    header.addCode("Cliente", params.getValue("CLIENTE"),
      params.getValue("CLIENTE_NOM"));
    header.addCode("Representante", params.getValue("REPRESENTANTE"),
      params.getValue("REPRESENTANTE_NOM"));
    header.addRange("Vencimiento",
      params.getValue("FVENINI"), params.getValue("FVENFIN"));
    // Each chosen state adds a ", x" part, and substring(2) drops the leading separator, so
    // PENDIENTE and PAGADO give "pendiente, pagado"; with none chosen, all four are listed.
    String items = "";
    if (params.getBoolean("PENDIENTE"))
      items += ", pendiente";
    if (params.getBoolean("IMPAGADO"))
      items += ", impagado";
    if (params.getBoolean("REMESADO"))
      items += ", remesado";
    if (params.getBoolean("PAGADO"))
      items += ", pagado";
    if (items.length() == 0)
      items = "pendiente, impagado, remesado, pagado";
    else
      items = items.substring(2);
    header.addText("Situación", items);
    // A specific payment method replaces the list of payment-method types.
    if (!params.isNull("FORMAPAGO"))
    {
      header.addCode("Forma de pago", params.getValue("FORMAPAGO"),
        params.getValue("FORMAPAGO_NOM"));
    }
    else
    {
      items = "";
      if (params.getBoolean("FPAGT1"))
        items += ", giro";
      if (params.getBoolean("FPAGT2"))
        items += ", recibo";
      if (params.getBoolean("FPAGT3"))
        items += ", reposición";
      if (params.getBoolean("FPAGT4"))
        items += ", pagaré";
      if (params.getBoolean("FPAGT5"))
        items += ", contado";
      if (items.length() == 0)
        items = "giro, recibo, reposición, pagaré, contado";
      else
        items = items.substring(2);
      header.addText("Tipos de formas de pago", items);
    }
    String ordenacion = params.getString("ORDENACION");
    // Only C and F are accepted; any other value fails with AssertionError, as does an unknown
    // GESTIPO below.
    if (null != ordenacion)
    {
      String dato;
      if ("C".equals(ordenacion))
        dato = "cliente";
      else if ("F".equals(ordenacion))
        dato = "fecha";
      else
        throw new AssertionError();
      header.addText("Ordenación por", dato);
    }
    Object gestionTipo = params.getValue("GESTIPO");
    if (null != gestionTipo)
    {
      String dato;
      if (gestionTipo.equals("#"))
        dato = "caja";
      else if (gestionTipo.equals("B"))
        dato = "banco";
      else if (gestionTipo.equals("R"))
        dato = "cobrador";
      else if (gestionTipo.equals("A"))
        dato = "reembolso";
      else
        throw new AssertionError();
      header.addText("Tipo de gestión", dato);
    }
    header.addCode("Gestión",
      params.getValue("GESCODIGO"), params.getValue("GESNOMBRE"));
    header.addRange("Fecha documento",
      params.getValue("FDOCINI"), params.getValue("FDOCFIN"));
    header.addRange("Fecha pago",
      params.getValue("FPAGINI"), params.getValue("FPAGFIN"));
    header.addRange("Fecha reg. IVA",
      params.getValue("FIVAINI"), params.getValue("FIVAFIN"));
    header.addRange("Importe",
      params.getValue("IMPORTEINI"), params.getValue("IMPORTEFIN"));
    header.addFilter(owner.typeFilter, "cliente");
    // The header is closed before getPage uses lineCount and nextLine.
    header.close();
  }

  private void buildColumns()
  {
    // Client codes use a width taken from the context's level limit.
    IntColumnFormat intf = new IntColumnFormat(owner.context.getLevelLimit());
    DateFormatter dateMask = new DateFormatter(false);
    table = new TableBuilder(getArea(), FontStyle.DEFAULT);
    table.addColumn("SITUACION", "S.", "Rem");
    table.addGap();
    table.addColumn("CLIENTE", "", intf);
    table.addGap();
    table.addColumn("NOMBRE", "Cliente", -10);
    table.addGap();
    table.addColumn("DNICIF", FontStyle.ALTERNATE, "NIF", new TextFormat(20));
    table.addGap();
    table.addColumn("FECHAVEN", "Vencim.", dateMask);
    table.addGap();
    table.addColumn("DOCUMENTO", "Documento", -6);
    table.addGap();
    table.addColumn("FECHADOC", "F. doc.", dateMask);
    table.addGap();
    table.addColumn("FECHAPAG", "F. pago", dateMask);
    table.addGap();
    table.addColumn("F.NOMBRE", "Forma pago", -5);
    table.addGap();
    table.addColumn("GESTIPO", "Tipo", "XXX");
    table.addGap();
    table.addColumn("TG.NOMBREF", "Gestión", -5);
    table.addGap();
    table.addColumn("REMESA", "Rem.", new IntColumnFormat(6));
    table.addGap();
    table.addColumn("TIPOREM", "", "X");
    table.addGap();
    DecimalFormatter number = new DecimalFormatter(9, 2);
    table.addColumn("IMPORTE", "Importe", number);
    // The row columns are copied into the second group so the total and observation lines share
    // their positions.
    ArrayList forCheckLineBreaks = table.getColumns();
    table.endGroup();
    table.addColumns(forCheckLineBreaks);
    table.addColumn("TTOTAL", -1, Alignment.RIGHT);
    table.addGap();
    table.addColumn("TOTAL", new DecimalFormatter(12, 2));
    Rectangle cl = table.getColumnBounds("IMPORTE");
    // Positions for the total and observation parts are taken from the IMPORTE and NOMBRE columns
    // of the row layout.
    table.setSpan(0, cl.x + cl.width);
    table.addGap(table.getColumnBounds("NOMBRE").x);
    table.addColumn("OBSERV", FontStyle.TEXT);
    table.addGap(cl.width);
    table.endGroup();
    // The last group has a single TEXTO column, used for the selection summary.
    table.addColumn("TEXTO", FontStyle.TEXT);
    table.endGroup();
  }

  @Override
  public ReportPage getPage(int pageNo)
  {
    ReportPage page = newPage();
    boolean pageDone = false;
    // Each page writes into a fresh copy of the layout, so line counting starts over on every
    // page.
    TableBuilder tb = new TableBuilder(table);
    page.add(tb);
    while (tb.remainingLines() > 0 &&
        (query.hasNext() ||
          (observations != null &&
            !observations.isEmpty())))
    {
      // Pending observation lines are drained before the next row is read.
      if (observations == null || observations.isEmpty())
      {
        if (orderBy != null)
        {
          Object key = null;
          if (orderBy.equals("C"))
            key = query.get("CLIENTE");
          else if (orderBy.equals("F"))
            key = query.get("FECHAVEN");
          else
            throw new AssertionError();
          // The first row, or a row with the same key, just records the key. On a change, the
          // previous group's total is printed and the loop continues without moving the cursor, so
          // the same row is handled again and now matches the new key.
          if (null == lastGroupKey ||
              lastGroupKey.equals(key))
          {
            lastGroupKey = key;
          }
          else
          {
            // Cambio de grupo: total del grupo anterior
            if (tb.remainingLines() < 1)
              break;
            tb.setValue("TOTAL", groupTotal);
            tb.setValue("TTOTAL", (Object) "Total:");
            tb.newLine("TOTAL", "TOTAL");
            groupTotal = Amounts.ZERO;
            pageDone = true;
            lastGroupKey = key;
            if (tb.remainingLines() > 0)
              tb.newLine();
            continue;
          }
        }
        // The amount is added to both running totals before the row is written.
        BigDecimal imp = GestionTypeFormatter.readAmount(query);
        grandTotal = grandTotal.add(imp);
        groupTotal = groupTotal.add(imp);
        tb.setValue("SITUACION", (Object) GestionTypeFormatter.formatSituation
          (owner, query, true));
        tb.setValue("CLIENTE", query.get("CLIENTE"));
        tb.setValue("NOMBRE", query.get("C.NOMBREF"));
        tb.setValue("DNICIF", query.get("C.DNICIF"));
        tb.setValue("FECHAVEN", query.get("FECHAVEN"));
        tb.setValue("DOCUMENTO", query.get("DOCUMENTO"));
        tb.setValue("FECHADOC", query.get("FECHADOC"));
        tb.setValue("FECHAPAG", query.get("FECHAPAG"));
        tb.setValue("F.NOMBRE", query.get("F.NOMBRE"));
        tb.setValue("GESTIPO", (Object) GestionTypeFormatter.format(query, true));
        tb.setValue("TG.NOMBREF", query.get("TG.NOMBREF"));
        tb.setValue("REMESA", query.get("R.CODIGO"));
        tb.setValue("TIPOREM", query.get("R.TIPO"));
        tb.setValue("IMPORTE", imp);
        tb.newLine("SITUACION", "IMPORTE");
        if (observations != null)
          observations = tb.splitLines("OBSERV", query.getString("OBSERV"));
        pageDone = true;
        // Moving the cursor here makes the next iteration or call start at the following row.
        query.next();
      }
      else
      {
        // Líneas pendientes de observaciones; las vacías al inicio de página se omiten
        String obs = (String) observations.removeFirst();
        // pageDone is still false only at the top of a page, so a blank observation line carried
        // over to a new page is skipped there.
        if (pageDone || obs.length() > 0)
        {
          pageDone = true;
          tb.setValue("OBSERV", (Object) obs);
          tb.newLine();
        }
      }
    }
    // End lines are written only after the last row, each at most once and only while lines
    // remain; whatever does not fit is tried again on the next call.
    if (!query.hasNext())
    {
      if (orderBy != null && groupTotal !=  null && tb.remainingLines() > 0)
      {
        tb.setValue("TTOTAL", (Object) "Total:");
        tb.setValue("TOTAL", groupTotal);
        tb.newLine("TOTAL", "TOTAL");
        tb.newLine();
        groupTotal = null;
        pageDone = true;
      }
      if (this.grandTotal != null && tb.remainingLines() > 0)
      {
        tb.setValue("TTOTAL", (Object) "Total general:");
        tb.setValue("TOTAL", grandTotal);
        tb.newLine("TOTAL", "TOTAL");
        this.grandTotal = null;
        pageDone = true;
      }
      // The selection summary is printed only when all its lines fit on this page; otherwise it
      // waits for the next one.
      if (header != null && tb.remainingLines() >= header.lineCount())
      {
        while (!header.isEmpty())
        {
          tb.setValue("TEXTO", (Object) header.nextLine());
          tb.newLine();
        }
        header = null;
        pageDone = true;
      }
    }
    // A null page means this call wrote nothing.
    return pageDone ? page : null;
  }
}
