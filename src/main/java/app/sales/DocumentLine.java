package app.sales;

import app.sales.Amounts;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Propiedades de línea de documento
 */
public interface DocumentLine {

  /**
   * Obtiene el nombre de la tabla de líneas
   * @return                 Nombre de tabla
   */
  String getTableName();

  /**
   * Obtiene la clave primaria de la línea
   * @return                 Composición de nombres de columnas de clave primaria separados con comas
   */
  String getKeyString();

  /**
   * Obtiene los datos de la fila actual
   * @return                 Fila actual
   */
  SQLRow getRow();

  /**
   * Obtiene los datos originales
   * @return                 Fila de búsqueda
   */
  SQLRow getBufferRow();

  /**
   * Obtiene la cabecera del documento
   * @return                 Fila activa del documento principal
   */
  SQLRow getParentRow();

  /**
   * Establece los valores de clave primaria para la siguiente operación
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  void setKeyValues(Object ... values) throws SQLException;

  /**
   * Inserta una línea
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  void insertRow() throws SQLException;

  /**
   * Actualiza una línea
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  void updateRow() throws SQLException;

  /**
   * Elimina una línea
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  void deleteRow() throws SQLException;

  /**
   * Obtiene el tipo de contacto
   * @return                 C (cliente) o P (proveedor)
   */
  String getContactType();

  /**
   * Devuelve el código de contacto
   * @return                 Código de cliente o proveedor
   */
  Integer getContactCode();

  /**
   * Busca el código de país del contacto
   * @return                 Código de país
   * @throws SQLException    Si se produce un error de acceso a la base de datos
   */
  String getCountry() throws SQLException;

  /**
   * Cantidad usada en la consulta de cánones
   * @return                 Constante decimal
   */
  default BigDecimal getZeroDecimal() {
    // Bound as the second CBARTICULO argument in the canon query, so overriding it changes every
    // canon price lookup.
    return Amounts.ZERO;
  }

  /**
   * Calcular cánones del documento
   * @return                 ¿Realizar autocálculo (generar líneas de cánones al confirmar cada artículo)?
   */
  default boolean isAutoCalc() {
    // When false, lines are stored without renumbering and without adding or removing canons.
    // rebuildCanons still deletes existing canon lines but does not regenerate them.
    return true;
  }

  /**
   * Mostrar cánones invisibles
   * @return                 ¿Incluir cánones con atributo de línea invisible?
   */
  default boolean isShowInvisible() {
    // Read only when applying canons for an added or updated line. rebuildCanons includes
    // invisible canons regardless.
    return true;
  }

}
