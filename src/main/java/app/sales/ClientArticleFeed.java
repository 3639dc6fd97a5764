/*
 * Fills the temporary table #CLIVENART with the most recent lines for one client and one article,
 * taken from both sales lines (VENALBLIN) and work lines (TRABAMAT), and returns the article's
 * name as a single result row. execute looks up the name first and then opens both queries in
 * descending date order. It then empties or creates the table and merges the two streams newest
 * first, inserting at most 100 lines. The queries and prepared statements are created on first use
 * and kept across calls until close discards them, and nextRow hands the row out once per execute.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XArray;

public class ClientArticleFeed extends Procedure {
    /**
     * insertLine compares the cursor it is given with this one by identity to decide which column
     * layout the current line has.
     */
    private SQLQuery salesLines;
    private SQLQuery workLines;
    private PreparedStatement articleNameStmt;
    private PreparedStatement insertStmt;
    private PreparedStatement deleteStmt;
    /**
     * Set at the end of a successful execute and cleared by nextRow, which is what limits the row
     * to a single delivery.
     */
    private boolean done;
    /**
     * One row object is reused by every execute, and only its DESCRIP column is filled.
     */
    private final SQLRow row = createRow(rowType);
    private static final SQLRowType rowType = new SQLRowType();
    
    static {
        rowType.add("DESCRIP", 1);
    }
    
    @Override
    public void execute(final XArray request) throws SQLException {
        // The request holds exactly two values in this order: the client code as an Integer and
        // the article code as a String. A value of another type fails the cast with
        // ClassCastException.
        assert request.size() == 2;
        Integer clientCode = (Integer)request.get(0);
        String articleCode = (String)request.get(1);
        // Runs before the table is touched, so an unknown article aborts with an exception and
        // leaves the previous contents of #CLIVENART in place.
        loadArticleName(articleCode);
        openSalesLines(clientCode, articleCode);
        openWorkLines(clientCode, articleCode);
        ensureTempTable();
        
        SQLQuery query;
        int count = 0;
        // nextQuery picks the source whose current line has the later date, and insertLine then
        // advances that source. The table therefore receives the 100 newest lines of both sources
        // combined. With 3 sales lines and 2 work lines, all 5 are inserted and the loop ends on
        // null.
        while ((query = nextQuery()) != null && count < 100) {
            insertLine(query);
            ++count;
        }
        // Set even when no line was found, so nextRow still returns the article name.
        done = true;
    }
    
    private void loadArticleName(String articleCode) throws SQLException {
        // Prepared once, then reused by later calls until close sets it back to null.
        if (articleNameStmt == null)
            articleNameStmt = prepare("SELECT NOMBRE FROM ARTICULOS WHERE CODIGO=?");
        articleNameStmt.setObject(1, articleCode);
        ResultSet rs = articleNameStmt.executeQuery();
        // A missing article stops the whole operation here, before either query is opened.
        if (!rs.next())
            throw new SQLException("No se ha encontrado el artículo.");
        row.set("DESCRIP", rs, "NOMBRE");
    }
    
    private void openSalesLines(Integer clientCode, String articleCode) {
        // The INDEX parameters are bound below, with 1 as the article code and 2 as the client
        // code. The descending FECHA order is what lets nextQuery merge both sources newest first.
        if (salesLines == null)
            salesLines = createQuery(
                "SELECT ANYO,SERIE,NUMERO,FECHA,ARTSERIE,UNIDADES,"
                + "PRECIO,DESCUENTO,DTO1,DTO2,DTO3,OBSERV "
                + "FROM VENALBLIN "
                + "ORDER BY ARTICULO DESC,CLIENTE DESC,FECHA DESC "
                + "INDEX ARTICULO=?,CLIENTE=?");
        salesLines.set(1, articleCode);
        salesLines.set(2, clientCode);
        salesLines.run();
    }
    
    private void openWorkLines(Integer clientCode, String articleCode) {
        // Uses the same ordering and binding as the sales query. TRABAMAT is read with
        // DEPARTAMENTO instead of SERIE and without DTO1, DTO2 or DTO3, so insertLine fills those
        // itself.
        if (workLines == null)
            workLines = createQuery(
                "SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,ARTSERIE,"
                + "UNIDADES,PRECIO,DESCUENTO,OBSERV "
                + "FROM TRABAMAT "
                + "ORDER BY ARTICULO DESC,CLIENTE DESC,FECHA DESC "
                + "INDEX ARTICULO=?,CLIENTE=?");
        workLines.set(1, articleCode);
        workLines.set(2, clientCode);
        workLines.run();
    }

    private void ensureTempTable() throws SQLException {
        // An existing table is emptied rather than recreated, so rows from an earlier call never
        // mix with this one. The DELETE is kept prepared for reuse.
        if (hasTable("#CLIVENART")) {
            if (deleteStmt == null)
                deleteStmt = prepare("DELETE FROM #CLIVENART");
            deleteStmt.executeUpdate();
        } else {
            try (Statement stmt = createStatement()) {
                // The column set matches what insertLine writes. DOCUMENTO receives the composed
                // reference text.
                stmt.executeUpdate("CREATE TABLE #CLIVENART ("
                                   + "CODIGO    INTEGER NOT NULL,"
                                   + "FECHA     DATE NOT NULL,"
                                   + "DOCUMENTO CHAR(22) NOT NULL,"
                                   + "ARTSERIE  CHAR(15),"
                                   + "UNIDADES  DECIMAL(3) NOT NULL,"
                                   + "PRECIO    DECIMAL NOT NULL,"
                                   + "DESCUENTO DECIMAL(2) NOT NULL,"
                                   + "DTO1      DECIMAL(2) NOT NULL,"
                                   + "DTO2      DECIMAL(2) NOT NULL,"
                                   + "DTO3      DECIMAL(2) NOT NULL,"
                                   + "OBSERV    LONG CHAR,"
                                   + "PRIMARY KEY (CODIGO),"
                                   + "UNIQUE (FECHA,CODIGO))");
            }
        }
    }

    private void insertLine(SQLQuery query) throws SQLException {
        if (insertStmt == null)
            insertStmt = prepareInsert(
                "#CLIVENART",
                "FECHA",
                "ARTSERIE",
                "UNIDADES",
                "PRECIO",
                "OBSERV",
                "DOCUMENTO",
                "DESCUENTO",
                "DTO1",
                "DTO2",
                "DTO3",
                "INDEX",
                "CODIGO");
        // Parameters are set by running position, so these calls must follow the column order
        // passed to prepareInsert: five shared columns, then DOCUMENTO and the four discount
        // columns.
        int col = 1;
        insertStmt.setObject(col++, query.get("FECHA"));
        insertStmt.setObject(col++, query.get("ARTSERIE"));
        insertStmt.setObject(col++, query.get("UNIDADES"));
        insertStmt.setObject(col++, query.get("PRECIO"));
        insertStmt.setObject(col++, query.get("OBSERV"));
        // This identity test selects the layout. Only the sales cursor carries SERIE and DTO1 to
        // DTO3. For ANYO 5, SERIE B and NUMERO 12 the reference becomes "Albarán 5.B.12".
        if (query == salesLines) {
            insertStmt.setObject(col++, "Albarán " + query.get("ANYO") 
                                           + "." + query.get("SERIE")
                                           + "." + query.get("NUMERO"));
            insertStmt.setObject(col++, query.get("DESCUENTO"));
            insertStmt.setObject(col++, query.get("DTO1"));
            insertStmt.setObject(col++, query.get("DTO2"));
            insertStmt.setObject(col++, query.get("DTO3"));
        } else {
            assert query == workLines;
            // A work line is referenced as "Trabajo ANYO.DEPARTAMENTO.NUMERO". Lacking DTO
            // columns, it sends DESCUENTO for the next two slots and zero for the last two.
            insertStmt.setObject(col++, "Trabajo " + query.get("ANYO")
                                           + "." + query.get("DEPARTAMENTO")
                                           + "." + query.get("NUMERO"));
            insertStmt.setObject(col++, query.get("DESCUENTO"));
            insertStmt.setObject(col++, query.get("DESCUENTO"));
            insertStmt.setObject(col++, Amounts.ZERO);
            insertStmt.setObject(col++, Amounts.ZERO);
        }
        insertStmt.executeUpdate();
        // Advancing after the insert moves this source to its next, older line before nextQuery
        // compares the two sources again.
        query.next();
    }
    
    // Devuelve la consulta cuya línea actual es la más reciente.
    private SQLQuery nextQuery() {
        // When both sources still have a line, the later FECHA wins. On equal dates compareTo
        // returns 0, so the work line is taken first.
        if (salesLines.hasNext() && workLines.hasNext()) {
            return salesLines.getDate("FECHA").compareTo(workLines.getDate("FECHA"))
                > 0
            ? salesLines
            : workLines;
        } else if (salesLines.hasNext()) {
            return salesLines;
        } else if (workLines.hasNext()) {
            return workLines;
        } else {
            return null;
        }
    }
    
    @Override
    public SQLRow nextRow() {
        // Returns the row once per operation; a second call gives null until execute runs
        // again.
        boolean done = this.done;
        this.done = false;
        return done? row:null;
    }
    
    @Override
    public void close() {
        // Both cursors and all three statements are closed and nulled, so the next execute creates
        // them again.
        closeQuietly((AutoCloseable)salesLines);
        salesLines = null;
        closeQuietly((AutoCloseable)workLines);
        workLines = null;
        closeQuietly(articleNameStmt);
        articleNameStmt = null;
        closeQuietly(insertStmt);
        insertStmt = null;
        closeQuietly(deleteStmt);
        deleteStmt = null;
    }
}
