/*
 * Renames an article code inside the breakdown rows reachable from a top article. execute walks
 * the rows that an attached BomExplosionQuery returns for top. It rewrites each ARTICDESGL row
 * whose parent or component equals the old code, and fails when a targeted row is not updated.
 * Statements and the helper are created on first use and released by close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public class BreakdownCodeChanger extends Procedure {
    private PreparedStatement updateArticleStatement;
    private PreparedStatement updateComponentStatement;
    private BomExplosionQuery breakdownHelper;

    @Override
    public void execute(XArray parameters) throws SQLException {
        int i = 0;
        // Arguments: top article, code to replace, and replacement code; equal codes are rejected.
        String top = (String) parameters.get(i++);
        String oldCode = (String) parameters.get(i++);
        String newCode = (String) parameters.get(i++);
        assert i == parameters.size();

        if (oldCode.equals(newCode)) {
            throw new SQLException("Es el mismo artículo.");
        }
        prepareStatements();
        breakdownHelper.execute(XArray.valueOf(top));
        SQLRow row;
        while (null != (row = breakdownHelper.nextRow())) {
            String article = row.getString("ARTICULO");
            String matter = row.getString("MATPRIMA");
            // A row whose parent is the old code has only its parent changed; the component test
            // runs only when the parent differs.
            if (article.equals(oldCode)) {
                updateRow(updateArticleStatement, newCode, article, matter);
            } else if (matter.equals(oldCode)) {
                updateRow(updateComponentStatement, newCode, article, matter);
            }
        }
    }

    private void prepareStatements() {
        if (breakdownHelper == null) {
            breakdownHelper = new BomExplosionQuery();
            breakdownHelper.attach(this);
        }

        // Both update statements are prepared together, so checking one of them covers both.
        if (updateComponentStatement == null) {
            String part0 = "WHERE ARTICULO=? AND MATPRIMA=?";
            updateArticleStatement = prepare("UPDATE ARTICDESGL SET ARTICULO=? " + part0);
            updateComponentStatement = prepare("UPDATE ARTICDESGL SET MATPRIMA=? " + part0);
        }
    }

    /**
     * Binds the new code, then the row's current parent and component as the key; zero updated
     * rows throws.
     */
    private void updateRow(PreparedStatement statement, String newCode, String article, String matter) throws SQLException {
        int col = 1;
        statement.setObject(col++, newCode);
        statement.setObject(col++, article);
        statement.setObject(col++, matter);
        int n = statement.executeUpdate();
        if (n == 0) {
            throw new SQLException("No se ha realizado el cambio.");
        }
    }

    @Override
    public void close() {
        closeQuietly(updateArticleStatement);
        updateArticleStatement = null;
        closeQuietly(updateComponentStatement);
        updateComponentStatement = null;
        closeQuietly(breakdownHelper);
    }
}
