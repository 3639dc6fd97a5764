package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class QueryCursor extends bd4.jdbc.Procedure {
  private String lastTable, lastQuery;
  private PreparedStatement statement;
  private boolean hasRow;
  private SQLRow row;
  
  /** Abre la query usando Statement
   *  @param entidad será usada para el uso de la SQLRow.
   *  @param query la consulta
   *  @param params valores iniciales de la query
   *  [0..params.length-1]. Devuelve error si no puede. */
  @Override
  public void execute(XArray values) throws SQLException {
    Iterator them = values.iterator();
    String table = (String)them.next();
    String query = (String)them.next();
    if (!table.equals(this.lastTable)
        || !query.equals(this.lastQuery)) {
      close();
      useEntity(table);
      statement = prepare(query);
      row = newRow();
      lastTable=table;
      lastQuery=query;
    }
    int i=1;
    while (them.hasNext())
      statement.setObject(i++, them.next());
    ResultSet r = statement.executeQuery();
    hasRow = r.next();
    if (hasRow) {
      int nColumns = getReturnType().getColumnCount();
      int index=1;
      while (index<=nColumns)
        row.set(index, r.getObject(index++));
    }
  }

  @Override
  public SQLRow nextRow() {
    boolean hasRow = this.hasRow;
    this.hasRow = false; // Ya no hay más filas
    return hasRow ? row : null;
  }

  @Override
  public void close() {
    closeQuietly(statement);
    statement=null;
    row = null;
    lastQuery = null;
    lastTable = null;
  }
}
