package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * QUERYDEF (nombre, valores...): runs the query saved in QUERYDEF under that NOMBRE (its
 * SENTENCIA, with the values for its QUERYPAR parameters) and gives its rows. A definition that
 * lists users in QUERYUSR runs only for them.
 */
public class QueryDefinition extends TempQuery {

  @Override
  public void execute(XArray values) throws SQLException {
    String name = (String) values.get(0);
    Integer code;
    String sql;
    try (PreparedStatement ps = prepare("SELECT CODIGO,SENTENCIA FROM QUERYDEF WHERE NOMBRE=?")) {
      ps.setObject(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) throw new SQLException("No existe la consulta " + name + ".");
        code = rs.getInt(1);
        sql = rs.getString(2);
      }
    }
    try (PreparedStatement ps = prepare("SELECT USUARIO FROM QUERYUSR WHERE CODIGO=?")) {
      ps.setObject(1, code);
      try (ResultSet rs = ps.executeQuery()) {
        boolean listed = false, allowed = false;
        while (rs.next()) {
          listed = true;
          allowed |= rs.getString(1).trim().equalsIgnoreCase(getUserName());
        }
        if (listed && !allowed) throw new SQLException("El usuario no tiene acceso a la consulta " + name + ".");
      }
    }
    open(sql, values.subList(1, values.size()));
  }
}
