/*
 * Exports the article list as rows of cells. The constructor runs the owner's query and writes a
 * header row. Each nextRow call writes one article, advances the cursor, and returns false once
 * rows run out. Every row repeats the family code and name instead of using family headers.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ArticleListRows extends RowReader {
    
  private SQLQuery rows;
  private DataRow  params; 

  final ArticleListReport owner;

  ArticleListRows(ArticleListReport owner, lib.io.OutputChannel streamWriter, 
      Connection connection, DataRow params) 
      throws IOException {
    super(streamWriter);
    this.owner = owner;
    this.params = params;
    rows = owner.buildQuery(connection, params);
    
    // Header cells follow the same conditions and order as nextRow, so a column added to one must
    // be added to the other at the same position.
    addCell("Familia");
    addCell("Nombre familia");
    addCell("Artículo");
    addCell("Nombre artículo");
    if (params.getBoolean("CBARRAS")) { 
      addCell("Cód. barras"); 
    }
    addCell("Medida");
    if (params.getBoolean("COSTEBRUTO")) { 
      addCell("Coste bruto"); 
    }
    if (params.getBoolean("COSTEFIJO")) { 
      addCell("Coste fijo"); 
    }
    if (params.getBoolean("PCOSTE")) { 
      addCell("Precio coste"); 
    }
    if (params.getBoolean("PVENTA1")) {
      addCell("Tarifa 1");  
    }
    if (params.getBoolean("PVENTAIVA")) { 
      addCell("% IVA");
      addCell("IVA incluido"); 
    }
    for (int k = 2; k <= 5; k++) {
      if (params.getBoolean("PVENTA"+ k)) {
        addCell("Tarifa " + k);
      }
    }
    endRow();
  }

  @Override public boolean nextRow() throws IOException {
    if (!rows.hasNext()) {
      return false;
    }

    addCell(rows.get("FAMILIA"));
    addCell(rows.get("F.NOMBRE"));
    addCell(rows.get("CODIGO"));
    addCell(rows.get("NOMBRE"));
    if (params.getBoolean("CBARRAS")) { 
      addCell(rows.get("CBARRAS")); 
    }
    addCell(rows.get("MEDIDA"));   
    if (params.getBoolean("COSTEBRUTO")) { 
      addCell(rows.get("COSTEBRUTO")); 
    }
    if (params.getBoolean("COSTEFIJO")) { 
      addCell(rows.get("COSTEFIJO")); 
    }
    // Cost price is gross plus fixed cost, the same sum used on the printed pages.
    if (params.getBoolean("PCOSTE")) {
      addCell(rows.getBigDecimal("COSTEBRUTO").add(
        rows.getBigDecimal("COSTEFIJO"))); 
    }
    if (params.getBoolean("PVENTA1")) {
      addCell(rows.get("PVENTA1"));
    }
    if (params.getBoolean("PVENTAIVA")) {
      addCell(rows.get("I.PORCENT"));
      addCell(rows.get("PVENTAIVA"));
    }
    for (int k = 2; k <= 5; k++) {
      if (params.getBoolean("PVENTA"+ k)) {
        addCell(rows.get("PVENTA" + k));
      }
    }   
    
    endRow();
    // The cursor advances only after the row is ended, so hasNext on the next call decides whether
    // more rows remain.
    rows.next();
    return true;
  }

}
