package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Consulta de stock por artículos o ubicaciones.
 */
public class StockQuery extends Procedure {

   /**
    * Variables para los parámetros de ejecución.
    */
   private SQLQuery articles, locations, serials;
   private PreparedStatement locationStatement;
   private SQLRow currentRow;
   private Integer warehouse;
   private BigDecimal unitsPerBox;
   private boolean serialMode, includeEmpty;
   private Boolean withSerialType;

   /**
    * Expects exactly ten parameters in this order: from code, to code, family, warehouse,
    * include-empty flag, serial flag, serial-type filter, sort criterion, required-types flag and
    * types. Both flags are unboxed, so they must not be null.
    */
   @Override
   public void execute(XArray paráms) throws SQLException {
      Iterator i = paráms.iterator();
      String desde = (String)i.next(), hasta = (String)i.next(), familia = (String)i.next();
      warehouse = (Integer)i.next();
      includeEmpty = (Boolean)i.next();
      serialMode   = (Boolean)i.next();
      // Si está a null, no filtra por tipo de series, si no será true o false
      withSerialType = (Boolean)i.next();
      // Criterio de ordenación
      String ordenar = (String)i.next();
      // Restricción por tipos
      Boolean necesarios = (Boolean)i.next();
      XArray tipos = (XArray)i.next();
      assert !i.hasNext();

      // Limpia variables antes de asignar.
      close();

      // The row layout is chosen before any query runs. A criterion other than CODIGO, NOMBRE or
      // UBICACION opens no query, so next() returns null at once.
      defineRowType(ordenar);
      if ( ordenar.equals("CODIGO") || ordenar.equals("NOMBRE") )
         queryArticles(desde, hasta, familia, ordenar, necesarios, tipos);
      else if ( ordenar.equals("UBICACION") )
         queryLocations(desde, hasta, familia, necesarios, tipos);
   }

   /**
    * Only the article-ordered layouts carry the family columns; rows sorted by location have none.
    * The single row built here is reused for every row next() returns.
    */
   private void defineRowType(String criterio) {
      SQLRowType t = new SQLRowType();
      if ( criterio.equals("CODIGO") || criterio.equals("NOMBRE") ) {
         t.add("FAMILIA",  1);
         t.add("F.NOMBRE", 1);
      }
      t.add("CODIGO",    1);
      t.add("NOMBRE",    1);
      t.add("UBICACION", 1);
      t.add("SERIE",     1);
      t.add("STOCKCAJ",  4);
      t.add("STOCKUNI",  3);
      currentRow = createRow(t);
   }

   /**
    * Placeholders are numbered in text order. 1 is the warehouse for STOCK_CALCULAR, 2 and 3 are
    * the type check when types are given, and then come the collected values, WHERE values before
    * INDEX values.
    */
   private void queryArticles(String desde, String hasta,
                              String familia, String criterio,
                              Boolean necesarios, XArray tipos) throws SQLException {
      StringBuilder sql = new StringBuilder();
      ArrayList<String> valores = new ArrayList<String>();
      sql.append("SELECT FAMILIA,F.NOMBRE,CODIGO,NOMBRE,");
      sql.append("UNICAJA,OCULTO,A.STOCKCAJ,A.STOCKUNI ");
      sql.append("FROM ARTICULOS,FAMILIAS F");
      sql.append(",STOCK_CALCULAR (CODIGO,?) A");
      if (tipos != null) {
         // Los artículos consultan restricción por tipo con la tabla de artículos.
         sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
      }
      // Une cada artículo con su familia y excluye los ocultos.
      sql.append(" WHERE FAMILIA=F.CODIGO AND PSTOCKN<>NULL AND NOT OCULTO");
      if (criterio.equals("NOMBRE") && familia != null) {
         // Con orden por nombre dentro de una familia, el intervalo de códigos se filtra aquí
         if (desde != null) {
            sql.append(" AND CODIGO>=?");
            valores.add(desde);
         }
         if (hasta != null) {
            sql.append(" AND CODIGO<=?");
            valores.add(hasta);
         }
      }
      if (tipos != null) {
         sql.append(" AND TIPOS_COMPROBAR");
      }
      // In serial mode stock is not filtered in SQL; next() decides after looking at the article's
      // serials.
      if (!serialMode) {
         if (includeEmpty) sql.append(" AND (A.STOCKUNI<>0 OR NOT OCULTO)");
         else sql.append(" AND A.STOCKUNI>0");
      }
      // Null leaves the serial type unfiltered.
      if (withSerialType != null) {
         if (withSerialType) {
            sql.append(" AND SERTIP<>NULL");
         } else {
            sql.append(" AND SERTIP=NULL");
         }
      }
      // Ordena por familia
      sql.append(" ORDER BY FAMILIA,");
      if ( criterio.equals("NOMBRE") ) sql.append("NOMBRE,");
      sql.append("CODIGO");
      // Filtro por familia y/o intervalo de artículos.
      ArrayList<String> filtro = new ArrayList<String>();
      if (familia != null) {
         filtro.add("FAMILIA=?");
         valores.add(familia);
      }
      // In every other case the code range goes into the INDEX clause instead, so each bound is
      // added in exactly one place.
      if ( criterio.equals("CODIGO") || familia == null ) {
         if (desde != null) {
            filtro.add("CODIGO>?");
            valores.add(desde);
         }
         if (hasta != null) {
            filtro.add("CODIGO<?");
            valores.add(hasta);
         }
      }
      // Example: family F1 and from code A with CODIGO ordering give " INDEX FAMILIA=?,CODIGO>?".
      // With no filters no INDEX clause is added.
      for (int i = 0; i < filtro.size(); i++) {
         sql.append((i == 0)? " INDEX " : ",");
         sql.append( filtro.get(i) );
      }

      articles = createQuery(sql.toString());
      articles.set(1, warehouse);
      int n = 2;
      if (tipos != null) {
         articles.set(2, necesarios);
         articles.set(3, tipos);
         n = 4;
      }
      for (String valor : valores) {
         articles.set(n++, valor);
      }
      articles.run();

      // Esta consulta obtiene la ubicación del artículo en el almacén pasado por parámetro
      locationStatement = prepare
         ("SELECT UBICACION FROM ARTICALM WHERE ARTICULO=? AND ALMACEN=?");

      // Valor fijo de la consulta
      locationStatement.setObject(2, warehouse);
   }

   /**
    * Unlike the article query, hidden articles are not excluded here. Parameters follow text
    * order: type check first, then from, to and family, each only when given. The warehouse is
    * written into the INDEX text, not bound.
    */
   private void queryLocations(String desde, String hasta, String familia,
                               Boolean necesarios, XArray tipos) {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ARTICULO,A.NOMBRE,A.UNICAJA,A.OCULTO,");
      sql.append("STOCKUNI,STOCKCAJ,UBICACION ");
      sql.append("FROM ARTICALM,ARTICULOS A");
      if (tipos != null) {
         // Los artículos consultan restricción por tipo con la tabla de artículos.
         sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
      }
      // Une cada ubicación con su artículo
      sql.append(" WHERE ARTICULO=A.CODIGO AND A.PSTOCKN<>NULL");
      // Filtra por intervalo de artículos (si se ha pasado por parámetro :desde y :hasta)
      if (desde != null) sql.append(" AND ARTICULO>=?");
      if (hasta != null) sql.append(" AND ARTICULO<=?");
      // Filtra por familia (si se ha pasado la familia por parametro)
      if (familia != null) sql.append(" AND A.FAMILIA=?");
      if (tipos != null) {
         sql.append(" AND TIPOS_COMPROBAR");
      }
      if (!serialMode) {
         if (includeEmpty) sql.append(" AND (STOCKUNI<>0 OR NOT A.OCULTO)");
         else sql.append(" AND STOCKUNI>0");
      }
      sql.append(" ORDER BY ALMACEN,UBICACION,ARTICULO");
      // Filtra por almacén
      sql.append(" INDEX ALMACEN="+warehouse);

      locations = createQuery( sql.toString() );
      int n = 1;
      if (tipos != null) {
         locations.set(1, necesarios);
         locations.set(2, tipos);
         n = 3;
      }
      if (desde != null) locations.set(n++, desde);
      if (hasta != null) locations.set(n++, hasta);
      if (familia != null) locations.set(n++, familia);
      locations.run();
   }

   /**
    * The serial query is built once per open and re-run for each article. close() drops it, so the
    * next open rebuilds it with the current include-empty flag.
    */
   private void querySerials(String articleCode) {
      if (serials == null) {
         StringBuilder sql = new StringBuilder();
         sql.append("SELECT SERIE,STOCKUNI,STOCKCAJ FROM ARTSERALM ");
         if (!includeEmpty) sql.append("WHERE STOCKUNI<>0 ");
         sql.append("ORDER BY ARTICULO,ALMACEN,SERIE ");
         sql.append("INDEX ARTICULO=?,ALMACEN=?");
         serials = createQuery( sql.toString() );
      }
      serials.set(1, articleCode);
      serials.set(2, warehouse);
      serials.run();
   }

   @Override
   public SQLRow nextRow() throws SQLException {
      String codigo;
      BigDecimal unidades;
      Integer nCajas;
      boolean oculto;
      if (articles != null) {
         // Serials left from the previous article are drained before the next article is read.
         if ( fillSerialRow() ) {
            // Devuelve la siguiente serie del artículo encontrado en la iteracion anterior
            return currentRow;
         }
         while ( articles.hasNext() ) {
            // Procesa la consulta principal por artículos
            codigo = articles.getString("CODIGO");
            // unitsPerBox stays in a field because fillSerialRow uses it for the serials of this
            // same article; close() resets it.
            unitsPerBox = articles.getBigDecimal("UNICAJA");
            // Obtiene la ubicación de este artículo en el almacén pasado por parámetro
            locationStatement.setObject(1, codigo);
            ResultSet rl = locationStatement.executeQuery();
            String ubicacion = null;
            if ( rl.next() ) {
               // El artículo tiene ubicación
               ubicacion = rl.getString("UBICACION");
            }

            // Obtiene los datos del artículo a partir de la consulta principal
            // de artículos con el mismo resultSet.
            oculto = articles.getBoolean("OCULTO");
            // Every column of the article is read before articles.next() below moves the cursor.
            unidades = articles.getBigDecimal("A.STOCKUNI");
            nCajas = (unitsPerBox == null)?
               null : Integer.valueOf(articles.getInt("A.STOCKCAJ"));
            currentRow.set("FAMILIA",  articles);
            currentRow.set("F.NOMBRE", articles);
            currentRow.set("CODIGO",   codigo);
            currentRow.set("NOMBRE",   articles);
            currentRow.set("UBICACION",ubicacion);
            currentRow.setNull("SERIE");
            currentRow.set("STOCKCAJ", nCajas);
            currentRow.set("STOCKUNI", unidades);
            // Pasa al siguiente artículo para obtener sus datos en la próxima
            // iteración.
            articles.next();
            // In serial mode an article with serials does not get its own totals row. The first
            // serial overwrites SERIE, STOCKCAJ and STOCKUNI and keeps the article columns.
            if (serialMode) {
               // Consulta las series del artículo actual
               querySerials(codigo);
               // With no serials the article is dropped when its stock is zero and either empty
               // rows are excluded or it is hidden. A visible zero-stock article is kept when
               // includeEmpty is set.
               if ( fillSerialRow() ) {
                  // Devuelve la primera serie del artículo actual
                  return currentRow;
               }
               else if ( includeEmpty && unidades.signum() == 0 && oculto
                  || !includeEmpty && unidades.signum() == 0 ) {
                  // Sin series ni stock: se omite el artículo
                  continue;
               }
            }
            return currentRow;
         }
      }
      else if (locations != null) {
         if ( fillSerialRow() ) {
            // Devuelve la siguiente serie del artículo encontrado en la iteracion anterior
            return currentRow;
         }
         while ( locations.hasNext() ) {
            // Procesa la consulta principal por ubicaciones
            unitsPerBox = locations.getBigDecimal("A.UNICAJA");
            codigo = locations.getString("ARTICULO");
            unidades = locations.getBigDecimal("STOCKUNI");
            nCajas = locations.getInt("STOCKCAJ");
            oculto = locations.getBoolean("A.OCULTO");

            // Obtiene los datos a mostrar en el informe,
            // teniendo ya todos los datos seleccionados en la consulta principal.
            currentRow.set("CODIGO",    codigo);
            currentRow.set("NOMBRE",    locations, "A.NOMBRE");
            currentRow.set("UBICACION", locations);
            currentRow.setNull("SERIE");
            currentRow.set("STOCKCAJ",  BoxCalculator.computeBoxes(unidades, unitsPerBox, nCajas));
            currentRow.set("STOCKUNI",  unidades);
            locations.next();
            if (serialMode) {
               // Consulta las series del artículo actual.
               querySerials(codigo);
               if ( fillSerialRow() ) {
                  // Devuelve la primera serie del artículo actual.
                  return currentRow;
               }
               else if ( includeEmpty && unidades.signum() == 0 && oculto
                  || !includeEmpty && unidades.signum() == 0 ) {
                  // Sin series ni stock: se omite el artículo
                  continue;
               }
            }
            return currentRow;
         }
      }
      // Sin más filas
      return null;
   }

   /**
    * Fills only the serial columns of the shared row and keeps the article columns from the last
    * article row. Returns false when not in serial mode, before any serial query, or once the
    * serials are exhausted.
    */
   public boolean fillSerialRow() {
      // Si el informe tiene que mostrar las series
      // y la query de series ha devuelto resultados
      if (serialMode && serials != null && serials.hasNext()) {
         BigDecimal unidades = serials.getBigDecimal("STOCKUNI");
         int nCajas = serials.getInt("STOCKCAJ");
         currentRow.set("SERIE",    serials);
         currentRow.set("STOCKCAJ", BoxCalculator.computeBoxes(unidades, unitsPerBox, Integer.valueOf(nCajas)));
         currentRow.set("STOCKUNI", serials);
         serials.next();
         return true;
      }
      return false;
   }

   @Override
   public void close() {
      // Each query is released and nulled so open can run again. Warehouse and flags are untouched
      // because open assigns them before calling close.
      closeQuietly(articles);     articles = null;
      closeQuietly(locations);   locations = null;
      closeQuietly(serials);       serials = null;
      closeQuietly(locationStatement);
      locationStatement = null;
      unitsPerBox = null;
   }

}
