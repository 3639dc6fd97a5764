/*
 * Prints pending-receipt rows grouped by supplier and then by article, with totals per article,
 * per supplier and overall for units plus either amounts or units still pending. The constructor
 * reads the option flags, builds a template table and the filter text, and runs the query; each
 * getPage call copies the template and continues on the shared query cursor. The current supplier,
 * the current article and the running sums persist between getPage calls, so a group can run
 * across pages. Each close step checks the remaining lines and returns false when it does not fit,
 * so the same step is tried again on the next page. Grouping compares each row only with the row
 * after it, so it relies on the rows arriving sorted by supplier and then article.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/** Totales por proveedor y artículo */
class ArticleTotalsPage extends ReportSection2
{
  /**
   * Shared cursor that advances across all pages; hasNext is used to mean that a current row can
   * be read.
   */
  private SQLQuery query;
  private TableBuilder table;
  /**
   * The asserts in buildColumns keep this option apart from the series and valuation options.
   */
  private boolean withPendingReceipt; // Pendiente de recibir
  private boolean withValuation; // Valorar recepción de pedidos
  /**
   * Columns for the headers and for the first line of an article.
   */
  private ArrayList columns;
  /**
   * Same as columns but without the article code and name, for an article's later lines.
   */
  private ArrayList detailColumns;
  /**
   * Filter description lines, drained as they are printed, so they appear only until used up.
   */
  private FilterList textRows = new FilterList();
  /**
   * Supplier whose heading has been printed and whose totals are still open; null before the first
   * supplier and after its totals are closed.
   */
  private Integer currentSupplier;
  /**
   * Non-null only while an article with more than one line is open, because only such an article
   * gets its own total.
   */
  private String currentArticle;
  private BigDecimal articleUnits = Amounts.ZERO;
  private BigDecimal articleAmounts = Amounts.ZERO;
  private BigDecimal articlePending = Amounts.ZERO;
  private BigDecimal supplierUnits = Amounts.ZERO;
  private BigDecimal supplierAmounts = Amounts.ZERO;
  private BigDecimal supplierPending = Amounts.ZERO;
  /**
   * Set to null once the grand total is printed, which keeps later pages from printing it again.
   */
  private BigDecimal totalUnits = Amounts.ZERO;
  private BigDecimal totalAmounts = Amounts.ZERO;
  private BigDecimal totalPending = Amounts.ZERO;
  final PendingReceiptReport owner;

  ArticleTotalsPage(final PendingReceiptReport owner, Rectangle area, Connection c, DataRow p)
  {
    super(area);
    this.owner = owner;
    withPendingReceipt = p.getBoolean("PDTRECUNI");
    withValuation = p.getBoolean("VALORAR");
    buildColumns(p);
    addFilterRows(p);
    // The query runs after the columns and filter lines are ready, because getPage reads all
    // three.
    query = owner.queryPendingReceipt(c,p);
  }

 /** 
  * Columnas: código, artículo, serie (opcional), cajas y unidades;
  * si se valora, precio e importe; si no, unidades pendientes de recibir.
  */
  private void buildColumns(DataRow p)
  {
    DecimalFormatter fmt1;
    // Width 3*5 = 15, shared by the code and series columns.
    TextFormat artIdFmt = new TextFormat(3*5);
    FontStyle s;
    // With valuation the table gains two amount columns, so the compact font is chosen.
    if ( withValuation )
    {
      s = FontStyle.COMPACT;
    }
    else 
    {
      s = FontStyle.STANDARD;
    }
    fmt1 = ArticleCodeField.quantityFormat(7, owner.context);
    table = new TableBuilder(getArea(),s);
    boolean series = p.getBoolean("ARTSERIES"); 
    table.addColumn("ARTICULO", "Código", artIdFmt);
    table.addGap();
    table.addColumn("ART_NOM", "Artículo");
    if ( series ) {
      assert !withPendingReceipt;
      table.addGap();
      table.addColumn("SERIE","Serie",artIdFmt);
    }
    table.addGap();
    table.addColumn("CAJAS","Cajas",new IntColumnFormat(7));
    table.addGap();
    table.addColumn("UNIDADES","Unidades",fmt1);
    if ( withValuation )
    {
      assert !withPendingReceipt;
      table.addGap();
      table.addColumn("PRECIO","Precio coste",new DecimalFormatter(6));
      table.addGap();
      table.addColumn("IMPORTE","Importe",new DecimalFormatter(10,2));
    }
    if ( withPendingReceipt ) {
      assert !( series || withValuation );
      table.addGap();
      table.addColumn("PDTRECUNI","Pdt. recibir",fmt1);
    }
    // Captured before the supplier, text and total groups are added, so headers and row fills
    // cover only the data columns.
    columns = table.getColumns();
    
    table.endGroup();
    // The copy keeps series, boxes, units and the optional amount columns.
    detailColumns = new ArrayList(columns);
    detailColumns.remove("ARTICULO");
    detailColumns.remove("ART_NOM");
    // Supplier headings start at the x position of the article name column.
    table.moveTo(table.getColumnBounds("ART_NOM").x);
    table.addColumn("PROVEEDOR",FontStyle.HIGHLIGHT);
    table.endGroup();

    // Group that prints one filter description line per row.
    table.addColumn("TEXTO",FontStyle.NOTE);
    table.endGroup();
    // Right-aligned label for total lines, spanning from 0 to the start of the Unidades column so
    // that the sums print beside it.
    table.addColumn("TOTAL",-1,Alignment.RIGHT);
    table.addGap();    
    table.setSpan(0,table.getColumnBounds("UNIDADES").x);
  }
  
  private void addFilterRows(DataRow p)
  {
    textRows.addRange
      ( "Artículo"
      , p.getValue("ARTINI")
      , p.getValue("ARTFIN")
      );
    textRows.addCode
      ( "Familia"
      , p.getValue("FAMILIA")
      , p.getValue("FAM_NOM")
      );
    textRows.addFilter(owner.helper,"artículos");
    textRows.close();    
  }
  
  private void addTextRows(TableBuilder table) 
  {
    // Each call prints the filter lines that are left; column headers are then printed on every
    // page.
    while ( !textRows.isEmpty() ) 
    {
      table.setValue("TEXTO", (Object) textRows.nextLine());
      table.newLine();
    }
    table.printHeaders(columns);
  }

  /**
   * Returns true when there is nothing to close or the next row continues the same article;
   * otherwise prints the article total and reports whether space remains.
   */
  private boolean closeArticleTotals(TableBuilder table)
  {
    if ( currentArticle != null && table.remainingLines() >= 1 )
    {
      Integer supplier = null; // siguiente proveedor
      String article = null; // siguiente artículo
      // advanceRow has already moved the cursor, so this reads the row that follows the last
      // printed one; with no row left, both stay null.
      if ( query.hasNext() ) {
        supplier = query.getInteger("PROVEEDOR");
        article = query.getString("ARTICULO");
      }
    
      // si no cerramos el articulo actual, sino cerramos el proveedor
      // (o el documento), entonces cerramos el artículo

      if ( currentArticle.equals(article) 
        && currentSupplier.equals(supplier) ) return true;
    
      // Reached when the next row is another article, another supplier, or missing, because the
      // equals check fails on null.
      table.setValue("TOTAL","Total artículo  "+currentArticle+":");
      table.setValue("UNIDADES",articleUnits);
      if ( withValuation )
      {
        table.setValue("IMPORTE", articleAmounts);
        table.newLine("UNIDADES","IMPORTE");
      }
      else if ( withPendingReceipt ) 
      {
        table.setValue("PDTRECUNI",articlePending);
        table.newLine("UNIDADES","PDTRECUNI");
      }
      else table.newLine("UNIDADES","UNIDADES");

      // Reset so the sums start again at zero for the next multi-line article.
      articleUnits = articleAmounts 
        = articlePending = Amounts.ZERO;
      currentArticle = null;

      // False stops the page loop when the total used the last line.
      return ( table.remainingLines()>0 );
    }
    return true;
  }
  
  private boolean checkSupplierChange(TableBuilder table)
  {
    // A new supplier closes the previous one's totals and then prints a heading.
    Integer supplier = query.getInteger("PROVEEDOR");
    if ( currentSupplier == null
      || !currentSupplier.equals(supplier) )
    {
      if ( closeSupplierTotals(table) ) // anteriores
      {
        // The heading plus at least one detail line need two lines. Since the totals have already
        // reset currentSupplier, the next page prints the heading again without closing anything.
        if ( table.remainingLines()<2 ) return false;
        table.setValue 
          ( "PROVEEDOR"
          , "Proveedor:  "+supplier+" : "+query.get("PRO_NOM")
          );
        table.newLine();
        currentSupplier = supplier;
      }
      else return false;
    }
    return true;    
  }
  
  private boolean closeSupplierTotals(TableBuilder table)
  {
    // No supplier is open yet, as on the first row, so there is nothing to close.
    if ( currentSupplier == null ) return true;
    if ( table.remainingLines() <1 ) return false;
    table.setValue( "TOTAL" , "Total proveedor  "+currentSupplier+":");
    table.setValue( "UNIDADES", supplierUnits);
    if ( withValuation )
    {
      table.setValue( "IMPORTE", supplierAmounts);
      table.newLine( "UNIDADES", "IMPORTE");
    }
    else if ( withPendingReceipt ) 
    {
      table.setValue( "PDTRECUNI", supplierPending);
      table.newLine( "UNIDADES", "PDTRECUNI");
    }
    else table.newLine( "UNIDADES", "UNIDADES");
    
    // Resetting currentSupplier here tells checkSupplierChange on a later page that only the
    // heading is still owed.
    supplierUnits = supplierAmounts = supplierPending = Amounts.ZERO;
    currentSupplier = null;
    return true;
  }
    
  private void closeGrandTotal(TableBuilder table)
  {  
    // si el total general sigue pendiente, cerramos con él
    if ( totalUnits != null && table.remainingLines() > 1  )
    {
      // A blank line comes before the grand total, so two free lines are required.
      table.newLine();
      table.setValue("TOTAL","Total general:");
      table.setValue("UNIDADES", totalUnits);
      if ( withValuation )
      {
        table.setValue("IMPORTE", totalAmounts);
        table.newLine("UNIDADES","IMPORTE");
      }
      else if ( withPendingReceipt ) 
      {
        table.setValue("PDTRECUNI",totalPending);
        table.newLine("UNIDADES","PDTRECUNI");
      }
      else table.newLine("UNIDADES","UNIDADES");
    
      totalUnits = null;
    }
  }
    
  final private void accumulateTotals()
  {
    // Rows without an article are printed but not added to any sum.
    if ( query.get("ARTICULO")!=null )
    {
      BigDecimal units = query.getBigDecimal("UNIDADES");
      BigDecimal amount = query.getBigDecimal("IMPORTE");
      BigDecimal pending = query.getBigDecimal("PDTRECUNI");
      // Each amount is added at all three levels; for example, units of 3 and 2 on the same
      // article give 5 for the article, and the supplier and grand sums grow by the same 5.
      articleUnits = articleUnits.add(units);
      supplierUnits = supplierUnits.add(units);
      totalUnits = totalUnits.add(units);
      if ( withValuation ) 
      {
        articleAmounts = articleAmounts.add(amount);
        supplierAmounts = supplierAmounts.add(amount);
        totalAmounts = totalAmounts.add(amount);
      }
      if ( withPendingReceipt ) 
      {
        articlePending = articlePending.add(pending);
        supplierPending = supplierPending.add(pending);
        totalPending = totalPending.add(pending);
      }
    }
  }
  
  private void advanceRow(TableBuilder table)
  {

    // La primera línea de un artículo lleva todas las columnas;
    // las siguientes, sin código ni nombre del artículo.

    if ( currentArticle == null ) ReportJob.fillQueryParams(query,columns,table);
    else ReportJob.fillQueryParams(query,detailColumns,table);
    
    // Keys are captured before next so the current row can be compared with the row that follows.
    Integer supplier = query.getInteger("PROVEEDOR");
    String article = query.getString("ARTICULO");
    
    accumulateTotals(); // hacerlo antes del next!!!

    // After this, the cursor sits on the row that the close and supplier checks will look at.
    query.next();
    if ( query.hasNext() ) 
    {
      // The first line of an article decides whether a total is needed by looking at the next row.
      if ( currentArticle == null ) /* inicializar artículo */
      {
        if ( article.equals(query.get("ARTICULO"))
          && supplier.equals(query.get("PROVEEDOR")) )
        {
          // Only an article with at least two lines stays open and gets its own total line.
          currentArticle = article;
        }
        else
        {
          // artículo de una sola línea: no lleva total propio
          articlePending = articleAmounts 
            = articleUnits = Amounts.ZERO;
        }
      }
    }
  }

  @Override
  public ReportPage getPage(int pageNum)
  {
    ReportPage p = newPage();
    // Per-page copy, so line counting starts fresh while the template stays unchanged.
    TableBuilder pageTable = new TableBuilder(this.table);
    addTextRows(pageTable);
    // Free lines after the filter text and headers; used at the end to tell whether any data was
    // added.
    int n = pageTable.remainingLines();
    p.add(pageTable);
    
    // Each pass first closes the finished article, then handles a supplier change, then prints one
    // row.
    while ( query.hasNext() && pageTable.remainingLines()>0
      && closeArticleTotals(pageTable) )
    {
      // cerramos artículo anterior y encabezamos siguiente
      if ( checkSupplierChange(pageTable) )
      {
        advanceRow(pageTable);
      }
      else break;
    }
    // Once the rows run out, the closing totals are printed in order; any that do not fit are
    // printed again by the next call, because their state is left unchanged.
    if ( !query.hasNext() ) 
    {
      // volcar totales finales
      closeArticleTotals(pageTable);
      closeSupplierTotals(pageTable);
      closeGrandTotal(pageTable);
    }
    // A page that added no lines after the headers returns null, which ends the report.
    return ( pageTable.remainingLines() < n ) ? p : null;
  }
  
}
