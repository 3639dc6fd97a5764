package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Canon listing. Printing and export both get their rows from buildQuery.
 */
public class CanonListReport extends ReportJob {
  TypeFilter classification;

  public CanonListReport(AppContext2 context) {
    super(context, "Listado de cánones");
    classification = new TypeFilter(context);
    classification.setTypeCount(5);
    classification.setTable("TIPOSART");
    // The dialog receives this report and uses its classification panel.
    new CanonListDialog(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle area, Connection context, DataRow params) {
    return new CanonListPage(this, area, context, params);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel destination, Connection context, DataRow params)
      throws IOException {
    return new CanonRowSource(this, destination, context, params);
  }

  /**
   * ORDEN must be CANON or ARTICULO. It is written into the SQL as the order and index column, and
   * its first letter picks the alias for FAMILIA, so ARTICULO gives "A.FAMILIA=?".
   */
  SQLQuery buildQuery(Connection context, DataRow settings) {
    // Obtiene los valores de las opciones del informe.
    String order = settings.getString("ORDEN");          // Orden (CANON/ARTICULO).
    String artInit = settings.getString("ARTINI");        // Código del artículo inicial.
    String artEnd = settings.getString("ARTFIN");         // Código del artículo final.

    // Familia (si se ha seleccionado una familia).
    String family = settings.getString("FAMILIA");
    // Construir la consulta SQL.
    StringBuilder query = new StringBuilder();
    query.append("SELECT ARTICULO,A.NOMBRE,CANON,C.NOMBRE,TIPO,FACTOR,");
    query.append("MATPRIMA,COMPRA,VENTA,NACIONAL,INVISIBLE,VALVENTA ");
    query.append("FROM CANONES,ARTICULOS A,ARTICULOS C");
    // Si hay que comprobar tipos.
    if (classification.getSelection() != null) {
      query.append(",TIPOS_COMPROBAR ('ARTTIPOS',");
      query.append("'ARTICULO'," + order + ",?,?)");
    }
    query.append(" WHERE ARTICULO=A.CODIGO AND CANON=C.CODIGO");
    if (family != null)
      query.append(" AND " + order.charAt(0) + ".FAMILIA=?");
    // Si hay que comprobar tipos.
    if (classification.getSelection() != null)
      query.append(" AND TIPOS_COMPROBAR");
    // Ordenación.
    query.append(" ORDER BY " + order);
    // Agregar la condición del índice.
    boolean exactMatch = artInit != null && artEnd != null && artInit.equals(artEnd);
    // Equal start and end codes give a single equality condition. Otherwise each bound that is
    // present adds a strict comparison and the leading comma is dropped, for example " INDEX
    // CANON>?,CANON<?".
    if (exactMatch)
      // Agregar un exactmatch.
      query.append(" INDEX " + order + "=?");
    else {
      // Agregar los límites del rango.
      StringBuilder index = new StringBuilder();
      // Si hay límite inicial.
      if (artInit != null)
        index.append("," + order + ">?");
      // Si hay límite final.
      if (artEnd != null)
        index.append("," + order + "<?");
      // Añadir el rango al índice.
      if (index.length() > 0)
        query.append(" INDEX " + index.substring(1));
    }

    // Crea la instancia de la consulta.
    SQLQuery result = new SQLQuery(context, query.toString());
    // Parameters are bound in the order their placeholders appear: the type check values, then the
    // family, then the index bounds.
    int param = 1;
    if (classification.getSelection() != null) {
      result.set(param++, classification.getMode());
      result.set(param++, classification.getSelection());
    }
    // La familia se pasa como parámetro.
    if (family != null)
      result.set(param++, family);
    // Los límites del índice se pasan como parámetros.
    if (exactMatch)
      result.set(param++, artInit);
    else {
      if (artInit != null)
        result.set(param++, artInit);
      if (artEnd != null)
        result.set(param++, artEnd);
    }
    // Lanza la consulta y devuelve la consulta ejecutada.
    result.run();
    // The query is returned already run.
    return result;
  }
}
