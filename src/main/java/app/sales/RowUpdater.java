package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public final class RowUpdater extends bd4.jdbc.Procedure {
  
  private String table;
  private String[] keyColumns, valueColumns;
  private boolean cascade;
  private PreparedStatement maxStatement, updateStatement,
    moveStatement;

  /** Actualiza una fila y le mueve a la posición final 
   *  especificada. Si no hay posición final, se mueve
   *  al final. Si la posición final es igual a 
   *  la posición actual, no se mueve. Con esto 
   *  se puede mover la fila o actualizar
   *  @param table nombre de la tabla a actualizar
   *  @param keyColumns nombres de las columnas que forman 
   *    la clave de actualización. La última es el 
   *    ordinal de ordenación
   *  @param keyValues valores de las columnas de la key,
   *    [0..keyColumns.length-1]; el último es el ordinal
   *    actual. El valor [keyColumns.length] es el ordinal
   *    al cual mover la fila, o null.
   *  @param valueColumns: otras columnas a cambiar
   *  @param valueValues: valores de otras columnas
   *  @param cascade: si usar CASCADE para UPDATE
   *  Señala error si no encuentra la fila a actualizar */
  public int update(String table, String[] keyColumns,
      XArray keyValues, String[] valueColumns, 
      XArray valueValues, boolean cascade) 
      throws SQLException {
    assert keyColumns.length==keyValues.size()-1;
    assert valueColumns.length==valueValues.size();
    setTarget(table, keyColumns, valueColumns, cascade);
    if (valueColumns.length>0)
      applyUpdate(keyValues, valueValues);
    return moveTo(keyValues);
  }
  
  private void setTarget(String table, String[] keyColumns, 
      String[] valueColumns, boolean cascade) {
    if (table.charAt(0)=='#')
      cascade = false;
    if (!sameValue(this.table, table)
        || !sameArray(this.keyColumns,keyColumns)
        || !sameArray(this.valueColumns,valueColumns)
        || this.cascade!=cascade) {
      close();
      this.table = table;
      this.keyColumns = keyColumns;
      this.valueColumns = valueColumns;
      this.cascade = cascade;
    }
  }

  private PreparedStatement buildUpdate() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ").append(table)
      .append(" SET ").append(valueColumns[0])
      .append("=?");
    for (int i=1; i<valueColumns.length; i++)
      sb.append(",").append(valueColumns[i])
        .append("=?");
    sb.append(" WHERE ").append(keyColumns[0]).append("=?");
    for (int i=1; i<keyColumns.length; i++)
      sb.append(" AND ").append(keyColumns[i]).append("=?");
    return prepare(sb.toString());
  }

  private void applyUpdate(XArray kv, XArray vv)
      throws SQLException {
    if (updateStatement==null)
      updateStatement = buildUpdate();
    int n = 1;
    for (int i=0; i<valueColumns.length; i++)
      updateStatement.setObject(n++, vv.get(i));
    for (int i=0; i<keyColumns.length; i++)
      updateStatement.setObject(n++, kv.get(i));
    if (updateStatement.executeUpdate()==0)
      throw new SQLException(updateFailedMessage);
  }

  private static String updateFailedMessage="No se ha podido actualizar";

  private PreparedStatement buildMaxQuery() throws SQLException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ")
      .append(keyColumns[keyColumns.length-1])
      .append(" FROM ").append(table).append(" ORDER BY ");
    for (int i=0; i<keyColumns.length; i++) {
      if (i>0)
        sb.append(',');
      sb.append(keyColumns[i]).append(" DESC");
    }
    if (keyColumns.length>1) {
      sb.append(" INDEX ");
      for (int i=0; i<keyColumns.length-1; i++) {
        if (i>0)
          sb.append(',');
        sb.append(keyColumns[i]).append("=?");
      }
    }
    PreparedStatement s = prepare(sb.toString());
    s.setFetchSize(1);
    return s;
  }

  private int queryMax(XArray values) throws SQLException {
    if (maxStatement==null)
      maxStatement = buildMaxQuery();
    for (int i=0; i<keyColumns.length-1; i++)
      maxStatement.setObject(i+1, values.get(i));
    try (ResultSet r = maxStatement.executeQuery()) {
      return r.next() ? r.getInt(1) : 1;
    }
  }

  private PreparedStatement buildMove() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ");
    if (cascade)
      sb.append("CASCADE ");
    sb.append(table).append(" SET ")
      .append(keyColumns[keyColumns.length-1]).append("=?")
      .append(" WHERE ");
    for (int i=0; i<keyColumns.length; i++) {
      if (i>0) sb.append(" AND ");
      sb.append(keyColumns[i]).append("=?");
    }
    return prepare(sb.toString());
  }

  private int moveTo(XArray values) throws SQLException {
    int nMax = queryMax(values);
    int iPos = nMax; // defecto al final
    int iCurrent = values.getInteger(keyColumns.length-1);
    Integer iTo = values.getInteger(keyColumns.length);
    if (iTo!=null) {
      iPos = iTo;
      if (iPos<1) 
        iPos=1; 
      else if (iPos>nMax)
        iPos=nMax;
    }
    if (iCurrent==iPos) // No hay posición a cambiar: termina aquí
      return iPos;
    if (moveStatement==null)
      moveStatement = buildMove();

    final int nPosition = 1;
    final int nKey = keyColumns.length+1;
    for (int i=0; i<keyColumns.length; i++)
      moveStatement.setObject(i+2, values.get(i));
    
    moveStatement.setObject(nPosition, 0);
    if (moveStatement.executeUpdate()==0) // Pone la fila en la posición 0
      throw new SQLException(updateFailedMessage);
    if (iCurrent<=iPos) { // desplazar hacia arriba
      if (iCurrent>=iPos)
        throw new SQLException();
      int i=iCurrent+1;
      //quizás no encuentre destino, por error
      for (; i<=iPos; i++) {
        moveStatement.setObject(nPosition, i-1);
        moveStatement.setObject(nKey, i);
        if (moveStatement.executeUpdate()==0)
          break;
      }
    } else {
      for (int i=iCurrent-1; i>=iPos; i--) { 
        moveStatement.setObject(nPosition, i+1);
        moveStatement.setObject(nKey, i);
        if (moveStatement.executeUpdate()==0)
          break;
      }
    }
    moveStatement.setObject(nKey, 0);
    moveStatement.setObject(nPosition, iPos);
    if (moveStatement.executeUpdate()==0) // Mueve a la posición final
      throw new SQLException(updateFailedMessage);
    return iPos;
  }
  
  @Override
  public void close() {
    closeQuietly(maxStatement);
    maxStatement = null;
    closeQuietly(updateStatement);
    updateStatement = null;
    closeQuietly(moveStatement);
    moveStatement=null;
    table = null;
    keyColumns = null;
    valueColumns = null;
  }  
}
