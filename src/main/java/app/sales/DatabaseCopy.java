package app.sales;

import bd4.jdbc.ConnectionGuard;
import bd4.jdbc.EngineConnection;
import bd4.jdbc.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class DatabaseCopy extends Procedure
{
public DatabaseCopy()
{
}

/**
 * Copia todas las tablas de parms(0) a parms(1), siempre que parms(1) esté
 * vacía.
 */
@Override
public void execute(XArray parms) throws SQLException
{
  givePermission();

  Iterator it=parms.iterator();
  String from=(String)it.next();
  String to=(String)it.next();
  assert !it.hasNext();

  // Order matters here. ALTER TABLE statements are held back from copySchema and applied only
  // after copyTables, so rows can be inserted in table order without meeting those constraints.
  try (Connection c2=openEmptyTarget(to)) {
    copySchema(from, c2);
    copyTables(from, c2);
    addForeignKeys(from, c2);
  }
}

/// Sólo un administrador (DBA, o ADMIN en una sesión de confianza) copia bases de datos.
private void givePermission() throws SQLException
{
  ((EngineConnection)getConnection()).checkAdmin();
}

/// Abre la conexión al destino y comprueba que está vacía.
private Connection openEmptyTarget(String to) throws SQLException
{
  Connection c2=openConnection(to,"DBA"); 
  // release() is reached only after the target is shown to have no tables.
  try (ConnectionGuard comprueba=new ConnectionGuard(c2))
  {
    try (Statement s=c2.createStatement())
    {
    // Exclusive mode on c2 lasts until SET SHARED MODE at the end of addForeignKeys, so that
    // method must run last.
    s.executeUpdate("SET EXCLUSIVE MODE");
    ResultSet rs=s.executeQuery("SELECT COUNT FROM SYS.TABLES");
    rs.next();
    if (rs.getInt(1) > 0) {
      throw new SQLException("La base de datos "+to+" no está vacía.");
    }
    comprueba.release();
    }
  }
  
  return c2;
}

/// Copia el esquema de la base de datos.
private void copySchema(String fromUrl, Connection c2) throws SQLException
{
try (Connection c1=openConnection(fromUrl,"DBA"); Statement s1=c1.createStatement(); Statement s2=c2.createStatement();)
  {
  int num=1;
  ResultSet rs=s1.executeQuery("GET DATABASE SCRIPT");
  while (rs.next())
    {
    String sql=rs.getString(1);
    // Only CREATE TABLE statements are counted in the progress messages.
    if (sql.startsWith("CREATE TABLE"))  System.out.println("Creando base de datos... "+(num++));
    if (sql.startsWith("ALTER TABLE")) continue;
    s2.executeUpdate(rs.getString(1));
    }
}}

/// Agrega las claves ajenas que se definieron anteriormente.
private void addForeignKeys(String fromUrl, Connection c2) throws SQLException
{
  System.out.println("Creando claves ajenas...");
  try (Connection c1=openConnection(fromUrl,"DBA"))
  {
    try (Statement s1=c1.createStatement();Statement s2=c2.createStatement();)
    {
      int num=1;
      ResultSet rs=s1.executeQuery("GET DATABASE SCRIPT");
      while (rs.next())
      {
        String sql=rs.getString(1);
        if (sql.startsWith("ALTER TABLE"))
        {
          System.out.println("Creando claves ajenas... "+(num++));
          s2.executeUpdate(sql);
        }
      }
      s2.executeUpdate("SET SHARED MODE");
    }
  }
}

/// Copia los datos de las tablas.
protected void copyTables(String fromUrl, Connection c2) throws SQLException
  {
  Connection c1=openConnection(fromUrl,"DBA");
  try (ConnectionGuard comprueba=new ConnectionGuard(c1))
  {
  {
  // Durante el proceso de copia, guardamos en "tablas" el nombre de todas las
  // tablas que queremos copiar.
  ArrayList<String> tablas=new ArrayList<String>();
  try (Statement s=c1.createStatement(); ResultSet rs=s.executeQuery ("SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME");)
  {
    while (rs.next())
    {
      tablas.add(rs.getString(1));
    }
  }
  
  // Ahora fuera de la vista del statement s, recorremos la lista de tablas.
  for (String tabla:tablas)
    {
    // A failing table is printed and skipped. The source connection is reopened and handed to the
    // guard so the remaining tables continue. Errors are not rethrown, so execute can finish with
    // some tables left empty.
    try {  copyTable(c1,c2,tabla); }
    catch (AssertionError | Exception e)
      {
      System.out.println(tabla+": "+e);
      try {  c1.close(); }
      catch (AssertionError | Exception ex) {}
      c1 = openConnection(fromUrl,"DBA");
      comprueba.set(c1);
      }
    }
  }
  }
}

/**
 * Copia una tabla de c1 a c2.
 * 
 * @throws SQLException Si falla algo.
 */
protected void copyTable(Connection c1, Connection c2, String table) throws SQLException
  {
  System.out.println(table);
  
  // Copying onto the source URL is refused before any row is read.
  if ( c1.getMetaData().getURL().equals(c2.getMetaData().getURL()) ) 
  {
    throw new SQLException("El origen y destino coinciden.");  
  }
  
  try (Statement s=c1.createStatement()) 
  {
      s.setFetchSize(1);
      ResultSet rs=s.executeQuery("SELECT * FROM "+table);
      String[] fields=columnNames(rs.getMetaData());

      int[] cols=new int[fields.length];
      for (int n=0; n<cols.length; ++n)
        {
        cols[n]=rs.findColumn(fields[n]);
        }

      StringBuilder cmd=new StringBuilder();
      cmd.append("INSERT INTO "+table+" (");
      cmd.append(joinList(fields));
      cmd.append(") VALUES (?");
      // There is one ? per column. For columns A,B,C the statement ends in VALUES (?,?,?).
      for (int n=1; n<fields.length; ++n)
        {
        cmd.append(",?");
        }
      cmd.append(")");

      try (PreparedStatement ps=c2.prepareStatement(cmd.toString()))
        {
        int lin;
        long time;

        System.out.println(table);
        lin=0;
        time=System.currentTimeMillis();
        while (rs.next() == true)
          {
          for (int n=0; n<cols.length; ++n)
            {
            ps.setObject(n+1, rs.getObject(cols[n]));
            }
          ps.executeUpdate();
          ++lin;

          // Para ver cómo va el proceso, cada cierto tiempo lo muestra por pantalla.
          long diff=System.currentTimeMillis()-time;
          // Progress is printed at most about once per second. time then jumps to the current
          // moment, so the next message needs another second to pass.
          if (diff <= 1000) continue;
          time+=diff;
          System.out.println(table+"..."+lin);
          }
      }
  }
}

private String[] columnNames( ResultSetMetaData rsmd ) throws SQLException
  {
  String[] names=new String[rsmd.getColumnCount()];
  for (int n=0; n<names.length; ++n)
    {
    names[n]=rsmd.getColumnName(n+1);
    }
  return names;  
  }}
