package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.Version;

public class DbVersion extends Version
{
public DbVersion(Connection c) throws SQLException
  {
  // Cargar el nombre de la versión de la base de datos desde la tabla "version".
  // Si no la encontramos, la versión es "0" y, si el usuario es el DBA, se
  // prepara la tabla sobre la marcha.
  super(loadVersion(c));
  }

private static String loadVersion(Connection c) throws SQLException
{
  // This "0" is kept when the query fails, and it is also the name a DBA inserts into the new row.
  String dbver = "0";
  boolean creacionTabla=false;
  try(Statement st = c.createStatement())
    {
    try
      {
      String exclusive="";
      if ( c.getMetaData().getUserName().equals("DBA") )
        {
        exclusive="EXCLUSIVE ";
        }
      ResultSet rs = st.executeQuery("SELECT "+exclusive+"NOMBRE FROM VERSION WHERE CODIGO=1");
      // La tabla ya existe; solo puede faltar la fila.
      creacionTabla=true;
      // If no row with CODIGO 1 exists, getString throws. The catch then inserts only the row,
      // because creacionTabla is already true.
      rs.next();
      dbver = rs.getString(1);
      }
    catch (SQLException e)
      {
      // Users other than DBA get the original error, and nothing is created for them.
      if (c.getMetaData().getUserName().equals("DBA")==false)  throw e;
      if (creacionTabla==false)
        {
        st.executeUpdate("CREATE TABLE VERSION (CODIGO INTEGER,"+
                        "NOMBRE CHAR(40) NOT NULL,PRIMARY KEY(CODIGO))");
        }
      st.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'"+dbver+"')");
      c.commit();
      }
    }
  
  return dbver;
}}
