package app.sales;

import bd4.jdbc.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

/**
 * The connections to every company database of the same year that the main database registers
 * (BDDATOS), this one included, by database name. A procedure that merges the companies reads them
 * all; closing the registry closes the connections it opened.
 */
public class ConnectionRegistry extends Procedure
{
  private TreeMap<String, Connection> connections;

  /** Opens the connections on first use; the procedure's own database keeps its connection. */
  public TreeMap<String, Connection> getConnections() throws SQLException
  {
    if (connections != null)
      return connections;
    String database = getDatabaseName();
    int company = database.lastIndexOf('_'), year = database.lastIndexOf('_', company - 1);
    if (year <= 0)
      throw new SQLException("La base de datos " + database + " no es la de un ejercicio.");
    String main = database.substring(0, year);
    TreeMap<String, Connection> opened = new TreeMap<>();
    try (Connection mainConnection = openConnection(main);
        PreparedStatement ps = mainConnection.prepareStatement("SELECT EMPRESA FROM BDDATOS WHERE ANYO=?"))
    {
      ps.setObject(1, Integer.valueOf(database.substring(year + 1, company)));
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          String name = main + "_" + database.substring(year + 1, company) + "_" + rs.getInt(1);
          opened.put(name, name.equals(database) ? getConnection() : openConnection(name));
        }
      }
    }
    catch (SQLException e)
    {
      closeAll(opened);
      throw e;
    }
    opened.putIfAbsent(database, getConnection());
    return connections = opened;
  }

  private void closeAll(TreeMap<String, Connection> opened)
  {
    for (Connection cn : opened.values())
      if (cn != getConnection())
        closeQuietly(cn);
  }

  @Override
  public void close()
  {
    if (connections != null)
      closeAll(connections);
    connections = null;
  }
}
