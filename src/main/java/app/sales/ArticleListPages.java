/*
 * Lays out the article price list as printed pages. The constructor picks the layout mode from the
 * number of selected columns, builds a template table whose columns follow the boolean params, and
 * then runs the query. Each getPage call copies that template and fills it row by row from the
 * shared query cursor. It inserts a family header whenever the FAMILIA value changes. The cursor
 * and lastFamily persist between calls, so pages must be requested in order, and a null page marks
 * the end of the rows.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleListPages extends ReportSection2 {

  /**
   * Query cursor shared by all getPage calls. Each placed article advances it, so a page picks up
   * where the previous one stopped.
   */
  private SQLQuery rows;
  private TableBuilder table;
  /**
   * True when fewer than 9 columns are selected. Then code, barcode and name share the line with
   * the prices; otherwise each article takes two lines.
   */
  private boolean singleLine;
  private DataRow params;
  /**
   * Family of the last header printed. It is kept across pages, so a family that continues on the
   * next page gets no second header.
   */
  private String lastFamily;

  final ArticleListReport owner;

  ArticleListPages(ArticleListReport owner, 
      Rectangle printArea, Connection connection, DataRow params) {
    super(printArea);
    this.owner = owner;
    // singleLine and the params field must be set before defineColumns, which reads both; the
    // query is built only after the layout.
    singleLine = owner.countColumns(params) < 9;
    this.params = new DataRow(params);
    defineColumns();
    rows = owner.buildQuery(connection, this.params);
  }

  private void defineColumns() {
    TableBuilder tb = table = new TableBuilder(getArea(), FontStyle.NORMAL);
    tb.addColumn("ARTICULO", FontStyle.MONOSPACE, "Artículo", new TextFormat(15));
    if (singleLine) {
      if (params.getBoolean("CBARRAS")) { 
        tb.addGap(); tb.addColumn("CBARRAS", FontStyle.MONOSPACE, "Cód. barras", new TextFormat(15));       
      }
      tb.addGap(); tb.addColumn("NOMBRE", "Nombre", -1);
    } else {
      tb.addGap(-1);
    }
    tb.addGap(); tb.addColumn("MEDIDA", FontStyle.MONOSPACE, "U.", new TextFormat(owner.context.getMeasureLength()));
    
    addColumn(tb, "COSTEBRUTO", "Coste bruto");    
    addColumn(tb, "COSTEFIJO",  "Coste fijo"); 
    
    addColumn(tb, "PCOSTE",    "Precio coste"); 
    addColumn(tb, "PVENTA1",   "Tarifa 1");                  
    addVatColumn(tb);
    for (int k = 2; k <= 5; k++) { 
      addColumn(tb, "PVENTA" + k, "Tarifa " + k); 
    }
    
    // Captures the article-line columns before the group is closed; they are passed to addColumns
    // at the end, after the family group.
    ArrayList cols = tb.getColumns();
    
    tb.endGroup();
    // In two-line mode the barcode and name go in a second group, indented by the width of the
    // article column.
    if (!singleLine) {
      tb.addGap(tb.getColumnBounds("ARTICULO").width);
      if (params.getBoolean("CBARRAS")) { 
        tb.addGap(); tb.addColumn("CBARRAS", FontStyle.MONOSPACE, "Cód. barras", new TextFormat(15));        
      }
      tb.addGap(); tb.addColumn("NOMBRE", -1);
      tb.endGroup();    
    } 
    // Family header group, indented by the same article-column width.
    tb.addGap(tb.getColumnBounds("ARTICULO").width);
    tb.addGap(); tb.addColumn("FAMILIA", FontStyle.BOLD, -1);    
    tb.endGroup();
       
    
    tb.addColumns(cols);
  }

  private void addColumn(TableBuilder tb, String key, String title) {
    if (params.getBoolean(key)) {
      tb.addGap();
      // Fixed cost gets a 5-character formatter; every other amount gets 6.
      int len = key.equals("COSTEFIJO") ? 5 : 6;
      tb.addColumn(key, title, new DecimalFormatter(len));
    }
  }

  /**
   * Sets a value only when its flag is on, because defineColumns creates the column under the same
   * flag.
   */
  private void addFieldValue(TableBuilder tb, String key) {
    if (params.getBoolean(key)) {
      tb.setValue(key, rows.get(key));
    }
  }

  /**
   * Adds the VAT rate column, shown with up to 2 decimals and none when whole, right before the
   * VAT-inclusive price. Both exist only when PVENTAIVA is set.
   */
  private void addVatColumn(TableBuilder tb) {
    if (params.getBoolean("PVENTAIVA")) {
      DecimalFormatter fmIVA = new DecimalFormatter(4, 2);
      fmIVA.setMinDecimals(0);
      tb.addGap();
      tb.addColumn("IVAPOR", "%", fmIVA);
      addColumn(tb, "PVENTAIVA", "IVA incluido");      
    }    
  }

  private void fillVatValues(TableBuilder tb) {
    if (params.getBoolean("PVENTAIVA")) {
      tb.setValue("IVAPOR", rows.get("I.PORCENT"));
      tb.setValue("PVENTAIVA", rows.get("PVENTAIVA"));
    } 
  }

  @Override public ReportPage getPage(int page) {
    boolean finished = true;
    // Lines one article needs: 1 in single-line mode, 2 otherwise.
    int minLines = singleLine ? 1 : 2;
    ReportPage p = newPage();
    // Each page fills its own copy of the template, so the template itself never receives row
    // values.
    TableBuilder table = new TableBuilder(this.table);
    p.add(table);
    while (rows.hasNext() && table.remainingLines() >= minLines) {
      if (!lib.util.ObjectUtil.equal(lastFamily, rows.get("FAMILIA"))) {
        // A new family starts on the next page when its header does not fit
        // or when one page per family was requested.
        if (table.remainingLines() < 3 + minLines || !finished && params.getBoolean("PAGINA")) {
          break;
        }
        // Recorded before the header is written, so later rows of the same family skip it.
        lastFamily = rows.getString("FAMILIA");
        table.newLine();
        table.setValue("FAMILIA", (Object) ("Familia:  " + lastFamily + "  :  " + 
        rows.get("F.NOMBRE")));
        table.newLine();
        if (singleLine) {
          table.newLine();
        } else {
          table.newLine();
        }          
      }         
      table.setValue("ARTICULO", rows.get("CODIGO"));   
      if (params.getBoolean("CBARRAS")) { 
        table.setValue("CBARRAS", rows.get("CBARRAS")); 
      }      
      table.setValue("NOMBRE",   rows.get("NOMBRE"));
      // Two-line mode ends the first line after the name, so together with the final newLine each
      // article uses minLines lines.
      if (!singleLine) {
        table.newLine();
      }
      table.setValue("MEDIDA",   rows.get("MEDIDA"));      
      if (params.getBoolean("COSTEBRUTO")) { 
        table.setValue("COSTEBRUTO", rows.get("COSTEBRUTO")); 
      }
      if (params.getBoolean("COSTEFIJO")) { 
        table.setValue("COSTEFIJO", rows.get("COSTEFIJO")); 
      }
      if (params.getBoolean("PCOSTE")) {
        // Cost price is not read from a column but derived as gross cost plus fixed cost, e.g.
        // 10.50 + 1.25 = 11.75.
        table.setValue("PCOSTE", rows.getBigDecimal("COSTEBRUTO").add(
            rows.getBigDecimal("COSTEFIJO"))); 
      }
      fillVatValues(table);
      for (int k = 1; k <= 5; k++) {
        addFieldValue(table, "PVENTA"+k);
      }
      table.newLine();
      finished = false;
      rows.next();
    }
    // A page with no article returns null, which ends the section. A page cut short by a family
    // break is still returned.
    return finished ? null : p;
  }

}
