/*
 * Imports journal lines, one array of lines per call, writing a header through JournalEntry for
 * each run of lines with the same entry number and each line through JournalLine. The first pass
 * resets the current entry and locks the accounting tables. Later passes keep the current entry,
 * so an entry can continue across calls. Account codes are formatted with the movement level read
 * once from PARCONT, and a database error on a line is rethrown with that line's fields listed.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.Errors;
import lib.util.XArray;
import lib.util.XDate;

//----------------------------------------
// class app.sales.JournalImporter

public class JournalImporter extends Procedure
{
  /**
   * NIVMOV from PARCONT, read once by loadMovementLevel and reused for every account formatted.
   */
  private Integer            movementLevel;
  /**
   * Number, date and generated code of the entry being written; while entryNumber is null, the
   * next line starts a new header.
   */
  private Integer            entryNumber;
  private Integer            headerCode;
  private XDate              entryDate;
  /**
   * Next LINEA value: startEntry sets it to 1, so the lines of an entry are numbered 1, 2, 3.
   */
  private int                lineCounter;
  private PreparedStatement  accountStatement;
  /**
   * Both writers are created together on the first header and attached to this procedure, and
   * close closes both.
   */
  private JournalEntry       headerWriter;
  private JournalLine        lineWriter;

  @Override
  public void execute (XArray args) throws SQLException
  {
    // The single argument is the array of lines, each holding ten values in a fixed order.
    if (args.size() != 1)
      throw new SQLException();

    if (isFirstPass())
    {
      entryNumber = null;
      lineCounter = 0;

      lockTables();
    }

    XArray lines = args.getArray(0);

    for (Iterator i = lines.iterator(); i.hasNext(); )
    {
      int         f       = 0;
      XArray      line    = (XArray) i.next();
      Integer     entry   = line.getInteger (f++);
      XDate       date    = line.getDate    (f++);
      // Accounts are formatted before the try, so a failure here is not rethrown with the field
      // listing.
      String      account = line.getString  (f++); account = formatAccount(account);
      String      type    = line.getString  (f++);
      BigDecimal  amount  = line.getBigDecimal (f++);
      String      contra  = line.getString  (f++); contra  = formatAccount(contra);
      Integer     concept = line.getInteger (f++);
      String      docum   = line.getString  (f++);
      String      imput   = line.getString  (f++);
      String      notes   = line.getString  (f++);

      assert line.size() == f;

      try
      {
        //Check header.

        checkEntry (entry, date);

        // Used JournalLine fields.

        contra  = validAccount (contra);
        // A concept of 0 is stored as null, the same as a missing one.
        concept = concept == null || concept == 0 ? null : concept;

        Boolean debe = toDebitFlag (entry, type);

        imput = resolveAccount (account, imput);

        //Insert a line.

        lineWriter.defineTable ();
        SQLRow     row     = lineWriter.getRow();

        row.set ("ASIENTO"     , headerCode );
        row.set ("LINEA"       , lineCounter++);
        row.set ("FECHA"       , date);
        row.set ("CUENTA"      , account);
        row.set ("CONCEP"      , concept);
        row.set ("DOCUM"       , docum);
        row.set ("CONTRAP"     , contra);
        row.set ("ESDEBE"      , debe);
        row.set ("VALOR"       , amount);
        row.set ("IMPUTACION"  , imput);
        row.set ("OBSERV"      , notes);

        lineWriter.save ();
      }
      catch (SQLException ex)
      {
        StringBuilder sb = new StringBuilder();

        sb.append (Errors.describe(ex)).append ("\n");

        appendField (sb, "      Asiento: ", entry);
        appendField (sb, "        Fecha: ", date);
        appendField (sb, "       Cuenta: ", account);
        appendField (sb, "   Debe/Haber: ", type);
        appendField (sb, "      Importe: ", amount);
        appendField (sb, "Contrapartida: ", contra);
        appendField (sb, "     Concepto: ", concept);
        appendField (sb, "    Documento: ", docum);
        appendField (sb, "   Imputación: ", imput);
        appendField (sb, "Observaciones: ", notes);

        // The exception is replaced by one whose message holds its description and the line's
        // fields, with contra and imput as already resolved.
        throw new SQLException (sb.toString());
      }
    }
  }

  //-------
  // Helper

  private void checkEntry (Integer entry, XDate date) throws SQLException
  {
    // Check header.

    if (! entry.equals (entryNumber))
      startEntry (entry, date);

    // Only a change of number starts a header, so an entry number that reappears after another
    // gets a second header; every line must carry its header's date.
    if (! date.equals (entryDate))
      throw new SQLException ("El asiento " + entry + " tiene apuntes con fechas distintas.");
  }

  private void startEntry (Integer entry, XDate date) throws SQLException
  {
    lineCounter = 1;
    entryNumber = entry;
    entryDate   = date;

    if (lineWriter == null)
    {
      headerWriter = new JournalEntry ();
      headerWriter.attach(this);

      lineWriter = new JournalLine ();
      lineWriter.attach(this);
    }

    headerWriter.defineTable ();
    SQLRow     row     = headerWriter.getRow();

    row.set ("FECHA" , date);
    row.set ("DIARIO", 1);

    headerWriter.save ();

    // The header's CODIGO is read from the row after save and stored as ASIENTO in each following
    // line.
    headerCode = row.getInteger ("CODIGO");
  }

  private Boolean toDebitFlag (Integer entry, String s) throws SQLException
  {
    if (s.equals ("D"))
      return Boolean.TRUE;

    if (s.equals ("H"))
      return Boolean.FALSE;

    throw new SQLException ("Tipo de apunte erróneo en el asiento " + entry);
  }

  private String validAccount (String account) throws SQLException
  {
    // A counter-account missing from CUENTAS becomes null instead of failing the line.
    return queryAccount(account).next() ? account : null;
  }

  private String resolveAccount (String account, String subAccount) throws SQLException
  {
    // Only the exact value * is resolved, and any other value, including null, is kept. For *, the
    // account's own IMPUTACION is used, and a missing account fails the line.
    if (subAccount == null || ! "*".equals(subAccount))
      return subAccount;

    ResultSet rs = queryAccount (account);

    if (rs.next())
      return rs.getString ("IMPUTACION");

    throw new SQLException ("No existe la cuenta: " + account);
  }

  private ResultSet queryAccount (String account) throws SQLException
  {
    // The statement is prepared once and re-executed for each lookup, which closes the previous
    // result set; close releases it.
    if (accountStatement == null)
       accountStatement = prepare ("SELECT IMPUTACION FROM CUENTAS WHERE CODIGO=?");

    accountStatement.setObject (1, account);

    return accountStatement.executeQuery ();
  }

  private void appendField (StringBuilder b, String s, Object o)
  {
    b.append ("\n  ").append (s);

    // A null value leaves just the label.
    if (o != null)
      b.append (o);
  }

  private void lockTables () throws SQLException
  {
    String tablas[] =
    {
      "ACUMDIA"      ,
      "APUNTES"      ,
      "ASIENTOS"     ,
      "CUENTAS"      ,
      "IMPUTACIONES" ,
    };

    try (Statement s = createStatement())
    {
      for (String tabla : tablas)
      {
        // Each table is locked exclusively, and only on the first pass.
        s.executeUpdate ("LOCK TABLE " + tabla + " IN EXCLUSIVE MODE");
      }
    }
  }

  //---------------------------
  // Ayuda para 'AccountBinder'.

  private String formatAccount (String account) throws SQLException
  {
    return account == null ? null : AccountBinder.format (loadMovementLevel (), account);
  }

  private int loadMovementLevel () throws SQLException
  {
    if (movementLevel == null)
    {
      try (Statement st = createStatement())
      {
        ResultSet rs = st.executeQuery ("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
        rs.next();
        movementLevel = (Integer) rs.getObject (1);
      }
    }

    return movementLevel;
  }

  @Override
  public void close ()
  {
    closeQuietly (accountStatement);
    accountStatement = null;

    closeQuietly (headerWriter);
    closeQuietly (lineWriter);
  }
}
