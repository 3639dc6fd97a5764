/*
 * Prints a client's price tariff as a paginated table grouped by article family. The constructor
 * reads which optional columns are wanted and builds a template table whose font shrinks as
 * optional columns are added. getPage copies the template for each page and fills rows from a
 * query cursor kept in a field, and appendFamilyHeader inserts a family heading whenever a
 * record's family differs from the one last headed.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class TariffPage
  extends ReportSection2
{
  private SQLQuery query;
  private TableBuilder table;
  private ArrayList columns;
  private boolean showIva;
  private boolean showBarcode;
  private boolean showTariff;
  /**
   * Family last headed, shared across pages; starts as the FAMILIA parameter, which may be null.
   */
  private String family;
  

  TariffPage (ArticlePriceReport parent,
              Rectangle rect, Connection con, DataRow data)
  {
    super (rect);

    showIva = data.getBoolean ("IVAINCL");
    showBarcode = data.getBoolean ("CBARRAS");
    showTariff = data.getBoolean ("TARIFAS");

    query = parent.createQuery (con, data);

    buildTable (data);
  }



  private void buildTable (DataRow data)
  {
    FontStyle mainStyle, codeStyle;
    DecimalFormatter numFormat;
    TableBuilder tb;

    // -- Tamaño de letra según las columnas opcionales
    mainStyle = FontStyle.NORMAL;
    codeStyle = FontStyle.CODE;
    // With barcode and VAT both shown the fonts drop to the smaller size, with one of them to
    // small, and with neither they stay normal.
    if (showBarcode && showIva)
    { mainStyle = FontStyle.SMALLER;
      codeStyle = FontStyle.CODE_SMALLER;
    }
    else if (showBarcode || showIva)
    { mainStyle = FontStyle.SMALL;
      codeStyle = FontStyle.CODE_SMALL;
    }

    // Shared by the net and VAT-included columns.
    numFormat = new DecimalFormatter (9, 2);

    // -- Cuerpo principal
    tb = table = new TableBuilder (getArea(), mainStyle);
    tb.addColumn ("ARTICULO", codeStyle, "Artículo", new TextFormat (15));
    tb.addGap();

    tb.addColumn ("A.NOMBRE", "Descripción");
    tb.addGap();

    if (showBarcode)
    { tb.addColumn ("CBARRAS", codeStyle, "Cód. barras", new TextFormat (15));
      tb.addGap();
    }

    tb.addColumn ("PRECIO", "Precio", new DecimalFormatter (6));
    tb.addGap();
    tb.addColumn ("DESCUENTO", mainStyle, "% Descuentos",
          new TextFormat ("44,44 + 44,44 + 44,44 + 44,44"));
    tb.addGap();
    tb.addColumn ("NETO", "Neto", numFormat);
    tb.addGap();

    if (showIva)
    { tb.addColumn ("IVAINCL", "IVA incluido", numFormat);
      tb.addGap();
    }

    // The TARIFA column is added only when the TARIFAS parameter is off.
    if (!showTariff)
    { tb.addColumn ("TARIFA", "E", "X");
    }

    columns = tb.getColumns();
    tb.endGroup();

    // -- Separacion familias
      // - Texto de separación entre familias
    tb.addColumn ("TEXTO", FontStyle.TEXT);
    tb.endGroup();
    tb.addColumn ("FAMILIA", FontStyle.HEADING);
    tb.endGroup();
    // TEXTO first gets the client line, which the family line below replaces when a FAMILIA
    // parameter is given.
    tb.setValue ("TEXTO", "Cliente:   " + data.getValue ("CLIENTE") +
                   "  :  " + data.getValue ("CLIENTE_NOM"));

      // - Anota la primera familia
    family = data.getString ("FAMILIA");

    if (family != null)
    { tb.setValue ("TEXTO", "Familia:   " + family +
                     "  :  " + data.getValue ("FAMILIA_NOM"));
    }
    tb.newLine();
    tb.newLine();

      // - Encabezados de columna
    tb.printHeaders (columns);
  }



  /**
   * Returns true when the current record may be added, after writing a new family heading if
   * needed. It returns false without updating family when a new family would start with fewer than
   * four free lines, so the next page finds the same change and writes the heading there.
   */
  private boolean appendFamilyHeader (TableBuilder tb)
  { String fam;
    
    fam = query.getString ("FAMILIA");
    // A null starting family never matches, so the first record always gets a heading.
    if (fam.equals (family)) return true;
      
    if (tb.remainingLines() < 4) return false; // Incluir al menos 4 artículos
      
    tb.newLine();
    family = fam;

    tb.setValue ("FAMILIA", "Familia:   " + fam +
          "  :  " + query.get ("F.NOMBRE"));

    tb.newLine();
    tb.newLine();

    return true;
  }



  @Override
  public ReportPage getPage(int number)
  { ReportPage ret;
    TableBuilder tb;
    int remaining;

    ret = newPage();
    tb = new TableBuilder (table);
    remaining = tb.remainingLines();
    ret.add (tb);

    // The family check runs last because it reads the current record and may use lines, which is
    // only valid once a record and free space are known.
    while (query.hasNext() &&
           tb.remainingLines() > 0 &&
           appendFamilyHeader (tb))
    {
      ReportJob.fillQueryParams (query, columns, tb);
      query.next();
    }

    // Null when no line was used, which ends the report.
    return (tb.remainingLines() < remaining) ? ret : null;
  }
}
