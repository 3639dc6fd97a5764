/*
 * Imports article breakdown lines: each call to execute receives one wrapped list of rows, each
 * holding article, raw material, boxes and units, and inserts them into ARTICDESGL. The first time
 * an article appears since the last lock or close, its existing ARTICDESGL rows are deleted before
 * the insert, so an import replaces each article's breakdown rather than adding to it. The insert
 * and delete statements are prepared on first use and reused until close releases them and forgets
 * the seen articles.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
<P>Escritor de los datos de gesti&oacute;n de desglose de los art&iacute;culos.
*/

public class ArticleBreakdownWriter extends Procedure {


    /**
    Consulta para insertar las l&iacute;neas.
    */

    private PreparedStatement insertStatement;


    /**
    Consulta para borrar las l&iacute;neas anteriores de cada art&iacute;culo
    al importarlo.
    */

    private PreparedStatement deleteStatement;


    /**
    Art&iacute;culos importados. Es necesario ir borrando la gesti&oacute;n
    de desglose anterior cuando se importa la gesti&oacute;n de desglose de cada
    nuevo art&iacute;culo.
    */

    private HashSet articulos = new HashSet();


    @Override
    public void execute(XArray rows) throws SQLException {
        // The payload arrives wrapped in a single outer element, and that element is the list of
        // rows.
        assert rows.size() == 1;
        rows = (XArray) rows.get(0);

        // On the first pass both tables are locked exclusively and the seen-article set is
        // emptied, so deletes happen again for a fresh import.
        if (isFirstPass()) lockTables();

        for (Object obj : rows) {
            int i = 0;
            XArray row = (XArray) obj;
            String articulo = row.getString(i++);
            String matprima = row.getString(i++);
            Integer cajas = row.getInteger(i++);
            BigDecimal unidades = row.getBigDecimal(i++);
            assert i == row.size();

            insertLine(articulo, matprima, cajas, unidades);
        }
    }


    private void lockTables() throws SQLException {
        articulos.clear();
        try (Statement c = createStatement()) {
            c.executeUpdate("LOCK TABLE ARTICDESGL IN EXCLUSIVE MODE");
            c.executeUpdate("LOCK TABLE ARTICULOS  IN EXCLUSIVE MODE");
        }
    }


    private void insertLine(String articulo, String matprima, Integer cajas, BigDecimal unidades) throws SQLException {
        // HashSet.add is true only for an unseen article, so the delete runs once per article;
        // e.g. rows A, A, B delete A's lines, insert two lines, then delete B's lines and insert
        // one.
        if (articulos.add(articulo)) deleteLines(articulo);
        if (insertStatement == null)
            insertStatement = prepareInsert("ARTICDESGL", "ARTICULO", "MATPRIMA", "CAJAS", "UNIDADES");
        int i = 1;
        insertStatement.setObject(i++, articulo);
        insertStatement.setObject(i++, matprima);
        insertStatement.setObject(i++, cajas);
        insertStatement.setObject(i++, unidades);
        insertStatement.executeUpdate();
    }


    private void deleteLines(String articulo) throws SQLException {
        if (deleteStatement == null)
            deleteStatement = prepare("DELETE FROM ARTICDESGL WHERE ARTICULO=?");
        deleteStatement.setObject(1, articulo);
        deleteStatement.executeUpdate();
    }


    @Override
    public void close() {
        closeQuietly(insertStatement);
        insertStatement = null;
        closeQuietly(deleteStatement);
        deleteStatement = null;
        articulos.clear();
    }


}
