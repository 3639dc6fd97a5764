/*
 * Re-encodes the stored images in one column of a table through ImageCompressor and writes each
 * result back to the same row, matched on its key columns. execute sets the target, prepares the
 * SELECT and UPDATE once per target, then walks the selected rows in key order. A row whose image
 * cannot be read, re-encoded or written is reported on standard output and skipped, so one bad
 * image does not stop the run.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.ImageCompressor;
import lib.util.XArray;

/**
 * Ajusta las imágenes.
 */
public class ImageColumnFixer extends Procedure {
  private PreparedStatement selectStatement, updateStatement;
  private String tableName, imageColumn, keyOrder;
  private String[] keyColumns;

  @Override
  public void execute(XArray parameters) throws SQLException {
    int index = 0;
    String tableName = (String)parameters.get(index++);
    String imageColumn = (String)parameters.get(index++);
    String keyOrder = (String)parameters.get(index++);
    assert index == parameters.size();
    // Parameters are the table, the image column and the key column list, in that order.
    setTarget(tableName, imageColumn, keyOrder);
    prepareSelect();
    prepareUpdate();
    fixImages();
  }

  /**
   * Definir la columna de imagen a ajustar.
   * @param tableName tabla
   * @param imageColumn columna de imagen a ajustar.
   * @param keyOrder columnas clave separadas por comas
   */
  private void setTarget(String tableName, String imageColumn,
      String keyOrder) {
    // The same target keeps the cached statements; any change closes them first, since both are
    // built from these names.
    if (sameValue(this.tableName, tableName) &&
        sameValue(this.imageColumn, imageColumn) &&
        sameValue(this.keyOrder, keyOrder)) return;
    close();
    this.tableName = tableName;
    this.imageColumn = imageColumn;
    this.keyOrder = keyOrder;
    keyColumns = splitList(keyOrder);
  }

  /**
   * Preparar la sentencia SELECT de las filas con imagen.
   */
  private void prepareSelect() {
    // Already prepared for the current target; setTarget nulls it through close when the target
    // changes.
    if (selectStatement != null) return;
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT " + keyOrder + "," + imageColumn);
    sql.append(" FROM " + tableName + " WHERE ");
    sql.append(imageColumn + "<>NULL ORDER BY " + keyOrder);
    selectStatement = prepare(sql.toString());
  }

  /**
   * Preparar las actualizaciones.
   */
  private void prepareUpdate() {
    if (updateStatement != null) return;
    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE " + tableName + " SET " + imageColumn + "=? WHERE ");
    sql.append(keyColumns[0] + "=?");
    for (int k = 1; k < keyColumns.length; k++)
      sql.append(" AND " + keyColumns[k] + "=?");
    updateStatement = prepare(sql.toString());
  }

  private void fixImages() throws SQLException {
    long time = System.currentTimeMillis();
    ResultSet resultSet = selectStatement.executeQuery();
    while (resultSet.next()) {
      // Prints the current row's keys as progress, at most about once a second.
      if (System.currentTimeMillis() - time > 1000) {
        System.out.println("Ajustando imagen en " + tableName + ": "
          + describeRow(resultSet));
        time = System.currentTimeMillis();
      }
      try {
        byte[] buffer = resultSet.getBytes(imageColumn);
        buffer = ImageCompressor.encodeImage(new ByteArrayInputStream(buffer));
        updateStatement.setObject(1, buffer);
        int index = 2;
        for (String column : keyColumns) {
          updateStatement.setObject(index++, resultSet.getObject(column));
        }
        int n = updateStatement.executeUpdate();
        // An update that matched no row is turned into an exception so it is reported like an
        // unreadable image.
        if (n == 0) throw new SQLException();
      } catch (AssertionError|Exception e) {
        System.out.println("No se puede leer la imagen en " + tableName + ": "
          + describeRow(resultSet) + ".");
      }
    }
  }

  private String describeRow(ResultSet resultSet) throws SQLException {
    StringBuilder text = new StringBuilder();
    // Key values are joined with ", ", e.g. keys A,B holding 5 and 7 give "5, 7".
    text.append(resultSet.getObject(keyColumns[0]));
    for (int k = 1; k < keyColumns.length; k++) {
      text.append(", " + resultSet.getObject(keyColumns[k]));
    }
    return text.toString();
  }

  @Override
  public void close() {
    closeQuietly(selectStatement);
    selectStatement = null;
    closeQuietly(updateStatement);
    updateStatement = null;
  }
}
