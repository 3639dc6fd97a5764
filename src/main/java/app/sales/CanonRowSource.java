package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

import java.io.IOException;
import java.sql.Connection;

// Escribe el listado de cánones.
class CanonRowSource extends RowReader {
  // Consulta de datos.
  private final SQLQuery query;
  // Indica si es por canon o por artículo (cierto por canon).
  private final boolean canonFirst;
  // Crea la consulta y escribe la línea de cabecera.
  CanonRowSource(CanonListReport owner, OutputChannel out, Connection context,
      DataRow params) throws IOException {
    super(out);
    this.owner = owner;
    // Crea la consulta SQL.
    query = owner.buildQuery(context, params);
    // Anota datos del orden para las cabeceras.
    String order = params.getString("ORDEN");
    // The header order must match the order in nextRow. CANON puts the canon columns first, and
    // any other value puts the article columns first; the assert runs only with assertions
    // enabled.
    if (order.equals("CANON")) {
      // Ordenación por cánones.
      canonFirst = true;
      addCell("Canon");
      addCell("Nombre canon");
      addCell("Artículo");
      addCell("Nombre artículo");
    } else {
      // Ordenación por artículo.
      assert order.equals("ARTICULO");
      canonFirst = false;
      addCell("Artículo");
      addCell("Nombre artículo");
      addCell("Canon");
      addCell("Nombre canon");
    }
    addCell("Tipo");
    addCell("Factor");
    addCell("Materia prima");
    addCell("Compra");
    addCell("Venta");
    addCell("Sólo nacional");
    addCell("Invisible");
    addCell("Valorar venta");
    // Ends the header record before any data row is written.
    endRow();
  }

  final CanonListReport owner;

  @Override
  public boolean nextRow() throws IOException {
    // Si no hay más registros, salir.
    if (!query.hasNext())
      return false;

    // Campos en el orden del listado.
    if (canonFirst) {
      addCell(query.get("CANON"));
      addCell(query.get("C.NOMBRE"));
      addCell(query.get("ARTICULO"));
      addCell(query.get("A.NOMBRE"));
    } else {
      addCell(query.get("ARTICULO"));
      addCell(query.get("A.NOMBRE"));
      addCell(query.get("CANON"));
      addCell(query.get("C.NOMBRE"));
    }
    // Convierte el tipo del canon (código interno).
    switch (query.getString("TIPO")) {
      // A null TIPO throws NullPointerException in this switch, and unknown codes are written as
      // "?".
      case "%" -> addCell("% precio");
      case "U" -> addCell("Unitario");
      case "A" -> addCell("Acumulado");
      default -> addCell("?");
    }
    addCell(query.get("FACTOR"));
    addCell(query.get("MATPRIMA"));
    addCell(query.get("COMPRA"));
    addCell(query.get("VENTA"));
    addCell(query.get("NACIONAL"));
    addCell(query.get("INVISIBLE"));
    addCell(query.get("VALVENTA"));
    endRow();

    // Advances only after the whole record is written. false is returned once no row is left.
    query.next();
    return true;
  }
}
