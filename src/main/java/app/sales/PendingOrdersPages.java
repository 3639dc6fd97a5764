/*
 * Fills the report pages one at a time from a single query cursor that persists across calls, so
 * pages must be requested in order. Each getPage call starts a table from the prebuilt layout and
 * writes one line per row until the page is full or the rows run out. After the last row it writes
 * the total under IMPORTE when valuing, and then the selection criteria, one line each. Both may
 * spill onto later pages. getPage returns null for a page that received no lines.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

/**
 * Printed pages of the articles pending to serve or to receive (PendingOrdersReport): one row a
 * pending order line, valued when VALORAR is set, with the total amount and, when SELECCION is set,
 * the selection criteria at the end.
 */
class PendingOrdersPages extends ReportSection2
{
   private final SQLQuery query;
   private final boolean valuate;
   private TableBuilder layout;
   private FilterList selection = new FilterList();
   /**
    * The total is accumulated over every page and printed once, after the last row.
    */
   private BigDecimal total = Amounts.ZERO;
   /**
    * This flag keeps the total from being printed again on a later page.
    */
   private boolean totalDone;
   final PendingOrdersReport owner;

   PendingOrdersPages(PendingOrdersReport owner, Rectangle area, Connection conn, DataRow params)
   {
      super(area);
      this.owner = owner;
      valuate = params.getBoolean("VALORAR");
      buildColumns();
      if (params.getBoolean("SELECCION"))
         addSelection(params);
      selection.close();
      query = owner.buildQuery(conn, params);
   }

   private void buildColumns()
   {
      layout = new TableBuilder(getArea(), FontStyle.COMPACT);
      // The criteria line first: the columns of the last design line are the ones with headers.
      layout.addColumn("TEXTO", FontStyle.COMPACT);
      layout.endGroup();
      layout.addColumn("ARTICULO", FontStyle.COMPACT, "Artículo", new TextFormat(15));
      layout.addGap();
      layout.addColumn("NOMBRE", FontStyle.COMPACT, "Descripción", -3);
      layout.addGap();
      layout.addColumn("NUMERO", FontStyle.COMPACT, "Número", new IntColumnFormat(6));
      layout.addGap();
      layout.addColumn("FPEDIDO", FontStyle.COMPACT, "F. pedido", new DateFormatter(false));
      layout.addGap();
      layout.addColumn("CODIGO", FontStyle.COMPACT, owner.partyLabel, new IntColumnFormat(owner.context.getGeneralIntValue()));
      layout.addGap();
      layout.addColumn("NOMBREF", FontStyle.COMPACT, "Nombre", -2);
      layout.addGap();
      layout.addColumn("FSERVICIO", FontStyle.COMPACT, "F. servicio", new DateFormatter(false));
      layout.addGap();
      layout.addColumn("UNIDADES", FontStyle.COMPACT, "Unidades", ArticleCodeField.quantityFormat(7, owner.context));
      // The valuation columns exist only when VALORAR is set. getPage fills them under the same
      // condition.
      if (valuate)
      {
         layout.addGap();
         layout.addColumn("PRECIO", FontStyle.COMPACT, "Precio", new DecimalFormatter(8, 4));
         layout.addGap();
         layout.addColumn("DESCUENTO", FontStyle.COMPACT, "% Dto.", new DecimalFormatter(5, 2));
         layout.addGap();
         layout.addColumn("IMPORTE", FontStyle.COMPACT, "Importe", new DecimalFormatter(10, 2));
      }
   }

   private void addSelection(DataRow params)
   {
      selection.addRange("Artículo", params.getValue("ARTINI"), params.getValue("ARTFIN"));
      selection.addCode("Familia", params.getValue("FAMILIA"), params.getValue("FAMILIA_NOM"));
      selection.addCode(owner.partyLabel, params.getValue(owner.partyColumn), params.getValue(owner.partyColumn + "_NOM"));
      selection.addRange("Fecha de pedido", params.getValue("FECHAINI"), params.getValue("FECHAFIN"));
      selection.addRange("Fecha de servicio", params.getValue("FSERINI"), params.getValue("FSERFIN"));
      selection.addFilter(owner.articleTypes, "artículo");
      selection.addFilter(owner.partyTypes, owner.partyLabel.toLowerCase());
   }

   @Override
   public ReportPage getPage(int pageNumber)
   {
      ReportPage page = newPage();
      TableBuilder table = new TableBuilder(layout);
      page.add(table);
      // The free lines are recorded before writing, so the end of the method can tell whether
      // anything was added.
      int free = table.remainingLines();
      while (query.hasNext() && table.remainingLines() > 0)
      {
         // Pending units are ordered minus (served plus cancelled), with no lower bound. For
         // example, 10, 4 and 2 give 4, while 10, 4 and 7 give -1.
         BigDecimal units = query.getBigDecimal("UNIDADES").subtract(
            query.getBigDecimal("UNISERVIDO").add(query.getBigDecimal("UNIANULADO")));
         table.setValue("ARTICULO", query.get("ARTICULO"));
         table.setValue("NOMBRE", query.get("A.NOMBRE"));
         table.setValue("NUMERO", query.get("NUMERO"));
         table.setValue("FPEDIDO", query.get("P.FPEDIDO"));
         table.setValue("CODIGO", query.get("X.CODIGO"));
         table.setValue("NOMBREF", query.get("X.NOMBREF"));
         table.setValue("FSERVICIO", owner.getServiceDate(query));
         table.setValue("UNIDADES", units);
         if (valuate)
         {
            // The price is converted by the order's exchange rate and rounded to the four decimals
            // of its column. For example, 1.23456 at rate 1 becomes 1.2346.
            BigDecimal price = query.getBigDecimal("PRECIO").multiply(query.getBigDecimal("P.CAMBIO"))
               .setScale(4, RoundingMode.HALF_UP);
            BigDecimal amount = AmountMath.applyDiscount(units, price, query.getBigDecimal("DESCUENTO"));
            table.setValue("PRECIO", price);
            table.setValue("DESCUENTO", query.get("DESCUENTO"));
            table.setValue("IMPORTE", amount);
            // The same amount is printed on the line and added to the total, so the total matches
            // the IMPORTE column.
            total = total.add(amount);
         }
         table.newLine();
         query.next();
      }
      if (!query.hasNext())
      {
         // The total needs two free lines. If fewer remain, it waits for the next page, where the
         // row loop writes nothing and this branch runs again.
         if (valuate && !totalDone && table.remainingLines() >= 2)
         {
            table.underline("IMPORTE", "IMPORTE");
            table.setValue("IMPORTE", total);
            table.newLine();
            totalDone = true;
         }
         // When valuing, the criteria follow only once the total is written. They continue on
         // later pages until the selection is empty.
         if (!valuate || totalDone)
            while (!selection.isEmpty() && table.remainingLines() > 0)
            {
               table.setValue("TEXTO", selection.nextLine());
               table.newLine();
            }
      }
      // For example, a call made after everything has been printed writes no lines and returns
      // null.
      return free == table.remainingLines() ? null : page;
   }
}
