/*
 * Streams a client listing in which each client row is followed by its classification rows and
 * then by its follow-up log rows, all sharing one row type. execute builds and runs the client
 * query from a filter map, and only prepares the two per-client queries. nextRow moves the client
 * cursor one client at a time and rebinds those queries to that client's CODIGO. Classification
 * rows are queued at once in pendingRows. The follow-up cursor is registered in subQueries and
 * read one row per call. So the output order comes from nextRow checking the queue first, then the
 * sub-query, then the next client.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class ClientDetailQuery extends Procedure
{
   /**
    * The last two queries stay null when their filter flag is off, and emitClassifications and
    * emitSecurityLog check for that.
    */
   private SQLQuery clientQuery, classQuery, securityQuery;
   /**
    * Client column names in registration order. The same list builds the SELECT list and drives
    * the per-row copy in emitClientRow, so the two stay aligned.
    */
   private LinkedList columnNames = new LinkedList();
   /**
    * Open sub-query cursors, keyed by the TABLA value their rows carry. Insertion order decides
    * which one is drained first.
    */
   private LinkedHashMap subQueries = new LinkedHashMap();
   
   /**
    * The client columns followed by the classification and follow-up columns, so every output row
    * has all the fields and leaves the unused ones unset.
    */
   private final SQLRowType rowType = new SQLRowType();
   
   private LinkedList pendingRows = new LinkedList();
   
   public ClientDetailQuery()
   {
      // The second argument is a type code; 4, 1 and 91 coincide with the java.sql.Types codes for
      // INTEGER, CHAR and DATE.
      addColumn("CODIGO",4);
      addColumn("NOMBREF",1);
      addColumn("NOMBREC",1);
      addColumn("DOMICILIO",1);
      addColumn("DOMICILIO2",1);
      addColumn("CPOSTAL",1);
      addColumn("POBLACION",1);
      addColumn("PROVINCIA",1);
      addColumn("PAIS",1);
      addColumn("DNICIF",1);
      addColumn("TELEFONO",1);
      addColumn("FAX",1);
      addColumn("EMAIL",1);
      addColumn("WEB",1);
      addColumn("CONTACTO",1);
      addColumn("OBSERV",1);
      
      rowType.add("CLASIFIC_CODIGO",1);
      rowType.add("CLASIFIC_NOMBRE",1);
      rowType.add("TABLA",1);
      rowType.add("OPERCLISEG_FECHA",91);
      rowType.add("OPERCLISEG_OPERARIO",1);
      rowType.add("OPERCLISEG_CONCEPTO",1);
      rowType.add("OPERCLISEG_OBSERV",1);
   }
   
   private void addColumn(String name, int type)
   {
      this.columnNames.add(name);
      this.rowType.add(name,type);
   }
   
   @Override
   public void execute(XArray params)
   {
      // Discards cursors and buffered rows from any previous run before the new queries are built.
      close();
      
      setRowType(rowType);
      
      assert params.size() == 1;
      
      applyFilters((XMap)params.get(0));
   }            
   
   private void applyFilters(XMap filters)
   {
      // Only the client query is run here; the other two get their placeholder bound per client in
      // nextRow.
      buildClientQuery(filters);
      buildClassificationQuery(filters);
      buildSecurityQuery(filters);
   }
   
   private void buildClientQuery(XMap filters)
   {
      Integer operator = filters.getInteger("OPERARIO");
      Integer rangeFrom = filters.getInteger("INICIO");
      Integer rangeTo = filters.getInteger("FIN");
      Boolean filterAllTypes = filters.getBoolean("TIPTODOS");
      XArray filterTypes = (XArray)filters.get("TIPTIPOS");
      
      StringBuilder sb = new StringBuilder();
      StringBuilder sb2 = new StringBuilder();
      
      // sb receives the column list and sb2 the WHERE conditions, each condition prefixed with "
      // AND ".
      appendColumnsAndFilters(filters,sb,sb2);
      
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT "+sb+" FROM OPERCLIENTES");
      
      // Filtro por tipo de cliente:
      if (filterTypes != null)
      {
         // Adds a type-check function to the FROM list and its name as a condition. Its two
         // placeholders get the all-types flag and the type list after createQuery.
         sql.append(",TIPOS_COMPROBAR ('OPERCLITIPOS',");
         sql.append("'CLIENTE',CODIGO,?,?)");
         sb2.append(" AND TIPOS_COMPROBAR");
      }
      
      // Strips the first condition's leading " AND ", so " AND CPOSTAL>='08000'" becomes
      // "CPOSTAL>='08000'".
      if (sb2.length() > 0) sql.append(" WHERE "+sb2.substring(" AND ".length()));
      
      if (operator == null)
      {
         // Por código
         sql.append(" ORDER BY CODIGO");
      }
      else
      {
         // Un Operario
         sql.append(" ORDER BY OPERARIO,CODIGO INDEX OPERARIO="+operator);
      }

      // With operator 7, INICIO 10 and FIN 20 the query ends with "INDEX
      // OPERARIO=7,CODIGO>10,CODIGO<20". With no operator and INICIO=FIN=15 it ends with " INDEX
      // CODIGO=15".
      if (rangeFrom != null || rangeTo != null)
      {
         // Rango
         sql.append(operator == null ? " INDEX " : ",");
         if (rangeFrom != null && rangeFrom.equals(rangeTo))
         {
            sql.append("CODIGO="+rangeFrom);
         }
         else
         {
            if (rangeFrom != null)
            {
               sql.append("CODIGO>"+rangeFrom); // Estricto
               if (rangeTo != null) sql.append(',');
            }
            if (rangeTo != null)
               sql.append("CODIGO<"+rangeTo); // Estricto
         }
      }
      
      this.clientQuery = createQuery(sql.toString());
      
      if (filterTypes != null)
      {
         this.clientQuery.set(1,filterAllTypes);
         this.clientQuery.set(2,filterTypes);
      }
      
      this.clientQuery.run();
   }
   
   private void appendColumnsAndFilters(XMap filters, StringBuilder sb, StringBuilder sb2)
   {
      // Needs at least one registered column; the constructor registers sixteen.
      Iterator it = this.columnNames.iterator();
      sb.append((String)it.next());
      while (it.hasNext())
         sb.append(","+((String)it.next()));
      
      // Each filter value is quoted through escape. The postal code bounds are inclusive, unlike
      // the client code range.
      Object postCodeFrom, postCodeTo, countryCode;
      
      // (PARAMETROS de filtro)
      if ((postCodeFrom = filters.get("CPINI")) != null)
         sb2.append(" AND CPOSTAL>='"+escape(postCodeFrom)+"'");
      if ((postCodeTo = filters.get("CPFIN")) != null)
         sb2.append(" AND CPOSTAL<='"+escape(postCodeTo)+"'");
      if ((countryCode = filters.get("CODPAIS")) != null)
         sb2.append(" AND CODPAIS='"+escape(countryCode)+"'");   
   }
   
   // Duplica las comillas simples para usar el valor dentro de un literal SQL:
   private static String escape(Object value)
   {
      return String.valueOf(value).replace("'","''");
   }
   
   private void emitClientRow()
   {
      // Reads the client cursor's current row, so it must run before clientQuery.next().
      SQLRow row = newRow();
      
      Iterator it = this.columnNames.iterator();
      while (it.hasNext())
      {
         String columnName = (String)it.next();
         row.set(columnName,this.clientQuery.get(columnName));
      }
      
      addRow(row);
   }
   
   
   /**
    * Prepared only when CLASIFICACION is true. Its single placeholder is the client code, bound in
    * emitClassifications.
    */
   private void buildClassificationQuery(XMap filters)
   {
      Boolean wantClassification = filters.getBoolean("CLASIFICACION");
      if (wantClassification == null || !wantClassification.booleanValue())
         return;
   
      // Load classifications:
   
      StringBuilder sql = new StringBuilder();
      
      sql.append("SELECT TIPO,T.NOMBRE");
      sql.append(" FROM OPERCLITIPOS,TIPOSCLI T");
      sql.append(" WHERE TIPO=T.CODIGO");
   
      sql.append(" ORDER BY CLIENTE");
      sql.append(" INDEX CLIENTE=?");
   
      this.classQuery = createQuery(sql.toString());
   }
   
   private void emitClassifications()
   {
      if (this.classQuery == null)
         return;
      
      // Volcar Clasificaciones (Uno para uno):
      this.classQuery.set(1,this.clientQuery.get("CODIGO"));
      // Re-run for every client. All its rows are queued at once behind the client row, so they
      // come before any follow-up row.
      this.classQuery.run();
      // hasNext tells whether the cursor sits on a row; each row is read before next() moves past
      // it.
      while(this.classQuery.hasNext())
      {
         SQLRow row = newRow();
         
         row.set("CLASIFIC_CODIGO",this.classQuery,"TIPO");
         row.set("CLASIFIC_NOMBRE",this.classQuery,"T.NOMBRE");
         
         addRow(row);
         
         this.classQuery.next();
      }
   }
   
   private void addRow(SQLRow row)
   {
      this.pendingRows.add(row);
   }
   
   private void putSubQuery(String columnName, SQLQuery query)
   {
      this.subQueries.put(columnName,query);
   }
   
   /**
    * Rows come newest first. FECHASEG adds a strict upper date bound to the index clause.
    */
   private void buildSecurityQuery(XMap filters)
   {
      Boolean wantSecurity = filters.getBoolean("OPERCLISEG");
      if (wantSecurity == null || !wantSecurity.booleanValue())
         return;
      
      StringBuilder sql = new StringBuilder();
      
      sql.append("SELECT FECHA,O.NOMBREF,T.NOMBRE,OBSERV ");
      sql.append("FROM OPERCLISEG,CONTACTOS O,SEGTIPOS T ");
      sql.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
      sql.append("AND SEGTIPO=T.CODIGO ");
      sql.append("ORDER BY CLIENTE DESC,FECHA DESC,LINEA DESC ");
      sql.append("INDEX CLIENTE=?");
      
      XDate securityDate = (XDate)filters.get("FECHASEG");
      if (securityDate != null) sql.append(",FECHA<'"+securityDate+"'");
      
      this.securityQuery = createQuery(sql.toString());
   }
   
   /**
    * The follow-up cursor is not read here: once registered, nextRow returns one of its rows per
    * call after the queued rows are gone.
    */
   private void emitSecurityLog()
   {
      if (this.securityQuery == null)
         return;
      
      this.securityQuery.set(1,this.clientQuery.get("CODIGO"));
      securityQuery.run();
      
      putSubQuery("OPERCLISEG",securityQuery);
   }
   
   private SQLRow buildSecurityRow(String subTable) throws SQLException
   {
      if ("OPERCLISEG".equals(subTable))
      {
         SQLRow row = newRow();
         if (!this.securityQuery.hasNext())
            return row;
         row.set("OPERCLISEG_FECHA",this.securityQuery,"FECHA");
         row.set("OPERCLISEG_OPERARIO",this.securityQuery,"O.NOMBREF");
         row.set("OPERCLISEG_CONCEPTO",this.securityQuery,"T.NOMBRE");
         row.set("OPERCLISEG_OBSERV",this.securityQuery,"OBSERV");
         
         return row;
      }
      
      // Only OPERCLISEG is known; any other table name aborts with SQLException.
      throw new SQLException("No se ha leído la tabla: "+subTable);
   }
   
   @Override
   public final SQLRow nextRow() throws SQLException
   {
      if (!this.pendingRows.isEmpty())
         return (SQLRow)this.pendingRows.removeFirst();
      
      if (!this.subQueries.isEmpty())
      {
         // Takes the first sub-query in insertion order; only one is drained at a time.
         String subTable = (String)((Map.Entry)(this.subQueries.entrySet().iterator().next())).getKey();
         
         SQLQuery query = (SQLQuery)this.subQueries.get(subTable);
         // A sub-query whose cursor is at its end is removed and yields no row.
         if (!query.hasNext()) this.subQueries.remove(subTable);
         else
         {
            SQLRow row = buildSecurityRow(subTable);
            // Only sub-query rows carry TABLA, which separates them from client and classification
            // rows.
            row.set("TABLA",subTable);
            
            query.next();
            return row;
         }
      }
      
      // Also reached in the same call that removed an exhausted sub-query. The client cursor moves
      // on only after the dependent queries have been bound to its CODIGO.
      if (this.pendingRows.isEmpty() && this.clientQuery.hasNext())
      {
         // Fila de Cliente:
         emitClientRow();
         // Clasificaciones del Cliente:
         emitClassifications();
         // Líneas de OPERCLISEG del Cliente:
         emitSecurityLog();
         
         this.clientQuery.next();
      }
      
      // null once the client cursor is exhausted and nothing is queued, which ends the stream.
      return this.pendingRows.isEmpty() ? null : (SQLRow)this.pendingRows.removeFirst();
   }
   
   @Override
   public void close()
   {
      closeQuietly(this.clientQuery);
      // Nulling matters: if the next execute leaves a flag off, the emit methods see null rather
      // than a closed cursor from the previous run.
      this.clientQuery = null;
      closeQuietly(this.classQuery);
      this.classQuery = null;
      closeQuietly(this.securityQuery);
      this.securityQuery = null;
      this.pendingRows.clear();
      this.subQueries.clear();
   }
}
