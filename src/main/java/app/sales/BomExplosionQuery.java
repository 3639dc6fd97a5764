package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XQueue;
import lib.util.XArray;

/**
 * Explosión de lista de materiales.
 */
public class BomExplosionQuery extends Procedure {

   /**
    * Variables para los parámetros de ejecución.
    */
   private SQLQuery articles, components;
   private String rootCode;
   private boolean materialMode, withCost, detailed;
   private String articleCode, articleName;
   private BigDecimal articleCost;
   private int scale;
   private boolean rootReached;
   private XQueue expansionStack;
   private XQueue pendingRows = new XQueue();
   private ArticleCostCalculator materialCostQuery;
   private XArray costParams = new XArray();

   /**
    * Tipo de datos de la fila.
    */
   private static final SQLRowType rowType = new SQLRowType();
   static {
      rowType.add("ARTICULO", 1);
      rowType.add("ESCALAC",  4);
      rowType.add("MATPRIMA", 1);
      rowType.add("CAJAS",    4);
      rowType.add("UNIDADES", 3);
      rowType.add("NOMBRE",   1);
      rowType.add("PCOSTE",   3);
      rowType.add("MNOMBRE",  1);
      rowType.add("MPCOSTE",  3);
   }

   /**
    * Constructor sin parámetros.
    */
   public BomExplosionQuery() {
      // Define el tipo de datos de la fila
      setRowType(rowType);
   }

   /**
    * One parameter gives the plain multilevel report. Otherwise exactly seven are expected: code,
    * family, root component, explosion kind P, M or U, price flag, required-types flag and types.
    * The price flag is unboxed and must not be null.
    */
   @Override
   public void execute(XArray paráms) throws SQLException {
      Iterator params = paráms.iterator();
      String codigo = (String)params.next();
      if ( !params.hasNext() ) {
         // Informe sin detalles
         detailed = false;
         openArticle(codigo);
      } else {
         // Informe con detalles.
         String familia = (String)params.next();
         String parterno = (String)params.next();
         String explosión = (String)params.next();
         boolean precios = (Boolean)params.next();
         Boolean necesarios = (Boolean)params.next();
         XArray tipos   = (XArray)params.next();
         assert !params.hasNext();
         detailed = true;
         // Abre la consulta de la lista de materiales,
         // agregando las columnas de detalle.
         openBom(codigo, familia, parterno, explosión, precios, necesarios, tipos);
      }
   }

   /**
    * Abre la consulta de materiales multinivel.
    * @param codigo código del artículo.
    */
   public void openArticle(String codigo) throws SQLException {
      openBom(codigo, null, null, "M", false, null, null);
   }

   private void openBom(String code, String familia, String parterno, String explosión, boolean costos,
                        Boolean necesarios, XArray tipos) throws SQLException {
      assert "P".equals(explosión) || "M".equals(explosión) || "U".equals(explosión);
      // With a root component set, an article's rows are kept only if that component appears among
      // them. The check runs only in detailed mode.
      rootCode = parterno;
      materialMode = "M".equals(explosión);
      withCost = costos;
      // Las explosiones multinivel no calculan el coste de las materias primas.
      assert !materialMode || !withCost;
      // Limpia variables antes de asignar.
      close();
      // The stack must be created after close(), which nulls it, and before queryComponents, which
      // reads it. P explodes one level only; M and U walk every level.
      if (!"P".equals(explosión))
         expansionStack = new XQueue();
      // Ejecuta la consulta principal por artículos.
      queryArticles(code, familia, necesarios, tipos);
      // Define la consulta de componentes.
      queryComponents();
   }

   /**
    * Placeholders follow text order: type check first, then family, then code. Without family or
    * code no ORDER BY or INDEX is added and every article is read.
    */
   private void queryArticles(String desde, String familia, Boolean necesarios, XArray tipos) {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT CODIGO,NOMBRE,ESCALAC,COSTEBRUTO,COSTEFIJO ");
      sql.append("FROM ARTICULOS");
      if (tipos != null)
         sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
      if (tipos != null)
         sql.append(" WHERE TIPOS_COMPROBAR");
      if (familia != null) {
         sql.append(" ORDER BY FAMILIA,CODIGO");
         sql.append(" INDEX FAMILIA=?");
         if (desde != null)
            sql.append(",CODIGO=?");
      } else if (desde != null)
         sql.append(" ORDER BY CODIGO INDEX CODIGO=?");
      articles = createQuery( sql.toString() );
      int n = 1;
      if (tipos != null) {
         articles.set(1, necesarios);
         articles.set(2, tipos);
         n = 3;
      }
      if (familia != null)
         articles.set(n++, familia);
      if (desde != null)
         articles.set(n++, desde);
      articles.run();
   }

   private void queryComponents() throws SQLException {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ARTICULO,MATPRIMA,CAJAS,UNIDADES,");
      sql.append("A.COSTEBRUTO,A.COSTEFIJO,M.NOMBRE ");
      sql.append("FROM ARTICDESGL,ARTICULOS A,ARTICULOS M ");
      sql.append("WHERE ARTICULO=A.CODIGO AND MATPRIMA=M.CODIGO ");
      sql.append("ORDER BY ARTICULO,MATPRIMA ");
      sql.append("INDEX ARTICULO=?,MATPRIMA>?");
      components = createQuery( sql.toString() );
      // Con explosión por niveles lee los componentes de uno en uno.
      components.setFetchSize(expansionStack == null ? 0 : 1);
   }

   private void runComponentQuery(String parentCode, String lastCode) {
      components.set(1, parentCode);
      components.set(2, lastCode);
      components.run();
   }

   /**
    * Example: gross 2.50 plus fixed 0.75 gives 3.25. Returns null when costs are off.
    */
   private BigDecimal calcArticleCost() {
      return !withCost? null :
             articles.getBigDecimal("COSTEBRUTO").
             add( articles.getBigDecimal("COSTEFIJO") );
   }

   private void setCosts(SQLRow t) throws SQLException {
      if (!withCost) {
         t.setNull("MPCOSTE");
         return;
      }
      t.set("PCOSTE", components.getBigDecimal("A.COSTEBRUTO").
                        add( components.getBigDecimal("A.COSTEFIJO") ));
      // The cost calculator is created once and reused, and costParams is cleared for each
      // component.
      if (materialCostQuery == null) {
         materialCostQuery = new ArticleCostCalculator();
         materialCostQuery.attach(this);
      }
      costParams.clear();
      costParams.add("SELECT");
      costParams.add( components.getString("MATPRIMA") );
      materialCostQuery.execute(costParams);
      t.set("MPCOSTE", materialCostQuery.nextRow().get("C.PCOSTE"));
   }

   private boolean atTopLevel() {
      return expansionStack == null || expansionStack.isEmpty();
   }

   /**
    * Re-runs the component query for the new component's own children. After this call the
    * previous components row is no longer available.
    */
   private void pushLevel(String parentCode, String componentCode, BigDecimal units) {
      Object[] children = new Object[] { parentCode, componentCode, units };
      expansionStack.push(children);
      runComponentQuery(componentCode, null);
   }

   /**
    * Re-runs the parent's component query keyed on the component just expanded. When rows remain,
    * it steps one row forward before the loop reads the next component.
    */
   private void popLevel() {
      Object[] children = (Object[])expansionStack.pop();
      String parent = (String)children[0], child = (String)children[1];
      runComponentQuery(parent, child);
      if (child!= null && components.hasNext()) {
         components.next();
      }
   }

   /**
    * Multiplies the units of every stack entry, the leaf included, since pushLevel has already
    * run. Example: 2 × 3 × 0.5 = 3.0. The result is cut to 16 decimals, then rounded further while
    * the unscaled value needs more than 64 bits. If it still does at scale zero, an SQLException
    * names the material and article.
    */
   private BigDecimal computeUnits(String material) throws SQLException {
      BigDecimal unidades = Amounts.ONE;
      for(Object children : expansionStack) {
         unidades = unidades.multiply( (BigDecimal)((Object[])children)[2] );
      }
      if (unidades.scale() > 16) {
         unidades = unidades.setScale(16, RoundingMode.HALF_UP);
      }
      while (unidades.unscaledValue().bitLength() > 64 && unidades.scale() > 0) {
         unidades = unidades.setScale(unidades.scale()-1, RoundingMode.HALF_UP);
      }
      if (unidades.unscaledValue().bitLength() > 64) {
         throw new SQLException
            ("Unidades fuera del rango permitido en la materia prima "
             +material+" del artículo "+articleCode+".");
      }
      return unidades;
   }

   private String indent(String codigo) {
      StringBuilder sb = new StringBuilder();
      // Top-level components (stack size 1) get no indent; stack size 3 gives eight spaces.
      for (int i = 1; i < expansionStack.size(); ++i) {
         sb.append("    ");
      }
      sb.append(codigo);
      return sb.toString();
   }

   @Override
   public SQLRow nextRow() throws SQLException {
      while (true) {
         // An article's pending rows are flushed only once its components are exhausted at the top
         // level. This happens before the next article resets rootReached.
         if (!pendingRows.isEmpty() && !components.hasNext() && atTopLevel()) {
            // Las filas del artículo solo se devuelven si se ha alcanzado
            // el componente raíz; si no, se descartan.
            if (rootReached) {
               return (SQLRow)pendingRows.pop();
            }
            pendingRows.clear();
         }
         if (!components.hasNext()) {
            if (!atTopLevel()) {
               // Retrocede en la pila de niveles.
               popLevel();
               continue;
            }
            if (articles.hasNext()) {
               // Atiende al siguiente artículo de la consulta principal.
               rootReached = rootCode == null;
               // El código y nombre del artículo se repiten en cada fila.
               articleCode = articles.getString("CODIGO");
               articleName = articles.getString("NOMBRE");
               scale = articles.getInt("ESCALAC");
               articleCost = calcArticleCost();
               // Consulta los componentes del artículo.
               runComponentQuery(articleCode, null);
               articles.next();
               continue;
            }
            // No más filas en la consulta y ya se ha devuelto todo lo pendiente.
            assert pendingRows.isEmpty();
            return null;
         }
         // All reads from components must happen before pushLevel or components.next(), since both
         // replace the current row.
         String parent = components.getString("ARTICULO"),
                  material = components.getString("MATPRIMA");
         BigDecimal child = components.getBigDecimal("UNIDADES");
         SQLRow t = newRow();
         t.set("MNOMBRE", components, "M.NOMBRE");
         if (detailed) {
            t.set("CAJAS", components);
            t.set("UNIDADES", child);
            setCosts(t);
            if ( material.equals(rootCode))
               rootReached = true;
         }
         if (expansionStack != null) {
            // Checked before pushing, so components met at stack depth six or more are skipped and
            // at most six levels are shown.
            if (materialMode && expansionStack.size() >= 6) {
               // La explosi\u00f3n multinivel se limita a seis niveles;
               // el componente se salta.
               components.next();
               continue;
            }
            // Guarda la pila para visitar las materias primas.
            pushLevel(parent, material, child);
            if (materialMode) {
               // Identifica el nivel en el código del componente si es detallado.
               if (detailed) {
                  material = indent(material);
               }
            } else {
               // In U mode only leaves are returned, with UNIDADES replaced by the product along
               // the path.
               if (components.hasNext()) {
                  // El componente tiene materias primas: continúa con ellas.
                  continue;
               }
               // Devuelve la cantidad total para la materia prima.
               t.set("UNIDADES", computeUnits(material));
            }
         } else {
            components.next();
         }
         if (detailed) {
            // El código, nombre y precio único del artículo se repiten en cada fila.
            t.set("ARTICULO", articleCode);
            t.set("NOMBRE",   articleName);
            t.set("ESCALAC",  Integer.valueOf(scale));
            t.set("PCOSTE",   articleCost);
         } else {
            // Without detail, ARTICULO is the direct parent of the component, not the top article.
            t.set("ARTICULO", parent);
         }
         t.set("MATPRIMA", material);
         // Guarda la fila pendiente de devolver.
         pendingRows.add(t);
      }
   }

   @Override
   public void close() {
      expansionStack = null;
      pendingRows.clear();
      closeQuietly(articles);   articles = null;
      closeQuietly(components); components = null;
      closeQuietly(materialCostQuery);
   }

}
