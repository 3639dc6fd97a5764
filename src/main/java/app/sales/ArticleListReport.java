package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.io.OutputChannel;

/**
 * Listado de artículos por familia, con las columnas de coste y tarifas que marquen los
 * parámetros; se imprime con ArticleListPages o se exporta con ArticleListRows.
 */
public class ArticleListReport extends ReportJob {

  /** Las columnas opcionales del listado; el precio IVA incluido lleva además el % de IVA. */
  private static final String[] COLUMNS = { "CBARRAS", "COSTEBRUTO", "COSTEFIJO", "PCOSTE",
      "PVENTA1", "PVENTAIVA", "PVENTAIVA", "PVENTA2", "PVENTA3", "PVENTA4", "PVENTA5" };

  final ManagementParams context;
  final TypeFilter articleTypes;

  /** El filtro de clasificación es el de la ventana del listado (ArticleListingModule). */
  public ArticleListReport(AppContext2 owner, ManagementParams context, TypeFilter articleTypes) {
    super(owner, "Listado de artículos");
    this.context = context;
    this.articleTypes = articleTypes;
  }

  /** El número de columnas opcionales que piden los parámetros. */
  int countColumns(DataRow params) {
    int n = 0;
    for (String key : COLUMNS)
      if (params.getBoolean(key)) n++;
    return n;
  }

  /** Los artículos del listado, por familia y por nombre o código. */
  SQLQuery buildQuery(Connection connection, DataRow params) {
    StringBuilder s = new StringBuilder("SELECT CODIGO,NOMBRE,FAMILIA,F.NOMBRE,MEDIDA,CBARRAS,"
        + "COSTEBRUTO,COSTEFIJO,PVENTA1,PVENTAIVA,PVENTA2,PVENTA3,PVENTA4,PVENTA5,I.PORCENT"
        + " FROM ARTICULOS,FAMILIAS F,IVATIPOS I");
    boolean types = articleTypes.getSelection() != null;
    if (types) s.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
    s.append(" WHERE FAMILIA*=F.CODIGO AND TIPOIVA*=I.CODIGO");
    ArrayList<Object> values = new ArrayList<>();
    where(s, values, "CODIGO>=?", params.getValue("ARTINI"));
    where(s, values, "CODIGO<=?", params.getValue("ARTFIN"));
    where(s, values, "FAMILIA=?", params.getValue("FAMILIA"));
    if (types) s.append(" AND TIPOS_COMPROBAR");
    s.append(params.getBoolean("ALFABETICO") ? " ORDER BY FAMILIA,NOMBRE" : " ORDER BY FAMILIA,CODIGO");
    SQLQuery query = new SQLQuery(connection, s.toString());
    int n = 1;
    if (types) {
      query.set(n++, articleTypes.getMode());
      query.set(n++, articleTypes.getSelection());
    }
    for (Object value : values) query.set(n++, value);
    query.run();
    return query;
  }

  private static void where(StringBuilder s, ArrayList<Object> values, String condition, Object value) {
    if (value != null) {
      s.append(" AND ").append(condition);
      values.add(value);
    }
  }

  @Override
  public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) {
    return new ArticleListPages(this, area, connection, params);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel stream, Connection connection, DataRow params)
      throws IOException {
    return new ArticleListRows(this, stream, connection, params);
  }
}
