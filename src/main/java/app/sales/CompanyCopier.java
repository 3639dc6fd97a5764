/*
 * Copies a reference company database into a new database, under an ADMIN lock. The new database
 * is named after the current one, the reference's year and a company code. execute checks the
 * arguments and access, then copyDatabase reads the year, records the company and year in BDDATOS,
 * and creates the new database and opens it as DBA. It fills the new database in exclusive mode:
 * users, auxiliary data, the tables common to both databases in foreign-key order, then data
 * applied afterwards. The users loaded before the copy are kept in a field and reused to write
 * ACCESOS rows once the copy succeeds.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

//-----------------------------
// class app.sales.CompanyCopier

public class CompanyCopier extends Procedure
{
  /**
   * Rows filled by loadUsers and read by both copyUsers and insertAccessRows, so loadUsers must
   * run before either.
   */
  private   List            users;

  @Override
  public void execute (XArray args) throws SQLException
  {
    // Arguments are positional: the company name, its code and the reference database name; a
    // value of another type fails its cast.
    Iterator i     = args.iterator ();
    String   nombre   = (String ) i.next ();
    Integer  codigo   = (Integer) i.next ();
    String   dbname   = (String ) i.next ();

    assert ! i.hasNext();

    // A database name containing a slash is refused before any access check or lock is taken.
    if (dbname.contains("/"))
      throw new SQLException ("Acceso denegado");

    checkAccess();
    lock ("ADMIN");
    try
    {
      copyDatabase (nombre, codigo, dbname);
    }
    finally
    {
      unlock ("ADMIN");
    }
  }

  /**
   * The steps depend on their order: the year feeds the new name, users must be loaded before
   * copyUsers, and ACCESOS rows are written only after the new database is complete.
   */
  public  void   copyDatabase (String name, Integer companyCode, String referenceDatabase) throws SQLException
  {
    Connection referenceServer = openConnection(referenceDatabase);
    Connection newServer       = null;

    int     year;
    String  name2    = null;

    try
    {
      // Example: a FECHA0 in 2024 and code 7, with a current URL whose last segment is VENTAS,
      // gives the name VENTAS_2024_7.
      year  = readYear (referenceServer);
      name2 = buildDatabaseName (companyCode, year);
      loadUsers ();
      // The BDDATOS row goes through this procedure's own connection, before the new database
      // exists.
      insertDataRow  (companyCode, year);
      newServer = createDatabase (name2);

      try (Statement st = newServer.createStatement())
      {
        // Exclusive mode covers the writing of users, auxiliary data and tables, and SHARED MODE
        // is restored only if all of them succeed.
        st.executeUpdate ("SET EXCLUSIVE MODE");

        showProgress("Usuarios...");

        copyUsers (newServer, users);

        applyAuxiliaryData (newServer, name);
        copyAllTables (referenceServer, newServer);

        applyPostData (newServer, name);

        st.executeUpdate ("SET SHARED MODE");
      }

      insertAccessRows (companyCode, year);

      // Both connections are nulled only on success. If either is still set, the finally block
      // closes them and drops name2 only once this copy has made it (newServer set), ignoring errors.
      referenceServer.close();  referenceServer = null;
      newServer      .close();  newServer       = null;
    }
    finally
    {
      if (referenceServer != null || newServer != null)
      {
        try
        {
          if (referenceServer != null)  referenceServer.close();
          if (newServer       != null)  newServer      .close();
        }
        catch (SQLException ex) {}

        try (Statement st = createStatement())
        {
          if (newServer != null)  st.executeUpdate ("DROP DATABASE " + name2);
        }
        catch (SQLException ex) {}
      }
    }
  }

  private int readYear (Connection referenceServer) throws SQLException
  {
    try (Statement st = referenceServer.createStatement())
    {
      // The year is taken from FECHA0 of the PARCONT row with CODIGO=1, in the default time zone
      // of GregorianCalendar.
      ResultSet rs = st.executeQuery ("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");

      rs.next();

      XDate  date = (XDate) rs.getObject ("FECHA0");
      GregorianCalendar cal = new GregorianCalendar ();

      cal.setTime (date);

      return cal.get (GregorianCalendar.YEAR);
    }
  }

  private String buildDatabaseName (int companyCode, int year) throws SQLException
  {
    // The database name is the URL part after the last slash; with no slash, lastIndexOf gives -1
    // and the whole URL is used.
    String dbname = getConnection().getMetaData().getURL();

    dbname = dbname.substring (dbname.lastIndexOf('/') +1);

    return dbname + '_' + year + '_' + companyCode;
  }

  private Connection createDatabase (String name2) throws SQLException
  {
    try (Statement st = createStatement())
    {
      st.executeUpdate ("CREATE DATABASE " + name2);

      // The new database is opened as DBA, and copyDatabase closes this connection.
      return openConnection (name2, "DBA");
    }
  }

  private void loadUsers () throws SQLException
  {
    // The join keeps only logins that match a USUARIOS row with EACCESO true.
    users  = selectRows (getConnection(), "USUARIOS U", "LOGIN=U.USUARIO AND U.EACCESO");
  }

  private void insertDataRow (Integer companyCode, Integer year) throws SQLException
  {
    try (PreparedStatement ps = prepare ("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)"))
    {
      ps.setObject (1, companyCode);
      ps.setObject (2, year);
      ps.executeUpdate ();
    }
  }

  private void insertAccessRows (Integer companyCode, Integer year) throws SQLException
  {
    // One statement is reused: the first row grants DBA, then only parameter 3 changes per loaded
    // LOGIN, so two users give three rows.
    try (PreparedStatement ps = prepare ("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)"))
    {
      ps.setObject (1, companyCode);
      ps.setObject (2, year);
      ps.setObject (3, "DBA");
      ps.executeUpdate ();

      for (Iterator i = users.iterator(); i.hasNext(); )
      {
        SQLRow row = (SQLRow) i.next();

        ps.setObject (3, row.get ("LOGIN"));
        ps.executeUpdate ();
      }
    }
  }

  private void applyAuxiliaryData (Connection newServer, String name) throws SQLException
  {
    // Passes this procedure to AuxiliaryDataCopier before any table is copied; applyPostData does
    // the same after the tables.
    AuxiliaryDataCopier.copyBefore (this, newServer, name);
  }

  private void applyPostData (Connection newServer, String name) throws SQLException
  {
    AuxiliaryDataCopier.copyAfter (this, newServer, name);
  }

  //---------------------
  // Copio las tablas que existen en ambas bases de datos.

  private void copyAllTables (Connection referenceServer, Connection newServer) throws SQLException
  {
    // Tables are taken from the new database; any that are missing in the reference are skipped.
    // They are copied after the loop, each after the tables that its foreign keys reference.
    List<String> names = new ArrayList<> ();
    try (Statement st = newServer.createStatement())
    {
      String sql = "SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME";
      ResultSet rs  = st.executeQuery (sql);

      while (rs.next())
      {
        String name = rs.getString (1);

        if ("VERSION".equals (name))
          continue;

        if (! hasTable (referenceServer, name))
          continue;

        names.add (name);
      }
    }

    for (String name : inReferenceOrder (newServer, names))
      copyTable (name, referenceServer, newServer);

    // La tabla VERSION se copia la última, desde la conexión actual.

    copyTable ("VERSION", getConnection(), newServer);
  }

  /**
   * The tables named, each after the ones of them that its foreign keys reference (SYS.FOREIGNKEYS of
   * the connection), so that each row inserted finds the row it references.
   */
  static List<String> inReferenceOrder (Connection conn, Collection<String> names) throws SQLException
  {
    // Maps each table to the tables its foreign keys point to; a table with several keys gets
    // several entries.
    Map<String, List<String>> references = new HashMap<> ();

    try (Statement st = conn.createStatement())
    {
      ResultSet rs = st.executeQuery ("SELECT TBNAME,REFTBNAME FROM SYS.FOREIGNKEYS");

      while (rs.next())
        references.computeIfAbsent (rs.getString (1), k -> new ArrayList<> ()).add (rs.getString (2));
    }

    List<String> ordered = new ArrayList<> ();
    Set<String>  seen    = new HashSet<> ();

    // Names are visited in the given order, so tables with no references between them keep that
    // order.
    for (String name : names)
      addInReferenceOrder (name, names, references, seen, ordered);

    return ordered;
  }

  /**
   * Depth-first: a table is marked seen before its references are visited and appended after them.
   * Example: A referencing B gives B, A. In a cycle A to B to A, starting at A yields B, A,
   * because A is already seen when B's reference is reached. Referenced tables outside names,
   * repeated names and self-references add nothing.
   */
  private static void addInReferenceOrder (String name, Collection<String> names, Map<String, List<String>> references,
                                           Set<String> seen, List<String> ordered)
  {
    if (! names.contains (name) || ! seen.add (name))
      return;

    for (String referenced : references.getOrDefault (name, List.of ()))
      addInReferenceOrder (referenced, names, references, seen, ordered);

    ordered.add (name);
  }

  private void copyTable (String tableName, Connection referenceServer, Connection newServer) throws SQLException
  {
    String txt     = "Importando " + tableName;
    // The count comes from the reference and is used only for the progress display.
    int    total   = countRows     (referenceServer, tableName);
    // Columns of the new table are read separately, so that only columns present in both databases
    // are inserted.
    String fields2[] = columnNames  (newServer      , tableName);

    try (Statement st = referenceServer.createStatement())
    {
      ResultSet rs      = st.executeQuery ("SELECT * FROM " + tableName);
      String    fields1[] = readColumnNames (rs);
      String    fields [] = commonColumns (fields1, fields2);

      try (PreparedStatement ps = prepareInsert (newServer, tableName, fields))
      {
        // Rows are inserted one executeUpdate at a time, and fila counts from 1 for the progress
        // display.
        for (int fila = 1; rs.next(); fila++)
        {
          showProgress (txt, fila, total);

          for (int i = 0; i < fields.length; i++)
            ps.setObject (i+1, rs.getObject (fields[i]));

          ps.executeUpdate ();
        }
      }
    }
  }

  private String[] columnNames (Connection conn, String tableName) throws SQLException
  {
    try (Statement st = conn.createStatement())
    {
      // SELECT * runs only for its metadata; no rows are read.
      return readColumnNames (st.executeQuery ("SELECT * FROM " + tableName));
    }
  }

  private String[] readColumnNames (ResultSet rs) throws SQLException
  {
    ResultSetMetaData rsmd = rs.getMetaData ();
    String            names[] = new String [rsmd.getColumnCount ()];

    for (int i=0; i < names.length; i++)
      names[i] = rsmd.getColumnName (i +1);

    return names;
  }

  /**
   * Keeps the order of fields1, dropping repeats and names absent from fields2. Example: A,B,C
   * against C,A,D gives A,C.
   */
  private String[] commonColumns (String[] fields1, String[] fields2)
  {
    Set<String> set1 = new LinkedHashSet<> ();
    Set<String> set2 = new    HashSet<> ();

    Collections.addAll (set1, fields1);
    Collections.addAll (set2, fields2);

    // Solo se copiaran las columnas comunes.

    set1.retainAll (set2);

    return set1.toArray (new String [set1.size ()]);
  }

  private int countRows (Connection connection, String tableName) throws SQLException
  {
    try (Statement st = connection.createStatement())
    {
      ResultSet rs = st.executeQuery ("SELECT COUNT FROM " + tableName);
      rs.next();
      return                rs.getInt (1);
    }
  }
}
