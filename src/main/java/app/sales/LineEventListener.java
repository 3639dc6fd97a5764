package app.sales;

import app.sales.Amounts;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;

/**
 * Generación automática de líneas de cánones al procesar las líneas de un documento
 */
@SuppressWarnings("boxing")
public class LineEventListener extends Procedure {

  /** Contexto de la línea editada */
  private DocumentLine          context;

  /** Nombres de columnas de clave del documento separados con comas (sin LINEA) */
  private String                keyPrefix;

  /** Nombres de columnas de clave del documento */
  private String []             keyColumns;

  /** Valores de clave de línea (columnas de clave del documento y LINEA) */
  private Object []             keyValues;

  /** Número de decimales en cálculos de redondeo */
  private Integer               roundingScale;

  /** ¿Documento en territorio nacional español? */
  private boolean               spanishDocument;

  /** Búsqueda en tabla CONTACTOS */
  private PreparedStatement     contactStatement;

  /** Búsqueda de la siguiente línea sin canon */
  private PreparedStatement     lineLookupStatement;

  /** Búsqueda de última línea de un documento */
  private PreparedStatement     lastLineStatement;

  /** Búsqueda de cánones de un artículo */
  private PreparedStatement     canonQueryStatement;

  /** Búsqueda de línea de canon por artículo */
  private PreparedStatement     articleCanonStatement;

  /** Búsqueda de todas las líneas del documento */
  private PreparedStatement     allCanonStatement;

  /**
   * Prepara el contexto de documento
   * @param  line            Línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private void setContext(DocumentLine line) throws SQLException {
    // A listener binds to the first DocumentLine it receives; the assert allows no other. The key
    // prefix drops the trailing ,LINEA, so A,B,LINEA gives A,B. keyValues holds one extra slot for
    // LINEA.
    if (context != line) {
      assert context == null;
      String table = ",LINEA";
      String line_key = line.getKeyString();
      assert line_key.endsWith(table);
      context = line;
      keyPrefix = line_key.substring(0, line_key.indexOf(table));
      keyColumns = splitList(keyPrefix);
      keyValues = new Object[keyColumns.length + 1];
    }
    // The country is re-read on every call rather than kept with the context. It feeds the
    // NACIONAL condition.
    spanishDocument = "ES".equals(line.getCountry());
  }

  /**
   * Busca el código de país de un contacto
   * @param  line            Línea de documento
   * @return                 Código de país
   * @throws SQLException    Si se produce un error de acceso a la base de datos o no se halla el contacto
   */
  public String getContactCountry(DocumentLine line) throws SQLException {
    // The statement is prepared once and reused. A missing contact raises SQLException.
    if (contactStatement == null)
      contactStatement = prepare("SELECT CODPAIS FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");

    contactStatement.setObject(1, line.getContactType());
    contactStatement.setObject(2, line.getContactCode());

    ResultSet result = contactStatement.executeQuery();
    if (! result.next())
      throw new SQLException("No se ha encontrado el contacto.");

    return result.getString(1);
  }

  /**
   * Obtiene el número de decimales en cálculos de redondeo
   * @return                 Número de decimales
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private int getRoundingScale() throws SQLException {
    // Read once from PARGEST and cached for the listener's lifetime.
    if (roundingScale == null) {
      try (Statement statement = createStatement()) {
        ResultSet result = statement.executeQuery("SELECT ESCALAU FROM PARGEST WHERE CODIGO=1");
        result.next();
        roundingScale = (Integer)result.getObject(1);
      }
    }

    return roundingScale;
  }

  /**
   * Inserta una nueva línea y sus cánones
   * @param  line            Línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  public void addLine(DocumentLine line) throws SQLException {
    setContext(line);
    // The number is chosen before insertion so the line lands after the canon block of the
    // preceding article. Canons are applied only after insertRow and take LINEA + 1 onwards.
    if (context.isAutoCalc())
      assignLineNumber(context.getRow());

    context.insertRow();

    if (context.isAutoCalc())
      applyCanons(false);
  }

  /**
   * Actualiza una línea editada y sus cánones
   * @param  line            Línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  public void updateLine(DocumentLine line) throws SQLException {
    setContext(line);

    SQLRow buffer = context.getRow();
    SQLRow current = context.getBufferRow();

    // Canons of the stored values are removed before the row is renumbered and updated, since
    // removeCanons reads the article and LINEA from the stored row.
    if (context.isAutoCalc()) {
      removeCanons();

      // Comprobar si se ha eliminado una línea anterior
      if (assignLineNumber(buffer)
          && current.getInt("LINEA") < buffer.getInt("LINEA"))

        buffer.set("LINEA", buffer.getInt("LINEA") - 1);
    }

    context.updateRow();
    if (context.isAutoCalc())
      applyCanons(false);
  }

  /**
   * Elimina una línea y sus cánones
   * @param  line            Línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  public void deleteLine(DocumentLine line) throws SQLException {
    setContext(line);
    // Canons are removed while the line is still stored, because removeCanons locates them from
    // its article and LINEA.
    if (context.isAutoCalc())
      removeCanons();

    context.deleteRow();
  }

  /**
   * Aplica los cánones de un nuevo artículo
   * @param  invisibles      Aplicar líneas invisibles
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private void applyCanons(boolean invisibles) throws SQLException {
    SQLRow buffer = context.getRow();
    SQLRow current = context.getBufferRow();

    if (buffer.isNull("ARTICULO"))
      return;

    SQLRow original = null;
    SQLRow original_current = null;
    // U and % canon lines take consecutive numbers right after the original line. A canons are
    // merged into a per-article line and take no number here.
    int line = buffer.getInt("LINEA") + 1;

    ResultSet result = queryCanons(buffer);
    // Invisible canons are skipped unless rebuilding or the line shows them.
    while (result.next()) {
      // Ignorar línea invisible
      if (! invisibles
          && result.getBoolean("INVISIBLE")
          && ! context.isShowInvisible())
        continue;

      // Guardar las filas originales en el primer canon
      if (original == null) {
        // Snapshots are needed because each apply method reuses the current and buffer rows to
        // write the canon line. They are restored after the loop so the caller still sees the
        // edited line. CANONES on the header is set only when at least one canon is used.
        original = new SQLRow(buffer);
        original_current = new SQLRow(current);
        context.getParentRow().set("CANONES", true);
      }

      String canon = result.getString("TIPO");
      switch (canon) {
        case "%":
          applyPercentCanon(original, result, line++);
          break;

        case "U":
          applyUnitCanon(original, result, line++);
          break;

        case "A":
          applyArticleCanon(original, result);
          break;

        default:
          // Only TIPO %, U and A are handled; any other value aborts the whole pass.
          throw new AssertionError();
      }
    }

    if (original != null) {
      buffer.set(original);
      current.set(original_current);
    }
  }

  /**
   * Aplica un canon de tipo porcentaje
   * @param  original        Línea original
   * @param  result          Tarifa de precio
   * @param  line            Número de secuencia de línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  @SuppressWarnings("null")
  private void applyPercentCanon(SQLRow original, ResultSet result, Integer line) throws SQLException {
    int lengthV = result.getInt("A.ESCALAV");
    BigDecimal packUnits = result.getBigDecimal("A.UNICAJA");
    BigDecimal factor = result.getBigDecimal("FACTOR");

    // Precio efectivo
    BigDecimal units = original.getBigDecimal("UNIDADES");
    BigDecimal price = original.getBigDecimal("PRECIO");
    BigDecimal discount = Amounts.ZERO;

    SQLRow row = context.getRow();
    SQLRowType type = row.getType();

    // Values of the original line come from the snapshot, because this call overwrites the current
    // row.
    resetCanonRow();

    if (type.contains("DESCUENTO"))
      discount = original.getBigDecimal("DESCUENTO");

    // Cantidades servidas y anuladas por unidad de la línea original
    for (String name: new String [] {"UNISERVIDO", "UNIANULADO"})
      if (type.contains(name))
        row.set(name, original.getBigDecimal(name)
                      .divide(units, getRoundingScale(), RoundingMode.HALF_UP));

    // UNISERVIDO and UNIANULADO above hold the original quantities per unit, rounded to the
    // rounding scale. A zero UNIDADES on the original line makes divide throw ArithmeticException.
    row.set("LINEA", line);
    row.set("ARTICULO", result, "CANON");
    row.set("UNIDADES", Amounts.ZERO);
    row.set("CANON", "%");

    if (type.contains("CAJAS"))
      row.set("CAJAS", BoxCalculator.computeBoxes(Amounts.ZERO, packUnits, 0));

    if (type.contains("TIPOIVA"))
      row.set("TIPOIVA", result, "A.TIPOIVA");

    if (type.contains("PCOSTE"))
      row.set("PCOSTE", getUnitCost(result));

    // Example: a net amount of 200 with FACTOR 0.05 and ESCALAV 2 gives a price of 10.00. Dividing
    // by ONE only rounds to ESCALAV decimals. The canon line itself carries zero UNIDADES.
    if (isApplicable(result)) {
      // Canon por porcentaje: precio proporcional al importe de la línea original
      row.set("PRECIO", AmountMath.applyDiscount(units, price, discount)
                        .multiply(factor)
                        .divide(Amounts.ONE, lengthV, RoundingMode.HALF_UP));

      if (type.contains("DESCUENTO"))
        row.set("DESCUENTO", result, "A.DESCUENTO");

      if (type.contains("PRECIOINI"))
        row.set("PRECIOINI", AmountMath.applyDiscount(units, original.getBigDecimal("PRECIOINI"), discount)
                             .multiply(factor)
                             .divide(Amounts.ONE, lengthV, RoundingMode.HALF_UP));

      if (type.contains("COMISION")) {
        row.set("COMISION", result, "A.COMISION");
        row.set("COMISIONJ", result, "A.COMISIONJ");
      }
    } else
      clearPrices();

    // Without an INVISIBLE column, invisibility is recorded as TIPOLIN I, otherwise N.
    if (type.contains("INVISIBLE"))
      row.set("INVISIBLE", result);
    else if (type.contains("TIPOLIN"))
      row.set("TIPOLIN", result.getBoolean("INVISIBLE") ? "I": "N");

    context.insertRow();
  }

  /**
   * Aplica un canon de tipo unidades
   * @param  original        Línea original
   * @param  result          Tarifa de precio
   * @param  line            Número de secuencia de línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private void applyUnitCanon(SQLRow original, ResultSet result, Integer line) throws SQLException {
    BigDecimal packUnits = result.getBigDecimal("A.UNICAJA");
    BigDecimal factor = result.getBigDecimal("FACTOR");
    BigDecimal units = original.getBigDecimal("UNIDADES");

    // A zero FACTOR yields the ZERO_DECIMAL constant instead of a product. Example: 12 units with
    // FACTOR 0.5 and scale 2 give 6.00 canon units.
    BigDecimal factor_units = factor.signum() == 0
                              ? Amounts.ZERO
                              : multiplyScaled(units, factor);

    SQLRow row = context.getRow();
    SQLRowType type = row.getType();

    resetCanonRow();

    row.set("LINEA", line);
    row.set("ARTICULO", result, "CANON");
    row.set("UNIDADES", factor_units);
    row.set("CANON", "U");

    if (type.contains("CAJAS"))
      row.set("CAJAS", BoxCalculator.computeBoxes(factor_units, packUnits, 0));

    if (type.contains("TIPOIVA"))
      row.set("TIPOIVA", result, "A.TIPOIVA");

    if (type.contains("PCOSTE"))
      row.set("PCOSTE", getUnitCost(result));

    // Cantidades servidas y anuladas en proporción a la línea original
    for (String servedName: new String [] {"UNISERVIDO", "UNIANULADO"})
      if (type.contains(servedName))
        row.set(servedName, factor_units.multiply(original.getBigDecimal(servedName))
                            .divide(units, getRoundingScale(), RoundingMode.HALF_UP));

    // Served and cancelled quantities above follow the canon units in proportion. Example: 6 canon
    // units for 12 units with 4 served give 2.00 served. A zero UNIDADES on the original makes
    // divide throw ArithmeticException.
    insertTariffCanon(row, type, result);
  }

  /** Inserts the canon line with the tariff's prices when they apply (else none) and its visibility. */
  private void insertTariffCanon(SQLRow row, SQLRowType type, ResultSet result) throws SQLException {
    if (isApplicable(result)) {
      row.set("PRECIO", result, "A.PRECIO");

      if (type.contains("DESCUENTO"))
        row.set("DESCUENTO", result, "A.DESCUENTO");

      if (type.contains("PRECIOINI"))
        row.set("PRECIOINI", result, "A.PVENTAIVA");

      if (type.contains("COMISION")) {
        row.set("COMISION", result, "A.COMISION");
        row.set("COMISIONJ", result, "A.COMISIONJ");
      }
    } else
      clearPrices();

    if (type.contains("INVISIBLE"))
      row.set("INVISIBLE", result);
    else if (type.contains("TIPOLIN"))
      row.set("TIPOLIN", result.getBoolean("INVISIBLE") ? "I": "N");

    context.insertRow();
  }

  /**
   * Aplica un canon por artículo
   * @param  original        Línea original
   * @param  result          Tarifa de precio
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private void applyArticleCanon(SQLRow original, ResultSet result) throws SQLException {
    // findArticleCanon below loads the found line into the current and buffer rows, so everything
    // from the original line is read from the snapshot.
    SQLRow row = context.getRow();
    SQLRowType type = row.getType();
    String article = result.getString("CANON");
    BigDecimal packUnits = result.getBigDecimal("A.UNICAJA");
    BigDecimal factor = result.getBigDecimal("FACTOR");
    BigDecimal units, served = null, cancelled = null;

    units = scaleField(original, "UNIDADES", factor);
    if (type.contains("UNISERVIDO"))
      served = scaleField(original, "UNISERVIDO", factor);
    if (type.contains("UNIANULADO"))
      cancelled = scaleField(original, "UNIANULADO", factor);

    // A canons keep one line per document key and canon article. Each new line only adds its
    // scaled units to it, and FECHA moves forward to the latest date. The line is deleted when the
    // total reaches zero.
    if (findArticleCanon(row, article)) {
      // Canon por artículo existente: incrementar unidades
      if (type.contains("FECHA")) {
        XDate date = original.getDate("FECHA");
        if (row.getDate("FECHA").compareTo(date) < 0)
          row.set("FECHA", date);
      }

      BigDecimal factor_units = row.getBigDecimal("UNIDADES").add(units);
      if (factor_units.signum() == 0)
        context.deleteRow();
      else {
        row.set("UNIDADES", factor_units);

        if (type.contains("CAJAS"))
          row.set("CAJAS", BoxCalculator.computeBoxes(factor_units, packUnits, 0));

        // Served and cancelled quantities are added, not replaced, keeping the totals of all
        // contributing lines.
        if (served != null)
          row.add("UNISERVIDO", served);
        if (cancelled != null)
          row.add("UNIANULADO", cancelled);

        context.updateRow();
      }
    } else {
      // Nuevo canon por artículo
      resetCanonRow();

      row.set("ARTICULO", article);
      row.set("UNIDADES", units);
      row.set("CANON", "A");

      if (type.contains("CAJAS"))
        row.set("CAJAS", BoxCalculator.computeBoxes(units, packUnits, 0));

      if (type.contains("TIPOIVA"))
        row.set("TIPOIVA", result, "A.TIPOIVA");

      if (type.contains("PCOSTE"))
        row.set("PCOSTE", getUnitCost(result));

      if (served != null)
        row.set("UNISERVIDO", served);
      if (cancelled != null)
        row.set("UNIANULADO", cancelled);

      insertTariffCanon(row, type, result);
    }
  }

  /**
   * Obtiene el coste unitario de un artículo
   * @param  result          Tarifa de precio
   * @return                 Coste unitario (coste bruto más coste fijo, o cero si es materia prima)
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private BigDecimal getUnitCost(ResultSet result) throws SQLException {
    // Raw material canons carry no cost.
    return result.getBoolean("MATPRIMA")
           ? Amounts.ZERO
           : result.getBigDecimal("A.COSTEBRUTO").add(result.getBigDecimal("A.COSTEFIJO"));
  }

  /**
   * Busca y elimina cánones insertados en la actualización o baja de una línea
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private void removeCanons() throws SQLException {
    SQLRow buffer = context.getRow();
    SQLRow current = context.getBufferRow();

    // Canons belong to the stored article, so the stored row decides. With no stored article there
    // is nothing to remove.
    if (current.isNull("ARTICULO"))
      return;

    SQLRow original = null;
    SQLRow original_current = null;

    ResultSet result = queryCanons(current);
    while (result.next()) {
      if (original == null) {
        original = new SQLRow(buffer);
        original_current = new SQLRow(current);
        context.getParentRow().set("CANONES", true);
      }

      String canon = result.getString("TIPO");
      // A canons are shared between lines and only lose this line's units. U and % lines are
      // deleted by position below.
      if (canon.equals("A"))
        subtractArticleCanon(original_current, result);
      else
        assert canon.equals("U") || canon.equals("%");
    }

    if (original != null) {
      assert original_current != null;
      // Primera línea tras la línea original
      int line = original_current.getInt("LINEA") + 1;
      // The stored row is borrowed to find where the canon block ends. With LINEA one past the
      // original, assignLineNumber moves it to the next regular line or past the last non-A line.
      // Example: original 5, canons 6 and 7 and next line 8 give line 6 and delta 2.
      current.set(original_current);
      current.set("LINEA", line);
      // Buscar el final de los cánones de la línea original
      assignLineNumber(current);

      // Eliminar las líneas de cánones que siguen a la línea original
      keyValues[keyColumns.length] = line;
      for (int k = 0; k < keyColumns.length; ++k)
        keyValues[k] = current.get(keyColumns[k]);

      int delta = current.getInt("LINEA") - line;
      // Every pass deletes the same key, with LINEA set to the first line after the original. The
      // U and % canon lines are therefore reached one by one as each deletion brings the next one
      // to that number. delta is how many of them follow the original line.
      for (int k = 0; k < delta; ++k) {
        context.setKeyValues(keyValues);
        String canon = buffer.getString("CANON");
        assert canon.equals("U") || canon.equals("%");
        context.deleteRow();
      }

      // Restaurar las filas originales
      buffer.set(original);
      current.set(original_current);
    }
  }

  /**
   * Resta al canon por artículo la cantidad de la línea original
   * @param  original        Línea original
   * @param  result          Tarifa de precio
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private void subtractArticleCanon(SQLRow original, ResultSet result) throws SQLException {
    // The caller passes a snapshot of the stored row, because findArticleCanon overwrites the
    // current and buffer rows with the found A line.
    if (! findArticleCanon(original, result.getString("CANON")))
      return;

    BigDecimal packUnits = result.getBigDecimal("A.UNICAJA");
    BigDecimal factor = result.getBigDecimal("FACTOR");

    BigDecimal factor_units = scaleField(original, "UNIDADES", factor);

    SQLRow row = context.getRow();
    factor_units = row.getBigDecimal("UNIDADES").subtract(factor_units);
    row.set("UNIDADES", factor_units);

    if (row.getType().contains("CAJAS"))
      row.set("CAJAS", BoxCalculator.computeBoxes(factor_units, packUnits, 0));

    // A total of zero deletes the line; a negative total is kept and updated.
    if (row.getBigDecimal("UNIDADES").signum() == 0)
      context.deleteRow();
    else
      context.updateRow();
  }

  /**
   * Aplica un factor de escala a un campo de la fila y redondea el resultado
   * @param  original        Línea original
   * @param  field           Nombre del campo
   * @param  factor          Factor de escala
   * @return                 Valor escalado y redondeado
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private BigDecimal scaleField(SQLRow original, String field, BigDecimal factor) throws SQLException {
    BigDecimal value = original.getBigDecimal(field);
    return multiplyScaled(value, factor);
  }

  /**
   * Aplica un factor de escala a un valor y redondea el resultado
   * @param  value           Valor
   * @param  factor          Factor de escala
   * @return                 Valor escalado y redondeado
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private BigDecimal multiplyScaled(BigDecimal value, BigDecimal factor) throws SQLException {
    // Example: 3 × 0.333 = 0.999, which gives 1.00 with scale 2.
    return value.multiply(factor)
           .setScale(getRoundingScale(), RoundingMode.HALF_UP);
  }

  /**
   * Asigna número de secuencia de línea ajustado en la inserción del artículo
   * @param  row             Fila actual
   * @return                 ¿Se ha encontrado alguna línea de referencia en el documento?
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private boolean assignLineNumber(SQLRow row) throws SQLException {
    // The line goes just before the next regular (non-canon) line after its current LINEA, or
    // after the last line that is not an A canon, whichever is lower. Example: lines 1 (article),
    // 2 and 3 (its canons) and 4 (article) with LINEA 1 give 4. With a null LINEA only the second
    // rule applies.
    boolean original_canons = false;
    Integer original_line = (Integer)row.get("LINEA");
    Integer requested = original_line == null ? Integer.valueOf(1) : original_line;
    ResultSet result;

    if (original_line != null) {
      if (lineLookupStatement == null) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT LINEA FROM " + context.getTableName());
        query.append(" WHERE CANON=NULL");
        query.append(" ORDER BY " + keyPrefix + ",LINEA");
        query.append(" INDEX " + keyColumns[0] + "=?");
        for (int k = 1; k < keyColumns.length; ++k)
          query.append("," + keyColumns[k] + "=?");
        query.append(",LINEA>?");

        lineLookupStatement = prepare(query.toString());
        lineLookupStatement.setFetchSize(1);
      }

      int k = 1;
      for (String name: keyColumns)
        lineLookupStatement.setObject(k++, row.get(name));

      // Bound after the key columns, matching the final LINEA>? condition.
      lineLookupStatement.setObject(k++, original_line);

      result = lineLookupStatement.executeQuery();
      original_canons = result.next();
      original_line = original_canons ? (Integer)result.getObject("LINEA") : null;
    }

    if (lastLineStatement == null) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT LINEA FROM " + context.getTableName());
      query.append(" WHERE CANON<>'A' ORDER BY ");
      for (String name: keyColumns)
        query.append(name + " DESC,");
      query.append("LINEA DESC INDEX ");
      for (String name: keyColumns)
        query.append(name + "=?,");
      query.setLength(query.length() - 1);

      lastLineStatement = prepare(query.toString());
      lastLineStatement.setFetchSize(1);
    }

    int k = 1;
    for (String name: keyColumns)
      lastLineStatement.setObject(k++, row.get(name));

    result = lastLineStatement.executeQuery();
    // The result is true if either query found a line; updateLine relies on it.
    if (result.next()) {
      original_canons = true;

      int line = result.getInt("LINEA") + 1;
      if (original_line == null || original_line > line)
        original_line = line;
    }

    // A document with no line yet keeps the number asked for (the first line when none).
    row.set("LINEA", original_canons ? original_line : requested);

    return original_canons;
  }

  /**
   * Ejecuta la consulta de cánones correspondientes a la fila actual
   * @param  row             Fila actual
   * @return                 Conjunto de resultados
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private ResultSet queryCanons(SQLRow row) throws SQLException {
    // Añadir condiciones de cliente/proveedor
    if (canonQueryStatement == null) {
      // The contact type is written into the SQL text once and the statement is cached, so a
      // listener serves a single contact type. C selects sales canons, P purchase canons, and
      // anything else raises AssertionError.
      String contact_code = context.getContactType();

      StringBuilder query = new StringBuilder();
      query.append("SELECT EXCLUSIVE CANON,TIPO,FACTOR,MATPRIMA,");
      query.append("INVISIBLE,VALVENTA,A.UNICAJA,A.ESCALAV,");
      query.append("A.COSTEBRUTO,A.COSTEFIJO,A.PRECIO,A.DESCUENTO,");
      query.append("A.TIPOIVA,A.PVENTAIVA,A.COMISION,A.COMISIONJ ");
      query.append("FROM CANONES,CBARTICULO(CANON,'" + contact_code + "',?,?) A");
      // No canon nacional con contacto extranjero
      query.append(" WHERE (NOT NACIONAL OR NACIONAL=?)");

      if ("C".equals(contact_code))
        query.append(" AND VENTA ");
      else if ("P".equals(contact_code))
        query.append(" AND COMPRA ");
      else
        throw new AssertionError();

      query.append("ORDER BY ARTICULO,CANON");
      query.append(" INDEX ARTICULO=?");

      canonQueryStatement = prepare(query.toString());
    }

    // Order must follow the placeholders: the two CBARTICULO arguments, NACIONAL, then ARTICULO.
    // National canons match only when the document country is ES.
    int k = 1;
    canonQueryStatement.setObject(k++, context.getContactCode());
    canonQueryStatement.setObject(k++, context.getZeroDecimal());
    canonQueryStatement.setObject(k++, spanishDocument);
    canonQueryStatement.setObject(k++, row.get("ARTICULO"));

    return canonQueryStatement.executeQuery();
  }

  /**
   * Busca un canon por artículo
   * @param  row             Fila actual
   * @param  article         Código de artículo del canon
   * @return                 ¿Canon por artículo encontrado?
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private boolean findArticleCanon(SQLRow row, String article) throws SQLException {
    if (articleCanonStatement == null) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM " + context.getTableName());
      query.append(" WHERE CANON='A' ORDER BY ");
      for (String name: keyColumns)
        query.append(name + " DESC,");
      query.append("ARTICULO DESC,LINEA DESC INDEX ");
      for (String name: keyColumns)
        query.append(name + "=?,");
      query.append("ARTICULO=?");

      articleCanonStatement = prepare(query.toString());
      articleCanonStatement.setFetchSize(1);
    }

    int k = 1;
    for (String name: keyColumns)
      articleCanonStatement.setObject(k++, row.get(name));

    articleCanonStatement.setObject(k++, article);

    ResultSet result = articleCanonStatement.executeQuery();
    // The found line is copied into both rows so the next updateRow or deleteRow targets it. With
    // the descending order, the highest LINEA wins if several match.
    if (result.next()) {
      context.getRow().set(result);
      context.getBufferRow().set(context.getRow());
      return true;
    }

    return false;
  }

  /**
   * Inicializa los campos de la línea para su uso en una línea de canon
   */
  private void resetCanonRow() {
    SQLRow row = context.getRow();
    SQLRow buffer = context.getBufferRow();

    // The canon line starts empty except for the document key, CLIENTE, FECHA and ALMACEN from the
    // current line, TIPOLIN N and a zero PRECIOFIN. LINEA is left null.
    buffer.setNulls();
    // Copiar la clave del documento
    for (String name: keyColumns)
      buffer.set(name, row);

    SQLRowType type = row.getType();
    for (String name: new String [] {"CLIENTE", "FECHA", "ALMACEN"})
      if (type.contains(name))
        buffer.set(name, row);

    if (type.contains("TIPOLIN"))
      buffer.set("TIPOLIN", "N");
    if (type.contains("PRECIOFIN"))
      buffer.set("PRECIOFIN", Amounts.ZERO);

    row.set(buffer);
  }

  /**
   * Reconstruye los cánones de las líneas del documento
   * @param  line            Línea de documento
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  public void rebuildCanons(DocumentLine line) throws SQLException {
    setContext(line);

    SQLRow row = context.getRow();
    SQLRow buffer = context.getBufferRow();

    // All canon lines are deleted first. The regular lines are then read in a fresh query, so the
    // second pass never sees a canon line.
    ResultSet result = queryAllCanons();
    while (result.next())
      if (result.getObject("CANON") != null) {
        buffer.set(result);
        context.deleteRow();
      }

    result = queryAllCanons();
    // Lines are visited from the highest LINEA down, so canon lines inserted after a line sit
    // above those still to visit. Invisible canons are always rebuilt.
    while (result.next()) {
      assert result.getObject("CANON") == null;

      row.set(result);

      if (context.isAutoCalc())
        applyCanons(true);
    }
  }

  /**
   * Ejecuta la consulta de líneas de un documento en orden de línea inverso
   * @return                 Conjunto de resultados
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private ResultSet queryAllCanons() throws SQLException {
    if (allCanonStatement == null) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM " + context.getTableName());
      query.append(" ORDER BY ");
      for (String name: keyColumns)
        query.append(name + " DESC,");
      query.append("LINEA DESC INDEX ");
      for (String name: keyColumns)
        query.append(name + "=?,");
      query.setLength(query.length() - 1);

      allCanonStatement = prepare(query.toString());
    }

    SQLRow row = context.getRow();

    int k = 1;
    for (String name: keyColumns)
      allCanonStatement.setObject(k++, row.get(name));

    return allCanonStatement.executeQuery();
  }

  /**
   * Comprueba si debe valorarse un canon
   * @param  result          Tarifa de precio
   * @return                 ¿Se valora el canon?
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  private boolean isApplicable(ResultSet result) throws SQLException {
    // No materia prima, no invisible y, en clientes, con valoración en venta
    return ! result.getBoolean("MATPRIMA")
            && ! result.getBoolean("INVISIBLE")
            && (! "C".equals(context.getContactType())
                || result.getBoolean("VALVENTA"));
  }

  /**
   * Inicializa los campos de precio de la línea actual
   */
  private void clearPrices() {
    SQLRow row = context.getRow();
    SQLRowType type = row.getType();

    // Commissions are set to null, not zero.
    row.set("PRECIO", Amounts.ZERO);

    if (type.contains("DESCUENTO"))
      row.set("DESCUENTO", Amounts.ZERO);

    if (type.contains("PRECIOINI"))
      row.set("PRECIOINI", Amounts.ZERO);

    if (type.contains("COMISION")) {
      row.setNull("COMISION");
      row.setNull("COMISIONJ");
    }
  }

  @Override
  public void close() {
    // Each statement is nulled so it is prepared again on next use.
    closeQuietly(contactStatement);
    contactStatement = null;
    closeQuietly(lineLookupStatement);
    lineLookupStatement = null;
    closeQuietly(lastLineStatement);
    lastLineStatement = null;

    closeQuietly(canonQueryStatement);
    canonQueryStatement = null;
    closeQuietly(articleCanonStatement);
    articleCanonStatement = null;
    closeQuietly(allCanonStatement);
    allCanonStatement = null;
  }

}
