package app.sales;

import bd4.jdbc.EngineConnection;

import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * COPY_TABLE (origen, destino, tabla): copies the rows of one table from database origen into the
 * same table of database destino, as COPY_DATABASE does for every table. Only an administrator
 * copies.
 */
public class TableCopy extends DatabaseCopy
{
@Override
public void execute(XArray parms) throws SQLException
{
  ((EngineConnection)getConnection()).checkAdmin();
  try (Connection c1=openConnection((String)parms.get(0),"DBA"); Connection c2=openConnection((String)parms.get(1),"DBA"))
  {
    copyTable(c1, c2, (String)parms.get(2));
  }
}
}
