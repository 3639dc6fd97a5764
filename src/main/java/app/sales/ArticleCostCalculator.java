/*
 * Recomputes article costs by walking each article's bill of materials recursively, and either
 * returns the computed cost per article or writes it back. execute picks SELECT or UPDATE mode and
 * opens the main article query. Each nextRow call then reads main rows and sums the breakdown cost
 * through calculateCost; in UPDATE mode it stores changed costs through an attached ExchangeRates
 * and commits. activeArticles holds the articles on the current recursion path, so a breakdown
 * that contains itself is rejected. The main and breakdown statements are prepared on first use
 * and kept until close, which execute calls when the mode flags change.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import lib.util.XArray;

public
class ArticleCostCalculator extends Procedure {
    /**
     * True in UPDATE mode; only then are changed costs written and committed.
     */
    private boolean recalculate = false;
    /**
     * True when no article code was given; it chooses the main SQL that is prepared and filters
     * the rows nextRow returns.
     */
    private boolean topLevelOnly = false;
    /**
     * Flag from an UPDATE call, passed unchanged to updateCost; reset to false by every SELECT
     * call.
     */
    private boolean updating = false;
    /**
     * Articles on the current calculateCost recursion path; cleared before each main row is
     * costed.
     */
    private TreeSet activeArticles = new TreeSet();
    /**
     * One row reused for every result, so the caller must read it before calling nextRow again.
     */
    private SQLRow resultRow = createRow(ExchangeRates.rowType());

    /**
     * Utilizar este parámetro de búsqueda:
     *
     * <ul>
     * <li><tt>Object [] arguments = { "SELECT" [, articleCode] };</tt></li>
     * <li><tt>Object [] arguments = { "UPDATE", updating };</tt></li>
     * </ul>
     *
     * y después recorrer las filas:
     *
     * <p><tt>for( row=query.nextRow(); row!=null;
     * row=query.nextRow()) { ... }</tt></p>
     */
    @Override
    public void execute(XArray where) throws SQLException {
        Iterator iterator = where.iterator();
        String mode = (String) iterator.next();
        String article = null;
        if (mode.equals("SELECT")) {
            updating = false;
            if (iterator.hasNext()) {
                article = (String) iterator.next();
            }
        } else {
            assert mode.equals("UPDATE");
            updating = ((Boolean) iterator.next()).booleanValue();
        }
        assert !iterator.hasNext();

        boolean top = null == article;
        boolean recalc = mode.equals("UPDATE");
        // The prepared main SQL depends on topLevelOnly, so a change of either flag closes the
        // statements and executeMainQuery prepares them again.
        if (topLevelOnly != top || recalculate != recalc) {
            close();
            recalculate = recalc;
            topLevelOnly = top;
        }
        executeMainQuery(article);
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        long startTime = System.currentTimeMillis();
        while (mainResults.next()) {
            activeArticles.clear();
            String article = mainResults.getString("CODIGO");
            BigDecimal grossCost = mainResults.getBigDecimal("COSTEBRUTO");
            BigDecimal fixedCost = mainResults.getBigDecimal("COSTEFIJO");
            int scale = mainResults.getInt("ESCALAC");
            BigDecimal total = grossCost.add(fixedCost);
            BigDecimal newCost = calculateCost(article, total, scale);

            boolean manual = mainResults.getBoolean("COSTEMANUAL");
            // A zero breakdown sum, or one equal to the stored gross plus fixed cost, counts as
            // unchanged; stored 10 + 2 = 12 against a breakdown total of 15 counts as changed.
            boolean changed = newCost.signum() != 0 && newCost.compareTo(total) != 0;
            if (changed && recalculate && !manual) {
                if (costUpdater == null) {
                    costUpdater = new ExchangeRates();
                    costUpdater.attach(this);
                }
                // The new gross cost is the computed total minus the fixed cost: with a total of
                // 15 and a fixed cost of 2, the article gets gross 13 and keeps fixed 2.
                costUpdater.updateCost(article, newCost.subtract(fixedCost), fixedCost, Amounts.ZERO, true, updating);
                // Each written article is committed before the next main row is read.
                commit();
            }
            // In top-level SELECT mode only changed articles are returned. In UPDATE mode no full
            // row is returned; after 500 ms since this nextRow call began, a row holding only CODIGO
            // is returned so the caller regains control.
            if (topLevelOnly && (!changed || recalculate)) {
                // En modo actualización, pasado medio segundo devuelve una fila solo con CODIGO.
                if (recalculate && System.currentTimeMillis() - startTime > 500) {
                    resultRow.setNulls();
                    resultRow.set("CODIGO", article);
                    return resultRow;
                }
                continue;
            }
            ExchangeRates.fillRow(resultRow, mainResults, newCost, Amounts.ZERO, true);
            return resultRow;
        }
        return null;
    }

    /**
     * Returns cost unchanged for an article with no breakdown. Otherwise it returns the sum, over
     * the components, of each component's own calculated cost times its units, and ignores the
     * cost passed in. The sum is rounded to scale with HALF_UP after every addition: at scale 2,
     * components 1.005 x 2 and 0.333 x 3 give 2.010, rounded to 2.01, then 2.01 + 0.999 = 3.009,
     * rounded to 3.01.
     */
    private BigDecimal calculateCost(String article, BigDecimal cost, int scale) throws SQLException {
        enterBreakdown(article);
        ArrayList materials = new ArrayList();
        ArrayList units = new ArrayList();
        ArrayList costs = new ArrayList();
        // All breakdown rows are copied into lists before recursing, because the recursive calls
        // re-execute this same statement, and in JDBC that closes the result set being read here.
        breakdownStatement.setObject(1, article);
        ResultSet rows = breakdownStatement.executeQuery();
        while (rows.next()) {
            materials.add(rows.getString("MATPRIMA"));
            units.add(rows.getBigDecimal("UNIDADES"));
            costs.add(rows.getBigDecimal("A.COSTEBRUTO").add(rows.getBigDecimal("A.COSTEFIJO")));
        }
        int size = materials.size();
        // Leaf article: its path entry is removed before returning, so other branches can use it
        // again.
        if (size == 0) {
            exitBreakdown(article);
            return cost;
        }
        BigDecimal total = Amounts.ZERO;
        for (int i = 0; i < size; ++i) {
            String material = (String) materials.get(i);
            BigDecimal u = (BigDecimal) units.get(i);
            BigDecimal unitCost = (BigDecimal) costs.get(i);
            total = total.add(calculateCost(material, unitCost, scale).multiply(u)).setScale(scale, RoundingMode.HALF_UP);
        }
        exitBreakdown(article);
        return total;
    }

    /**
     * Adds the article to the recursion path; an article already on it means a cycle, which is
     * reported with an SQLException naming it.
     */
    private void enterBreakdown(String article) throws SQLException {
        if (!activeArticles.add(article)) {
            throw new SQLException("El artículo '" + article + "' aparece en su propio desglose o en el de alguna de sus materias primas.");
        }
    }

    /**
     * Removes the article from the path on the way back, so an article used by two separate
     * branches is not taken for a cycle. If the article is not in the set, it throws an
     * SQLException with no message.
     */
    private void exitBreakdown(String article) throws SQLException {
        if (!activeArticles.remove(article)) {
            throw new SQLException();
        }
    }

    private PreparedStatement mainStatement;
    private PreparedStatement breakdownStatement;
    private ResultSet mainResults;

    private void executeMainQuery(String article) throws SQLException {
        if (mainStatement == null) {
            String sql = ExchangeRates.selectSql(topLevelOnly);
            mainStatement = prepare(sql);
        }
        // The article parameter is bound only for a single-article SELECT.
        if (article != null) {
            mainStatement.setObject(1, article);
        }
        mainResults = mainStatement.executeQuery();

        if (breakdownStatement == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT MATPRIMA,UNIDADES,A.COSTEBRUTO,A.COSTEFIJO ");
            sql.append("FROM ARTICDESGL,ARTICULOS A ");
            sql.append("WHERE MATPRIMA=A.CODIGO ");
            sql.append("ORDER BY ARTICULO INDEX ARTICULO=?");
            breakdownStatement = prepare(sql.toString());
        }
    }

    private ExchangeRates costUpdater;

    @Override
    public void close() {
        closeQuietly(mainStatement);
        mainStatement = null;
        mainResults = null;
        closeQuietly(breakdownStatement);
        breakdownStatement = null;
        closeQuietly(costUpdater);
        // Clearing the path here also drops entries left behind when a cycle exception interrupted
        // a walk.
        activeArticles.clear();
    }
}
