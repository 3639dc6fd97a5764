/*
 * Answers, as a one-row procedure result, whether rows exist in a given table whose given column
 * holds a value and whose TIPO column matches any or all of a list of types. execute unpacks the
 * arguments, calls checkExists and stores the boolean in resultRow, which nextRow then hands out
 * once. The prepared statement is kept across calls for the same table and column and rebuilt
 * after close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class ExistenceChecker extends Procedure
{
   private PreparedStatement statement;

   private String tableName;
   private String columnName;
   private boolean pendingResult;

   /**
    * Column 1 (VALOR, a BIT) carries the answer; the static rowType is initialized before any
    * instance exists, so it is ready here.
    */
   private final SQLRow resultRow = createRow(rowType);
   private static final SQLRowType rowType = new SQLRowType();
   static
   {
      rowType.add("VALOR",Types.BIT);
   }

   @Override
   public void execute(XArray fila) throws SQLException
   {  Iterator iter;
      String nombre;
      String columna;
      Object tipo;
      Object items;
      XArray array;
      boolean all;
      boolean exists;

      // Arguments arrive in order: table, column, value, the all flag, then the types as one
      // XArray or as the remaining strings, e.g. (T, C, 7, true, "A", "B") gives types [A, B].
      iter = fila.iterator();
      nombre = (String)iter.next();
      columna = (String)iter.next();
      tipo = iter.next();
      all = (Boolean)iter.next();
      items = iter.next();
      if (items instanceof XArray)
      {  array = (XArray)items;
         assert(!iter.hasNext());
      }
      else
      {  array = new XArray();
         array.add((String)items);
         while(iter.hasNext())
         {  array.add((String)iter.next());
         }
      }

      exists = checkExists(nombre,columna,tipo,all,array);
      pendingResult = true;
      resultRow.set(1,exists);
   }

   public boolean checkExists(String tableName, String columnName, Object value,
      boolean all, XArray tipos) throws SQLException
   {  StringBuilder buffer;
      Iterator iter;

      // When the table or column differs from the cached ones per sameValue, close drops the
      // statement so the query below is rebuilt for the new names.
      if (!sameValue((Object)this.tableName,(Object)tableName) || !sameValue((Object)this.columnName,(Object)columnName))
      {  close();
         this.tableName = tableName;
         this.columnName = columnName;
      }

      if (statement==null)
      {  buffer = new StringBuilder();
         buffer.append("SELECT ");
         buffer.append(columnName);
         buffer.append(" FROM ");
         buffer.append(tableName);
         buffer.append(" WHERE ");
         buffer.append(columnName);
         buffer.append("=? AND TIPO=?");
         statement = prepare(buffer.toString());
      }

      statement.setObject(1,value);

      // Se recorre la lista de tipos: basta con uno si no es 'all',
      // deben existir todos si lo es
      iter = tipos.iterator();
      // With types [A, B] and all false, a miss on A and a hit on B returns true; with all true
      // the miss on A returns false at once. An empty list returns the all flag itself.
      while(iter.hasNext())
      {
         statement.setObject(2,iter.next());

         ResultSet rs = statement.executeQuery();
         if (rs.next())
         {
            if (!all)
            {
               // Basta con encontrar el primero
               return true;
            }
            continue;
         }

         if (all)
         {
            // Falta uno de los tipos requeridos
            return false;
         }
      }

      // Recorrida toda la lista: se han encontrado todos si es 'all',
      // ninguno en caso contrario
      return all;
   }

   @Override
   public SQLRow nextRow()
   {
      // The row is returned only once after each execute, then null, which ends the result.
      boolean check = pendingResult;
      pendingResult = false;
      return check? resultRow:null;
   }

   @Override
   public void close()
   {
      closeQuietly(statement);
      statement = null;
   }
}
