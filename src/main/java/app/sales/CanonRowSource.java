package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.ExportWriter;

import java.io.IOException;
import java.sql.Connection;

// Escribe el listado de cánones.
class CanonRowSource extends RowReader {
  // Consulta de datos.
  private final SQLQuery query;
  // Indica si es por canon o por artículo (cierto por canon).
  private final boolean canonFirst;
  // Crea la consulta y escribe la línea de cabecera.
  CanonRowSource(CanonListReport owner, ExportWriter out, Connection context,
      DataRow params) throws IOException {
    super(out);
    this.owner = owner;
    // Crea la consulta SQL.
    query = owner.buildQuery(context, params);
    // Anota datos del orden para las cabeceras.
    String order = params.getText("ORDEN");
    // The header order must match the order in nextRow. CANON puts the canon columns first, and
    // any other value puts the article columns first; the assert runs only with assertions
    // enabled.
    if (order.equals("CANON")) {
      // Ordenación por cánones.
      canonFirst = true;
      writeField("Canon");
      writeField("Nombre canon");
      writeField("Artículo");
      writeField("Nombre artículo");
    } else {
      // Ordenación por artículo.
      assert order.equals("ARTICULO");
      canonFirst = false;
      writeField("Artículo");
      writeField("Nombre artículo");
      writeField("Canon");
      writeField("Nombre canon");
    }
    writeField("Tipo");
    writeField("Factor");
    writeField("Materia prima");
    writeField("Compra");
    writeField("Venta");
    writeField("Sólo nacional");
    writeField("Invisible");
    writeField("Valorar venta");
    // Ends the header record before any data row is written.
    endRecord();
  }

  final CanonListReport owner;

  @Override
  public boolean nextRow() throws IOException {
    // Si no hay más registros, salir.
    if (!query.hasNext())
      return false;

    // Campos en el orden del listado.
    if (canonFirst) {
      writeField(query.get("CANON"));
      writeField(query.get("C.NOMBRE"));
      writeField(query.get("ARTICULO"));
      writeField(query.get("A.NOMBRE"));
    } else {
      writeField(query.get("ARTICULO"));
      writeField(query.get("A.NOMBRE"));
      writeField(query.get("CANON"));
      writeField(query.get("C.NOMBRE"));
    }
    // Convierte el tipo del canon (código interno).
    switch (query.getString("TIPO")) {
      // A null TIPO throws NullPointerException in this switch, and unknown codes are written as
      // "?".
      case "%" -> writeField("% precio");
      case "U" -> writeField("Unitario");
      case "A" -> writeField("Acumulado");
      default -> writeField("?");
    }
    writeField(query.get("FACTOR"));
    writeField(query.get("MATPRIMA"));
    writeField(query.get("COMPRA"));
    writeField(query.get("VENTA"));
    writeField(query.get("NACIONAL"));
    writeField(query.get("INVISIBLE"));
    writeField(query.get("VALVENTA"));
    endRecord();

    // Advances only after the whole record is written. false is returned once no row is left.
    query.next();
    return true;
  }
}
