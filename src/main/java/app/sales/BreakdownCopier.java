/*
 * Copies the breakdown of one article to another article that has none. execute rejects equal
 * codes and any target that already has breakdown rows. It then inserts one ARTICDESGL row for the
 * target per source row, keeping MATPRIMA, UNIDADES and CAJAS. hasBreakdown and the copy loop
 * share one query statement, prepared on first use.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public
class BreakdownCopier extends Procedure {
    private PreparedStatement breakdownQuery;
    private PreparedStatement insertStatement;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        int i = 0;
        String source = (String)parameters.get(i++);
        String target = (String)parameters.get(i++);
        assert i == parameters.size();

        if (source.equals(target)) {
            throw new SQLException("Es el mismo artículo.");
        }
        // The target check runs before the source query because both use the same statement, and
        // executing it again replaces the earlier result set.
        if (hasBreakdown(target)) {
            throw new SQLException("El artículo "+target+" ya tiene desglose.");
        }
        ResultSet rows = queryBreakdown(source);
        while (rows.next()) {
            copyRow(target, rows);
        }
    }

    private boolean hasBreakdown(String article) throws SQLException
    {
        return queryBreakdown(article).next();
    }

    private ResultSet queryBreakdown(String article) throws SQLException
    {
        if (breakdownQuery == null) {
            String sql = "SELECT MATPRIMA,UNIDADES,CAJAS "
                       + "FROM ARTICDESGL "
                       + "ORDER BY ARTICULO,MATPRIMA "
                       + "INDEX ARTICULO=?";
            breakdownQuery = prepare(sql);
        }
        breakdownQuery.setObject(1, article);
        return breakdownQuery.executeQuery();
    }

    /**
     * Inserts the target code followed by columns 1 to 3 of the source row; these must stay in the
     * same MATPRIMA, UNIDADES, CAJAS order in both the query and the insert.
     */
    private void copyRow(String newArticle, ResultSet row) throws SQLException
    {
        if (insertStatement == null) {
            insertStatement = prepareInsert("ARTICDESGL",
                "ARTICULO", "MATPRIMA", "UNIDADES", "CAJAS");
        }
        int index = 1;
        insertStatement.setObject(index++, newArticle);
        for (int j = 1; j <= 3; ++j) {
            insertStatement.setObject(index++, row.getObject(j));
        }
        insertStatement.executeUpdate();
    }

    @Override
    public void close()
    {
        closeQuietly(breakdownQuery);
        breakdownQuery = null;
        closeQuietly(insertStatement);
        insertStatement = null;
    }
}
