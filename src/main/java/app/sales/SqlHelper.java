/*
 * Static helpers around JDBC and Swing. rowExists passes through buildSelect, which writes a
 * parameterised SELECT, and bindAndTest, which binds the values, runs the query and loads any hit
 * into the DataRow. bindAction and runAllTasks run callbacks and report their failures on screen.
 * toLikePattern and countParams only examine strings. sneakyThrow lets checked exceptions pass
 * through methods that do not declare them.
 */
package app.sales;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lib.util.Callback;
import lib.util.TextUtil;
import lib.util.ValueSource;

public final class SqlHelper
{
/**
 * Comprueba si existe una fila en la tabla tableName cumpliendo los campos
 * fields con los valores rp. Opcionalmente puede admitir una expresión
 * (extraWhere) con ? y un vector (extraValues) con los valores para
 * instanciarlos.
 */
static public boolean rowExists( Connection c, String tableName, String[] fields, DataRow rp, 
                  String extraWhere, List extraValues )
  {
  // try-with-resources closes the statement even when binding or the query fails. Any Throwable,
  // SQLException included, is rethrown unchanged, so callers need no throws clause.
  try(PreparedStatement ps = buildSelect( c, tableName, fields, rp, extraWhere ))
    {
    return bindAndTest( ps, fields, rp, extraValues );
    }
  catch (Throwable e)
    {
    // Relanza la excepción sin declararla.
    throw sneakyThrow(e);
    }
  }

static public boolean rowExists( Connection c, String tableName, String[] fields, DataRow rp, String extraWhere )
  {
  return rowExists( c, tableName, fields, rp, extraWhere, null );
  }

static public boolean rowExists( Connection c, String tableName, String[] fields, DataRow rp )
  {
  return rowExists( c, tableName, fields,  rp, null, null );
  }

static public boolean rowExists( Connection c, String tableName, String fields,DataRow rp)
  {
  // The field list is split with TextUtil.splitList before going to the array overload.
  return rowExists( c, tableName, TextUtil.splitList(fields),rp );
  }

/**
 * Prepara el SELECT para comprobar si existe la fila.
 */
static private PreparedStatement buildSelect(Connection c, String tableName, String[] fields,
                                 DataRow rp, String extraWhere ) throws SQLException
  {
  StringBuilder cmd = new StringBuilder();

  // Only the row's key fields are selected, which is what bindAndTest later loads into rp.
  // Example: table CLIENTES, fields {NIF,EMPRESA}, extraWhere "BAJA=?" gives "SELECT <keys> FROM
  // CLIENTES WHERE NIF=? AND EMPRESA=? AND BAJA=?".
  cmd.append("SELECT ");
  cmd.append( rp.keyFields() );
  cmd.append(" FROM ");
  cmd.append(tableName);
  cmd.append(" WHERE ");

  // fields must have at least one element, or this throws ArrayIndexOutOfBoundsException.
  cmd.append(fields[0]);
  cmd.append("=?");

  for (int i=1; i<fields.length; ++i )
    {
    cmd.append(" AND ");
    cmd.append(fields[i]);
    cmd.append("=?");
    }

  // Any ? in extraWhere comes after all field markers, so extraValues must follow the same order.
  if (extraWhere != null)
    {
    cmd.append(" AND ");
    cmd.append(extraWhere);
    }

  return c.prepareStatement( cmd.toString() );
  }

/**
 * Verifica los datos y lanza la consulta.
 */
static private boolean bindAndTest( PreparedStatement ps, String[] fields, DataRow rp, List extraValues)  throws SQLException
  {
  // A null key value can never match with "=", so this returns false without running the query.
  // The statement has already been prepared and is still closed by the caller.
  for (String field:fields)
    if (rp.getValue(field) == null)  return false;

  int col=1;
  for (String field:fields)  ps.setObject(col++, rp.getValue(field));

  // extraValues must contain ValueSource objects; they are bound from the position after the last
  // field.
  if (extraValues != null)
    for (ValueSource value:(List<ValueSource>)extraValues)
      ps.setObject(col++, value.getObject());

  ResultSet rs = ps.executeQuery();

  // Only the first matching row is used, and it overwrites the contents of rp.
  if (rs.next() == true)
    {
    rp.load(rs);
    return true;
    }
    
  return false;
  }

/**
 * TextField values get a validator and CheckBox values get an action listener. Any other
 * ValueSource is left unbound.
 */
static public void bindAction( final ValueSource obj, final Callback action )
  {
  if (obj instanceof TextField)
    {
    TextField tf = (TextField)obj;
    tf.setValidator(new Function<Boolean,Boolean>()
      {
      @Override
      public Boolean apply( Boolean validate )
        {
        try
          {
          UiUtil.runAction( (Component)obj, action);
          return true;
          }
        catch (AssertionError | Exception e)
          {
          // During validation a failure shows the error and rejects the input. Otherwise the error
          // is swallowed and true is returned.
          if (validate == true)
            {
            UiUtil.showError((Component)obj, e);
            return false;
            }
          else  return true;
          }
        }
      });
    }
  else if (obj instanceof CheckBox)
    {
    ((CheckBox)obj).addActionListener( new ActionListener()
      {
      @Override
      public void actionPerformed( ActionEvent ev )
        {
        try  {  UiUtil.runAction((Component)obj,action); }
        catch (AssertionError | Exception e) {  UiUtil.showError((Component)obj,e); }
        }
      });
    }
  }

@lombok.SneakyThrows
static public void runAllTasks( LinkedHashMap<Callback,?> tasks )  throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
  {
  // Callbacks run in the map's insertion order, and the first failure stops the rest.
  for (Map.Entry<Callback,?> entry:tasks.entrySet())
    {
    try {  entry.getKey().run(); }
    catch (AssertionError | Exception e)
      {
      Object v = entry.getValue();
      if (v instanceof JComponent)
        {
        JComponent c = (JComponent)v;
        Window w = SwingUtilities.windowForComponent(c);
        // The failing component is shown only when it sits in a BaseFrame or its window is a
        // BaseDialog2. The exception is rethrown either way.
        if (SwingUtilities.getAncestorOfClass(BaseFrame.class, c) != null)  UiUtil.showComponent(c);
        else if (w instanceof BaseDialog2)  UiUtil.showComponent(c);
        }
      throw sneakyThrow(e);
      }
    }
  }

/**
 * Builds a LIKE pattern. If the text already has %, apostrophes become % and runs of % collapse:
 * "ab''c%" gives "ab%c%". Otherwise spaces and apostrophes split the text into words, each
 * prefixed with %, and one % ends it: "juan perez" gives "%juan%perez%", and "" gives "%".
 */
static public String toLikePattern(String pattern)
  {
  StringBuilder sb = new StringBuilder();

  if (pattern.contains("%"))
    {
    int len = pattern.length();
    for (int n=0; n<len; ++n)
      {
      char chr = pattern.charAt(n);
      if (chr == '\'')  chr = '%';
      if (chr == '%' && sb.length() > 0 && sb.charAt(sb.length()-1) == '%') continue;
      sb.append(chr);
      }
    }
  else
    {
    StringTokenizer st = new StringTokenizer(pattern," '");
    while (st.hasMoreTokens()) sb.append('%').append(st.nextToken());
    sb.append('%');
    }

  return sb.toString();
  }

/**
 * Counts ? markers outside quoted text. Example: "a='x?' AND b=? AND c=\?" gives 1. The quoted ?
 * is skipped, b's is counted, and the escaped one is not.
 */
static public int countParams( String cmd)
  {
  int num = 0;
  int len = cmd.length();
  boolean cons = false;  // Cadena de texto.
  boolean sq = false;  // Caracter especial.

  for (int n=0; n<len; ++n)
    {
    switch (cmd.charAt(n))
      {
      // A backslash escapes the next character, and a doubled backslash cancels out, so a ? after
      // "\\\\" is counted.
      case '\\' :  sq = sq==false; break;
      case '\'' :  if (sq == true) sq=false; else cons=cons==false; break;
      case '?'  :  if (sq == true) sq=false; else if (cons == false)  ++num; break;
      default   :  sq = false; break;
      }
    }

  return num;
  }

/**
 * The unchecked cast to T is erased, so the original exception is thrown while the compiler treats
 * it as unchecked. The RuntimeException return type only lets callers write "throw
 * sneakyThrow(e)"; the method never returns.
 */
@SuppressWarnings("unchecked")
static private <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
  throw (T)thrown;
  }
}
