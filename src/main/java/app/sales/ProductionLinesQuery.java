/*
 * Lists production orders with their entry (FABRICENT) and exit (FABRICSAL) lines, optionally
 * valued, broken down by item series and location, or summarised. execute reads a fixed-order
 * parameter list, runs the main order query and prepares the two line queries. Each line query's
 * three placeholders take the current order's ANYO, SERIE and NUMERO. For each order that nextRow
 * reads, processCurrentRow groups its lines into entryRows and exitRows, then queues a header row
 * followed by the grouped lines. In summary mode no headers are queued and the groups are not
 * cleared per order, so line totals add up across all orders and are flushed once at the end.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class ProductionLinesQuery extends Procedure
{
   // Consulta Preparada:
   private PreparedStatement statement, entryStatement, exitStatement;
   /**
    * Main order cursor; nextRow advances it, and loadLines reads its current row.
    */
   private ResultSet result;
   
   /**
    * Created on first use by matchesArticleType.
    */
   private ExistenceChecker typeFilter;
   
   // Variables auxiliares para recordar parámetros de la consulta:
   private boolean filterEntries, filterExits;
   /**
    * Type lists for entry and exit lines; null means no type filter.
    */
   private XArray  entryFilter, exitFilter;
   /**
    * When hasEntryFilters or hasExitFilters is set, an order is listed only if it has at least one
    * matching line of that kind.
    */
   private boolean summaryOnly, // Resumido
                   includeEntries, includeExits, // Líneas a incluir
                   hasCostType, materialCost, // Valoración
                   withSeries, // Artículos con series
                   withStorage, // Con ubicación
                   hasEntryFilters, hasExitFilters; // Hay filtros de artículo, familia, almacén o tipo
   
   /**
    * Grouped lines keyed by buildRowKey; the TreeMap returns them ordered by item code, then
    * series and date.
    */
   private TreeMap entryRows = new TreeMap();
   private TreeMap exitRows = new TreeMap();
   
   private LinkedList pendingRows = new LinkedList();
   
   /**
    * Codes 4, 91, 92, 1 and 3 coincide with the java.sql.Types codes for INTEGER, DATE, TIME, CHAR
    * and DECIMAL.
    */
   private static final SQLRowType ROW_TYPE = new SQLRowType();

   static
   {
      ROW_TYPE.add("ANYO",4);
      ROW_TYPE.add("NUMERO",4);
      ROW_TYPE.add("FECHA",91);
      ROW_TYPE.add("HORA",92);
      ROW_TYPE.add("SERIE",1);
      ROW_TYPE.add("SITUACION",1);
      ROW_TYPE.add("FECHAFIN",91);
      ROW_TYPE.add("HORAFIN",92);
      ROW_TYPE.add("OPERARIO",4);
      ROW_TYPE.add("NOMBRE",1);
      ROW_TYPE.add("OBSERV",1);
      ROW_TYPE.add("FABRICENT",1);
      ROW_TYPE.add("FABRICSAL",1);
      ROW_TYPE.add("DESCRIP",1);
      ROW_TYPE.add("ARTSERIE",1);
      ROW_TYPE.add("UBICACION",1);
      ROW_TYPE.add("FECHALIN",91);
      ROW_TYPE.add("UNIDADES",3);
      ROW_TYPE.add("UNIESTUDIO",3);
      ROW_TYPE.add("IMPORTE",3);
   }
   
   public ProductionLinesQuery()
   {
      // Define el Tipo de Fila (SQLRowType):
      setRowType(ROW_TYPE);
   }
   
   @Override
   public void execute(XArray params) throws SQLException
   {
      assert params.size() == 1;
      // The single parameter is a list of 29 values read strictly in this order; the final assert
      // checks that none are left over.
      Iterator it = ((XArray)params.get(0)).iterator();

      // Fichero:
      Integer  year = (Integer)it.next();
      String   series = (String)it.next();
      Integer  numOrderFrom = (Integer)it.next();
      Integer  numOrderTo = (Integer)it.next();
      XDate    dateOrderFrom = XDate.get(it.next());
      XDate    dateOrderTo = XDate.get(it.next());
      XDate    dateEndFrom = XDate.get(it.next());
      XDate    dateEndTo = XDate.get(it.next());
      boolean  estimation = ((Boolean)it.next()).booleanValue();
      boolean  current = ((Boolean)it.next()).booleanValue();
      boolean  finished = ((Boolean)it.next()).booleanValue();
      // Selección:
      this.includeEntries = ((Boolean)it.next()).booleanValue();
      this.includeExits = ((Boolean)it.next()).booleanValue();
      this.withSeries = ((Boolean)it.next()).booleanValue();
      this.withStorage = ((Boolean)it.next()).booleanValue();
      this.summaryOnly = ((Boolean)it.next()).booleanValue();
      
      if (this.summaryOnly) this.withSeries = false; // Ojo: en resumido no desglosa las series
      
      // Articulos: (fabricados/consumidos)
      String   entryItemFrom = (String)it.next();
      String   entryItemTo = (String)it.next();
      String   entryFamily = (String)it.next();
      Integer  entryWarehouse = (Integer)it.next();
      String   entryValuation = (String)it.next();
      String   exitItemFrom = (String)it.next();
      String   exitItemTo = (String)it.next();
      String   exitFamily = (String)it.next();
      Integer  exitWarehouse = (Integer)it.next();
      
      // A null valuation leaves IMPORTE unset. "M" makes the entry cost come first from the line's
      // own PCOSTE.
      this.hasCostType = entryValuation != null;
      this.materialCost = "M".equals(entryValuation);
      
      // Tipos:
      this.filterEntries = ((Boolean)it.next()).booleanValue();
      this.entryFilter = (XArray)it.next();
      this.filterExits = ((Boolean)it.next()).booleanValue();
      this.exitFilter = (XArray)it.next();
      
      assert !it.hasNext();
      
      // Called only after all parameters are read; the three calls below then rebuild everything.
      close();

      // Una fabricación concreta:
      if (year != null && series != null && numOrderFrom != null && numOrderFrom.equals(numOrderTo))
      {
         // A single order (year, series, and equal first and last numbers) ignores every date
         // bound and every status filter.
         dateOrderFrom =
         dateOrderTo =
         dateEndFrom =
         dateEndTo = null;
         
         current = estimation = finished = true;
      }
      
      buildMainQuery(year,series,numOrderFrom,numOrderTo,dateOrderFrom,dateOrderTo,dateEndFrom,dateEndTo,estimation,current,finished);
      prepareEntryQuery(entryItemFrom,entryItemTo,entryFamily,entryWarehouse,entryValuation);
      prepareExitQuery(exitItemFrom,exitItemTo,exitFamily,exitWarehouse);
   }
   
   private void buildMainQuery(Integer year, String series, Integer numOrderFrom, Integer numOrderTo, XDate dateOrderFrom, XDate dateOrderTo,
                               XDate dateEndFrom, XDate dateEndTo, boolean estimation, boolean current, boolean finished) throws SQLException
   {
      StringBuilder sb = new StringBuilder();
      
      sb.append("SELECT ANYO,SERIE,NUMERO,FECHA,HORA,SITUACION,");
      sb.append("FECHAFIN,HORAFIN,OPERARIO,C.NOMBREF,OBSERV ");
      sb.append("FROM FABRICACION,CONTACTOS C ");
      // '*=' is an outer join on the operator contact, so orders with no matching contact are
      // still listed.
      sb.append("WHERE 'O'*=C.TIPO AND OPERARIO*=C.CODIGO");
      
      // With a year, the date bounds go into WHERE. The series goes into WHERE only when there are
      // no date bounds, and it also goes into the INDEX clause below.
      if (year != null)
      {
         if (dateOrderFrom != null)
            sb.append(" AND FECHA>='"+dateOrderFrom.getDMY()+"'");
         
         if (dateOrderTo != null)
            sb.append(" AND FECHA<='"+dateOrderTo.getDMY()+"'");
         
         if (series != null && dateOrderFrom == null && dateOrderTo == null) 
            sb.append(" AND SERIE='"+escape(series)+"'");
      }

      // Each excluded state removes one SITUACION code, the same codes getStatusCode turns into
      // labels.
      if (!estimation)
         sb.append(" AND SITUACION<>'0'");
      if (!current)
         sb.append(" AND SITUACION<>'1'");
      if (!finished)
         sb.append(" AND SITUACION<>'2'");
      
      // Las fabricaciones sin fecha de fin también se incluyen:
      if (dateEndFrom != null)
         sb.append(" AND (FECHAFIN=NULL OR FECHAFIN>='"+dateEndFrom+"')");
      if (dateEndTo != null)
         sb.append(" AND (FECHAFIN=NULL OR FECHAFIN<='"+dateEndTo+"')");
      
      // Without a year, the index follows the order date if it is bounded, else the series, else
      // the natural key order.
      if (year == null)
      {
         if ((dateOrderFrom != null || dateOrderTo != null))
         {
            // Preferencia por fecha:
            sb.append(" ORDER BY FECHA,ANYO,SERIE,NUMERO INDEX ");
            if (dateOrderFrom != null) sb.append("FECHA>'"+dateOrderFrom+"'");
            if (dateOrderTo != null) 
            {
               // With both bounds, two strict FECHA conditions are joined by a comma.
               if (dateOrderFrom != null) sb.append(',');
               sb.append("FECHA<'"+dateOrderTo+"'"); // Menor estricto
            }
         }
         else if (series != null)
         {
            // Preferencia por serie:
            sb.append(" ORDER BY ANYO,SERIE,NUMERO");
            sb.append(" INDEX SERIE='"+escape(series)+"'");
         }
         else // Ordenación natural
         {
            sb.append(" ORDER BY ANYO,SERIE,NUMERO");
         }
      }
      else
      {
         // Preferencia por año más serie, más rango de números de fabricación:
         sb.append(" ORDER BY ANYO,SERIE,NUMERO INDEX ANYO="+year);
         // With series 'B' and numbers 10 to 20 the clause continues
         // ",SERIE='B',NUMERO>10,NUMERO<20". The number bounds apply only when a series is given.
         if (series != null)
         {
            sb.append(",SERIE='"+escape(series)+"'");
            
            if (numOrderFrom != null)
               sb.append(",NUMERO>"+numOrderFrom);
            
            if (numOrderTo != null)
               sb.append(",NUMERO<"+numOrderTo);
         }
      }
      
      // The main query has no placeholders and runs at once; the line statements are only
      // prepared.
      this.statement = prepare(sb.toString());
      this.result = this.statement.executeQuery();
   }
   
   // Duplica las comillas simples para usar el valor dentro de un literal SQL:
   private static String escape(String value)
   {
      return value.replace("'","''");
   }
   
   // Completa la consulta de líneas: columnas extra, tablas, filtros y orden
   private void appendLineFilters(String table, String itemFrom, String itemTo, Integer warehouse, String family, StringBuilder sb)
   {
      // Storage columns come after the valuation columns, which is what the column positions
      // computed in loadLines assume.
      if (withStorage)
      {
         // ubicacion art. (extra)
         sb.append(",M.UBICACION");
         if (!summaryOnly && withSeries)
         {
            // ubicacion n/s (extra)
            sb.append(",S.UBICACION");
         }

      }
      
      // appendJoin inserts text just before FROM, so it can add columns. appendWhere inserts text
      // after the table list, just before WHERE.
      appendJoin(table,sb);

      sb.append(" FROM "+table+",ARTICULOS A,ARTSERIES S");
      if (withStorage)
      {
         sb.append(",ARTICALM M");
      }

      appendWhere(table,sb);
      
      sb.append(" WHERE ARTICULO=A.CODIGO"); // Join de artículos
      // Series and storage are outer joins, so lines with no series or location row still appear,
      // with nulls.
      sb.append(" AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE"); // Join de series
      if (withStorage) sb.append(" AND ARTICULO*=M.ARTICULO AND ALMACEN*=M.ALMACEN");

      if (family != null)
      {
         sb.append(" AND A.FAMILIA='"+escape(family)+"'");
      }
      if (warehouse != null)
      {
         sb.append(" AND ALMACEN="+warehouse);
      }

      sb.append(" ORDER BY ANYO,SERIE,NUMERO,ARTICULO");
      // The placeholders are bound per order in loadLines; the item bounds are strict.
      sb.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
      if (itemFrom != null)
         sb.append(",ARTICULO>'"+escape(itemFrom)+"'");
      if (itemTo != null)
         sb.append(",ARTICULO<'"+escape(itemTo)+"'");
   
   }
   
   private void prepareEntryQuery(String itemFrom, String itemTo, String family, Integer warehouse, String valuation)
   {
      StringBuilder sb = new StringBuilder();
      
      sb.append("SELECT ARTICULO,A.NOMBRE,");
      sb.append("ARTSERIE,FECHA,UNIDADES,UNIESTUDIO");
      
      // "C" adds the series and article cost, "M" adds the line's PCOSTE as well, and "V" adds the
      // series and article sale price. A null valuation adds nothing.
      if ("C".equals(valuation))
      {
         sb.append(",S.PCOSTE,A.COSTEBRUTO+A.COSTEFIJO");
      }
      else if ("M".equals(valuation))
      {
         sb.append(",S.PCOSTE,A.COSTEBRUTO+A.COSTEFIJO,PCOSTE");
      }
      else if ("V".equals(valuation))
      {
         sb.append(",S.PVENTA,A.PVENTA1");
      }
      else
         assert valuation == null;
      
      appendLineFilters("FABRICENT",itemFrom,itemTo,warehouse,family,sb);

      this.entryStatement = prepare(sb.toString());

      // A type list counts as a filter, so an order with no entry line of a listed type is
      // dropped.
      this.hasEntryFilters = family != null || warehouse != null || itemFrom != null || itemTo != null || this.entryFilter != null;
   }
   
   private void prepareExitQuery(String itemFrom, String itemTo, String family, Integer warehouse)
   {
      StringBuilder sb = new StringBuilder();
      
      sb.append("SELECT ARTICULO,A.NOMBRE,");
      sb.append("ARTSERIE,FECHA,UNIDADES,UNIESTUDIO,");
      // Exit lines always carry two cost columns, so loadLines keeps their positions even when
      // IMPORTE is not computed.
      sb.append("S.PCOSTE,A.COSTEBRUTO+A.COSTEFIJO");
   
      appendLineFilters("FABRICSAL",itemFrom,itemTo,warehouse,family,sb);

      this.exitStatement = prepare(sb.toString());

      this.hasExitFilters = (family != null || warehouse != null || itemFrom != null || itemTo != null || this.exitFilter != null);
   }

   /**
    * Hooks with no behaviour here, for subclasses: appendJoin and appendWhere get the line table
    * and the query text being built. fillExtra gets each new grouped row when series are broken
    * down.
    */
   protected void appendJoin(String lineTable, StringBuilder sb)
   {
   }

   protected void appendWhere(String lineTable, StringBuilder sb)
   {
   }
   
   protected void fillExtra(SQLRow row, ResultSet rs)
   {
   }
   
   // Comprueba los tipos del artículo:
   private boolean matchesArticleType(String itemCode, boolean otherTypes, XArray types) throws SQLException
   {
      // A null type list accepts every item without a database lookup.
      if (types == null)
         return true;
            
      // Recuperar tipos del articulo desde la base de datos:
      if (typeFilter == null)
      {
         typeFilter = new ExistenceChecker();
         typeFilter.attach(this);
      }
      
      return typeFilter.checkExists("ARTTIPOS",
                                    "ARTICULO",itemCode,
                                    otherTypes,
                                    types);
   }   

   private void processCurrentRow() throws SQLException
   {
      // Both kinds are loaded before anything is queued, because each kind's inclusion depends on
      // whether the other kind has matching lines.
      loadLines(this.entryStatement,this.entryRows,this.filterEntries,this.entryFilter,this.includeEntries);
      loadLines(this.exitStatement,this.exitRows,this.filterExits,this.exitFilter,this.includeExits);
      
      // With an entry family filter and no exit filter, an order whose entry lines all belong to
      // other families loads no entry rows and yields no header.
      if (!this.summaryOnly && 
          (!hasEntryFilters || !entryRows.isEmpty()) &&
          (!hasExitFilters || !exitRows.isEmpty()))
      {
         SQLRow row = newRow();
         
         row.set("ANYO",this.result);
         row.set("NUMERO",this.result);
         row.set("FECHA",this.result);
         row.set("HORA",this.result);
         row.set("SERIE",this.result);
         row.set("SITUACION",getStatusCode());
         row.set("FECHAFIN",this.result);
         row.set("HORAFIN",this.result);
         row.set("OPERARIO",this.result);
         row.set("NOMBRE",this.result,"C.NOMBREF");
         row.set("OBSERV",this.result);
         
         // The header goes first; flushGroups then appends the entry rows, followed by the exit
         // rows.
         this.pendingRows.add(row);
         
         flushGroups();
      }
   }
   
   private String getStatusCode() throws SQLException
   {
      String sitcfab = this.result.getString("SITUACION");
      
      // Any code other than '0', '1' or '2' aborts the listing with SQLException.
      if      ("0".equals(sitcfab)) return "Est";
      else if ("1".equals(sitcfab)) return "Cur";
      else if ("2".equals(sitcfab)) return "Fin";
      else
         throw new SQLException();
   }
   
   private void loadLines(PreparedStatement lineStatement, TreeMap infoRows, boolean otherTypes, XArray types, boolean withArticles) throws SQLException
   {
      // In summary mode the map is kept, so the same key in later orders adds to the existing
      // totals.
      if (!this.summaryOnly) infoRows.clear();
      
      int param = 1;
      lineStatement.setObject(param++,this.result.getObject("ANYO"));
      lineStatement.setObject(param++,this.result.getObject("SERIE"));
      lineStatement.setObject(param++,this.result.getObject("NUMERO"));
      
      ResultSet rs = lineStatement.executeQuery();
      // Positions follow the SELECT lists. For entries with "C" or "V", and for all exits: costs 7
      // and 8, storage 9 and 10, and matImpCol is 7. For entries with "M": PCOSTE at 9 is
      // matImpCol and storage moves to 10 and 11. For entries with no valuation, the cost
      // positions collapse onto 7 without advancing, so storage is at 7 and 8.
      int col = 1, itemCol = col++, descripCol = col++, artSeriesCol = col++, dateCol = col++,  
          unitsCol = col++, staUnitsCol = col++,
          pcosteCol = (this.hasCostType || lineStatement != this.entryStatement) ? col++ : col,
          pcosArtCol = (this.hasCostType || lineStatement != this.entryStatement) ? col++ : col,
          matImpCol = (this.materialCost && lineStatement == this.entryStatement) ? col++ : pcosteCol,
          ubicaArtCol = col++, ubicaSerieCol = col++;
      
      while (rs.next())
      {
         String itemCode = rs.getString(itemCol);
         // Without a series breakdown, series and date stay null, so all lines of an item merge
         // under the bare item code.
         String artSeries = (this.withSeries ? rs.getString(artSeriesCol) : null);
         XDate dateSerie = (this.withSeries ? (XDate)rs.getObject(dateCol) : null);
         
         if (!matchesArticleType(itemCode,otherTypes,types))
            continue;
         
         BigDecimal units = rs.getBigDecimal(unitsCol);
         BigDecimal amount = null;
         // For example, 3 units at a unit cost of 1.235 give 3.705, rounded HALF_UP to 3.71.
         if (this.hasCostType)
            amount = units.multiply(readUnitCost(rs,pcosteCol,pcosArtCol,matImpCol)).setScale(2,RoundingMode.HALF_UP);
      
         String key = buildRowKey(itemCode,artSeries,dateSerie);
         
         SQLRow row = (SQLRow)infoRows.get(key);
         if (row == null)
         {
            row = newRow();
            infoRows.put(key,row);
            
            // When this kind is not listed, a zero row only marks that the order has such lines,
            // and the loop stops as soon as that marker is created.
            if (!withArticles)
            {
               // Sólo se marca que hay líneas:
               row.set("UNIDADES",Amounts.ZERO);
               row.set("UNIESTUDIO",Amounts.ZERO);
               row.set("IMPORTE",Amounts.ZERO);
               break;
            }
            
            if (lineStatement == this.entryStatement)
               row.set("FABRICENT",itemCode);
            else if (lineStatement == this.exitStatement)
               row.set("FABRICSAL",itemCode);
            else
               throw new SQLException();
            
            row.set("DESCRIP",rs.getString(descripCol));
            row.set("ARTSERIE",artSeries);
            row.set("UNIDADES",rs.getBigDecimal(unitsCol));
            row.set("FECHALIN",dateSerie);
            row.set("UNIESTUDIO",rs.getBigDecimal(staUnitsCol));
            row.set("IMPORTE",amount);
            
            if (withStorage)
            {
               // se busca en primero el codigo
               // en las series y si no lo está se busca en el articulo
               if (!summaryOnly && this.withSeries) row.set("UBICACION",rs.getString(ubicaSerieCol));
               // The series location wins. The item's warehouse location fills in when the series
               // has none or series are not broken down.
               if (row.isNull("UBICACION"))
                  row.set("UBICACION",rs.getString(ubicaArtCol));
            }
            
            if (this.withSeries)
               fillExtra(row,rs); // Hook para las clases derivadas.
         }
         else
         {
            // Later lines with an existing key add their quantities into the group row; IMPORTE is
            // added only when it was computed.
            row.add("UNIDADES",units);
            row.add("UNIESTUDIO",rs.getBigDecimal(staUnitsCol));
            if (this.hasCostType)
               row.add("IMPORTE",amount);
         }
      }
   }
   
   /**
    * Item "AB12" with series "S1" gives "AB12" padded with spaces to 15 characters, then "S1"
    * padded to 30, then the date text. The padding keeps TreeMap order by item, then series. Codes
    * longer than the padding width are not cut.
    */
   private String buildRowKey(String itemCode, String artSeries, XDate dateSerie)
   {
      if (artSeries == null)
         return itemCode;
      else
      {
         StringBuilder sb = new StringBuilder(40);
         sb.append(itemCode);
         while (sb.length() < 15) sb.append(' ');
         sb.append(artSeries);
         if (dateSerie != null)
         {
            while (sb.length() < 30) sb.append(' ');
            sb.append(dateSerie);
         }
         return sb.toString();
      }
   }
   
   /**
    * Moves on when a value is null or zero: the material column first, then the series cost or
    * price, then the article value. For valuations other than "M" the first two reads hit the same
    * column.
    */
   private BigDecimal readUnitCost(ResultSet rs, int pcosteCol, int pcosArtCol, int matImpCol) throws SQLException
   {
      BigDecimal amount = rs.getBigDecimal(matImpCol);
      if (amount == null || amount.signum() == 0)
         amount = rs.getBigDecimal(pcosteCol);
      if (amount == null || amount.signum() == 0)
         amount = rs.getBigDecimal(pcosArtCol);
      return amount;
   }
   
   private void flushGroups()
   {
      if (includeEntries)
      {
         // Entry rows are kept unless exit filters exist and no exit line matched; exit rows
         // follow the mirror rule. Summary mode skips both checks.
         if (summaryOnly || !this.hasExitFilters || !this.exitRows.isEmpty())
            this.pendingRows.addAll(this.entryRows.values());
      }
      if (includeExits)
      {
         if (summaryOnly || !this.hasEntryFilters || !this.entryRows.isEmpty())
            this.pendingRows.addAll(this.exitRows.values());
      }
      
      // Clearing here queues each group only once. In summary mode this runs only when the main
      // cursor is exhausted.
      this.entryRows.clear();
      this.exitRows.clear();
   }
   
   @Override
   public SQLRow nextRow() throws SQLException
   {
      // A loop, because an order that fails the line filters, or any order in summary mode, queues
      // no rows.
      while (this.pendingRows.isEmpty())
      {
         if (!this.result.next())
         {
            // In summary mode, this is where all the accumulated groups are queued.
            flushGroups();
            
            if (this.pendingRows.isEmpty())
               return null;
            else
               return (SQLRow)this.pendingRows.removeFirst();
         }
            
         processCurrentRow();
      }
      
      return (SQLRow)this.pendingRows.removeFirst();
   }
   
   @Override
   public void close()
   {
      // Under JDBC, closing a statement also closes its ResultSet, so result is only dropped.
      closeQuietly(this.statement);
      this.statement = null;
      this.result = null;
      
      closeQuietly(this.entryStatement);
      this.entryStatement = null;
      
      closeQuietly(this.exitStatement);
      this.exitStatement = null;
      
      closeQuietly(this.typeFilter);
      
      this.entryRows.clear();
      this.exitRows.clear();
      
      this.pendingRows.clear();
   }
}
