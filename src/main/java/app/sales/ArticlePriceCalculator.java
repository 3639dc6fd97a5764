/*
 * Recalculates article costs, margins and the five sale prices per article in one of four modes
 * read by execute: COSTE, TARIFA, MARGEN or MATPRIMA. execute reads the arguments, releases
 * earlier resources, builds and runs the article query, then locks ARTICULOS and prepares an
 * ArticleForm2 form. nextRow then walks the query, recalculating each article from its current row
 * and writing the result back through the form. The query, form, mode and scratch arrays are
 * shared instance state, so execute must run before nextRow.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.Errors;
import lib.util.XArray;

public class ArticlePriceCalculator extends bd4.jdbc.Procedure {

   private SQLQuery query;
   private ArticleForm2 table;
   /**
    * Prepared lazily by recalcRawMaterial and reused for every article until close.
    */
   private PreparedStatement canonStatement;

   private String mode;

   // Argumentos de recálculo
   private BigDecimal cost;
   /**
    * Holds five per-tier arguments: price adjustments in TARIFA mode and margin deltas in MARGEN
    * mode.
    */
   private BigDecimal[] tariffs = new BigDecimal[5];

   // Variables temporales para cada artículo
   private BigDecimal[] margins = new BigDecimal[5];
   /**
    * Reloaded from the current query row for each article, so no values carry over between
    * articles.
    */
   private BigDecimal[] prices = new BigDecimal[5];

   /**
    * Built from the static rowType, which is already set up when instances are created because
    * static initialisation runs first.
    */
   private final SQLRow resultRow = createRow(rowType);

   private static final SQLRowType rowType = new SQLRowType();
   static {
      rowType.add ("ARTICULO", 1);
   }

   @Override
   public void execute (XArray incognitas) throws SQLException {
      // Arguments come in a fixed order; the trailing ones depend on the mode, so the caller must
      // supply exactly one cost for COSTE, five values for TARIFA and MARGEN, and none for
      // MATPRIMA.
      Iterator iter = incognitas.iterator();

      // Modo de recálculo
      mode = (String) iter.next();
      // Entrada: restricción por familia
      String familia = (String) iter.next();
      // Entrada: restricción por código de artículo inicial
      String artInicio = (String) iter.next();
      // Entrada: restricción por código de artículo final
      String artFin = (String) iter.next();
      // Entrada: familias/marcas con permisos
      Boolean tiposPermitidos = (Boolean) iter.next();
      // Entrada: familias/marcas seleccionadas para recalcular
      XArray tipos = (XArray) iter.next();

      // Entrada: coste para el recálculo por coste
      if (mode.equals ("COSTE")) {
         cost = (BigDecimal) iter.next();
      }

      // Entrada: modificadores de tarifa/margen
      else if (mode.equals ("TARIFA") || mode.equals ("MARGEN")) {
         for (int i = 0; i < 5; i++) {
            tariffs[i] = (BigDecimal) iter.next();
         }
      }

      assert !iter.hasNext();

      // Releases any query, form or statement left by a previous execute before new ones are
      // created.
      close();

      // Preparación de la consulta principal
      buildQuery (familia, artInicio, artFin, tiposPermitidos, tipos);

      lockAndFlush();
   }

   private void buildQuery (String familia, String artInicio, String artFin, Boolean tiposPermitidos, XArray tipos) {
      StringBuilder sb = new StringBuilder();

      sb.append ("SELECT CODIGO,COSTEBRUTO,COSTEFIJO,");
      sb.append ("ESCALAC,ESCALAV,IVATIPOS.PORCENT,MARGENV,");
      sb.append ("MARGEN1,MARGEN2,MARGEN3,MARGEN4,MARGEN5,");
      sb.append ("PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA ");
      sb.append ("FROM ARTICULOS,IVATIPOS");
      // The type filter adds a second source to FROM and a matching WHERE condition; its two
      // placeholders are bound only in this case.
      if (tipos != null) {
         sb.append (",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
      }
      sb.append (" WHERE TIPOIVA=IVATIPOS.CODIGO ");

      // Articles marked COSTEMANUAL are excluded only in the modes that derive cost.
      if (mode.equals ("COSTE") || mode.equals ("MATPRIMA")) {
         sb.append ("AND NOT COSTEMANUAL ");
      }
      if (tipos != null) {
         sb.append ("AND TIPOS_COMPROBAR ");
      }

      // Ordenar o dispersar artículos según se exija por familia
      sb.append ("ORDER BY ");
      if (familia == null) {
         sb.append ("CODIGO");
      }
      else {
         sb.append ("FAMILIA,CODIGO");
      }

      // Posicionarse en el primer artículo de familia y/o acotar rango de artículos
      // (las comillas se duplican para no romper el literal)
      if (familia != null || artInicio != null || artFin != null) {
         sb.append (" INDEX ");
         // Records where the INDEX clause starts, so a comma is written only when an earlier
         // condition exists; for example artInicio "A" with no family gives " INDEX CODIGO>'A'".
         int indexLen = sb.length();
         if (familia != null) {
            sb.append ("FAMILIA='" + familia.replace ("'", "''") + "'");
         }
         if (artInicio != null) {
            if (sb.length() > indexLen) {
               sb.append (',');
            }
            sb.append ("CODIGO>'" + artInicio.replace ("'", "''") + "'");
         }
         if (artFin != null) {
            if (sb.length() > indexLen) {
               sb.append (',');
            }
            sb.append ("CODIGO<'" + artFin.replace ("'", "''") + "'");
         }
      }

      query = createQuery (sb.toString());
      if (tipos != null) {
         query.set (1, tiposPermitidos);
         query.set (2, tipos);
      }

      query.run();
   }

   private void lockAndFlush() throws SQLException {
      // Bloquear ARTICULOS en modo exclusivo antes de usar el formulario
      try ( Statement stmt = createStatement()) {
         // The exclusive lock is taken before the form is defined, so no other session can change
         // articles while prices are rewritten.
         stmt.executeUpdate ("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
      }

      if (table == null) {
         (table = new ArticleForm2()).attach (this);
      }
      table.defineTable();
   }

   private void recalcPrices() throws SQLException {
      // Constantes de la consulta principal
      int costDecs = query.getInt ("ESCALAC");
      int valueDecs = query.getInt ("ESCALAV");
      boolean discount = query.getBoolean ("MARGENV");
      BigDecimal grossCost = query.getBigDecimal ("COSTEBRUTO");
      BigDecimal fixedCost = query.getBigDecimal ("COSTEFIJO");
      // Net cost is gross plus fixed cost; the gross part is later written back as net minus
      // fixed.
      BigDecimal netCost = grossCost.add (fixedCost);
      BigDecimal salePrice = query.getBigDecimal ("PVENTAIVA");
      BigDecimal ivaPer = query.getBigDecimal ("IVATIPOS.PORCENT");

      for (int i = 1; i <= 5; i++) {
         margins[i-1] = query.getBigDecimal ("MARGEN" + i);
         prices[i-1] = query.getBigDecimal ("PVENTA" + i);
      }

      // A zero cost argument leaves cost, margins and prices unchanged, but the row is still
      // written below.
      if (mode.equals ("COSTE")) {
         if (cost.signum() != 0) {
            // The cost argument is applied to the net cost at cost scale; only tiers with a margin
            // get a new price, and tier 1 also refreshes the VAT-inclusive price at two decimals.
            netCost = AmountMath.applyVatRate (netCost, cost, costDecs);

            for (int i = 0; i < 5; i++) {
               if (margins[i] != null) {
                  prices[i] = AmountMath.computePriceWithMarginDefault (discount, valueDecs, netCost, margins[i], prices[i]);
                  if (i == 0) salePrice = AmountMath.applyVatRate (prices[0], ivaPer, 2);
               }
            }
         }
      }
      else if (mode.equals ("TARIFA")) {
         for (int i = 0; i < 5; i++) {
            // A zero value means the tier is left untouched; a nonzero one adjusts the price, then
            // the margin is derived back from that price if the tier has one.
            if (tariffs[i].signum() == 0) {
               continue;
            }

            prices[i] = AmountMath.applyVatRate (prices[i], tariffs[i], valueDecs);
            if (i == 0) salePrice = AmountMath.applyVatRate (prices[0], ivaPer, 2);

            if (margins[i] != null) {
               margins[i] = AmountMath.computeMarginPercent (discount, netCost, prices[i]);
            }
         }
      }
      else if (mode.equals ("MARGEN")) {
         for (int i = 0; i < 5; i++) {
            // The tier value is added to the margin and the sum floored at zero, so a margin of 5
            // with -8 becomes 0 before the price is recomputed.
            if (margins[i] == null || tariffs[i].signum() == 0) {
               continue;
            }

            margins[i] = margins[i].add (tariffs[i]);
            if (margins[i].signum() < 0) {
               margins[i] = Amounts.ZERO;
            }
            prices[i] = AmountMath.computePriceWithMarginDefault (discount, valueDecs, netCost, margins[i], prices[i]);
            if (i == 0) salePrice = AmountMath.applyVatRate (prices[0], ivaPer, 2);
         }
      }
      else {
         // Reached for any other mode; MATPRIMA never gets here because nextRow sends it to
         // recalcRawMaterial.
         throw new SQLException();
      }

      // A partir de aquí, azuzamos el formulario
      table.find (new Object[] {query.get ("CODIGO")});
      SQLRow detailRow = table.getRow();

      // Grabar márgenes y tarifas recalculadas
      for (int i = 0; i < 5; i++) {
         detailRow.set ("MARGEN" + (i+1), margins[i]);
         detailRow.set ("PVENTA" + (i+1), prices[i]);
      }

      // Grabar también el coste bruto
      detailRow.set ("COSTEBRUTO", netCost.subtract (fixedCost));
      // Precio con IVA calculado a partir de la tarifa 1
      detailRow.set ("PVENTAIVA", salePrice);

      // Grabar el artículo
      table.update();
   }

   private void recalcRawMaterial (String raw) throws SQLException {
      if (canonStatement == null) {
         canonStatement = prepare ("SELECT FACTOR,A.COSTEBRUTO,A.COSTEFIJO " +
                             "FROM CANONES,ARTICULOS A " +
                             "WHERE CANON=A.CODIGO AND MATPRIMA " +
                             "ORDER BY ARTICULO,CANON INDEX ARTICULO=?");
      }

      // Sums each component factor times that component's gross plus fixed cost; for example
      // factor 2 on a cost of 1.5+0.5 and factor 0.5 on 3 give 4 + 1.5 = 5.5.
      BigDecimal summer = Amounts.ZERO;
      boolean found = false;

      // Recalcular primero campo COSTEBRUTO de materia prima
      canonStatement.setObject (1, raw);
      ResultSet rs = canonStatement.executeQuery();
      while (rs.next()) {
         found = true;
         BigDecimal rawFactor = rs.getBigDecimal ("FACTOR");
         BigDecimal rawGross = rs.getBigDecimal ("A.COSTEBRUTO");
         BigDecimal rawFixed = rs.getBigDecimal ("A.COSTEFIJO");
         summer = summer.add (rawFactor.multiply (rawFixed.add (rawGross)));
      }

      // An article with no matching components is left unchanged in the table.
      if (!found) {
         return;
      }

      // Constantes de la consulta principal
      int costDecs = query.getInt ("ESCALAC");
      int valueDecs = query.getInt ("ESCALAV");
      boolean discount = query.getBoolean ("MARGENV");
      // The sum is rounded HALF_UP to the article's cost scale before it is used or stored.
      BigDecimal grossCost = summer.setScale (costDecs, RoundingMode.HALF_UP);
      BigDecimal netCost = grossCost.add (query.getBigDecimal ("COSTEFIJO"));
      BigDecimal salePrice = query.getBigDecimal ("PVENTAIVA");
      BigDecimal ivaPer = query.getBigDecimal ("IVATIPOS.PORCENT");

      for (int i = 1; i <= 5; i++) {
         margins[i-1] = query.getBigDecimal ("MARGEN" + i);
         prices[i-1] = query.getBigDecimal ("PVENTA" + i);
      }

      // Recalcular precios de la materia prima a partir del nuevo coste neto
      for (int i = 0; i < 5; i++) {
         if (margins[i] != null) {
            prices[i] = AmountMath.computePriceWithMarginDefault (discount, valueDecs, netCost, margins[i], prices[i]);
            if (i == 0) salePrice = AmountMath.applyVatRate (prices[0], ivaPer, 2);
         }
      }

      // A partir de aquí, azuzamos el formulario
      table.find (new Object[] {raw});
      SQLRow detailRow = table.getRow();

      // Grabar coste bruto recalculado
      detailRow.set ("COSTEBRUTO", grossCost);
      // Precio con IVA calculado a partir de la tarifa 1
      detailRow.set ("PVENTAIVA", salePrice);

      // Grabar también las nuevas tarifas para la materia prima
      for (int i = 0; i < 5; i++) {
         detailRow.set ("PVENTA" + (i+1), prices[i]);
      }

      // Grabar el artículo
      table.update();
   }

   @Override
   public SQLRow nextRow() throws SQLException {
      String rawCode = null;
      long startTime = System.currentTimeMillis();
      // Processes articles for about one second of wall time per call, so each call returns in
      // bounded time regardless of how many rows remain.
      while (query.hasNext() && System.currentTimeMillis() - startTime < 1000) {
         rawCode = query.getString ("CODIGO");
         try {
            if (mode.equals ("MATPRIMA")) {
               recalcRawMaterial (rawCode);
            } else {
               recalcPrices();
            }
         }
         catch (SQLException e) {
            // Wraps the failure with the article code and a description of the cause, keeping the
            // cause's stack trace so the error points at the failing calculation.
            SQLException sqle = new SQLException ("No se ha podido calcular el artículo '" + rawCode + "'.\n" + Errors.describe (e));
            sqle.setStackTrace (e.getStackTrace());
            throw sqle;
         }
         query.next();
      }
      // Reports the last article processed, or null if the loop did not run.
      resultRow.set ("ARTICULO", rawCode);
      // Returns null once the query reports no more rows, even when this call processed articles
      // before reaching the end.
      return query.hasNext() ? resultRow : null;
   }

   @Override
   public void close() {
      // Each field is nulled after closing, so lockAndFlush and recalcRawMaterial create fresh
      // objects on the next execute.
      closeQuietly(query);
      query = null;
      closeQuietly(table);
      table = null;
      closeQuietly(canonStatement);
      canonStatement = null;
   }
}
