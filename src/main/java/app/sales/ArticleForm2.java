/*
 * Edits articles in ARTICULOS and keeps dependent tables in step. Insert stamps WSTOCK from the
 * PARWEB setting. Update blocks stock or series changes for articles with movements, pushes a
 * newly set series type to ARTSERIES and reprices margin-based tariffs. Delete removes the
 * article's stored history once the row is gone. A DUPLICAR command copies an article and its
 * related rows under a new code. Every prepared statement is created on first use, cached in a
 * field and reused with new parameters, and close releases them all and resets their fields to
 * null.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class ArticleForm2 extends AbstractLineEditor {

        /**
         * DUPLICAR expects [command, [sourceCode, newCode]], so ["DUPLICAR", ["A1", "A2"]] copies
         * article A1 as A2. The asserts only run with assertions enabled, and other commands go to
         * the superclass.
         */
        @Override public void execute(XArray args) throws SQLException {
                if ("DUPLICAR".equals(args.get(0))) {
                        assert args.size( )==2;
                        XArray pair=(XArray)args.get(1);
                        assert pair.size( )==2;
                        duplicate((String)pair.get(0),(String)pair.get(1));
                } else {
                        super.execute(args);
                }
        }

        @Override public void defineTable( ) throws SQLException {
                setTable("ARTICULOS","CODIGO");
        }

        @Override public void insert( ) throws SQLException {
                // WSTOCK is stamped before the superclass insert, so each new article, duplicates
                // included, takes the current PARWEB setting rather than a copied value.
                setValue("WSTOCK",isStockManaged( ));
                super.insert( );
        }

        @Override public void update( ) throws SQLException {
                // getRow holds the values being saved and getBufferRow the stored ones, and CODIGO
                // and SERTIP are taken from the new values.
                SQLRow cursor=getRow( );
                SQLRow row=getBufferRow( );
                String ref=cursor.getString("CODIGO");
                Integer serTip=cursor.getInteger("SERTIP");
                // Only a switch between null and non-null counts: null to 5 is a change, but 5 to
                // 7 is not.
                boolean serTipChanged=serTip==null!=row.isNull("SERTIP");
                // Stock management and series control can only change while the article has no movements.
                if (serTipChanged
                 || cursor.isNull("PSTOCKN")!=row.isNull("PSTOCKN")) {
                        checkNoMovements(ref);
                }
                // The movement check runs before the superclass write, so a rejected change leaves
                // the row as stored; series and tariffs are handled after the write.
                super.update( );
                // ARTSERIES is touched only when series control goes from null to a value, and
                // every series row of the article then gets that value.
                if (serTip!=null && serTipChanged) {
                        updateSeries(ref,serTip);
                }
                updateTariffs(cursor,row);
        }

        private void checkNoMovements(String ref) throws SQLException {
                // One existence query per movement table is prepared on first use and kept for the
                // life of the form.
                if (referenceStatements==null) {
                        referenceStatements=new PreparedStatement[] {
                                openReferenceQuery("AJUSLIN"),
                                openReferenceQuery("COMALBLIN"),
                                openReferenceQuery("COMPEDLIN"),
                                openReferenceQuery("FABRICENT"),
                                openReferenceQuery("FABRICSAL"),
                                openReferenceQuery("PREFACMAT"),
                                openReferenceQuery("TICKETSLIN"),
                                openReferenceQuery("TRABAMAT"),
                                openReferenceQuery("TRASPLIN"),
                                openReferenceQuery("VENALBLIN"),
                                openReferenceQuery("VENPEDLIN")
                        };
                }
                for (PreparedStatement st:referenceStatements) {
                        st.setObject(1,ref);
                        // The first table holding any row for the article aborts the update; only
                        // the presence of a row is tested.
                        if (st.executeQuery( ).next( )) {
                                throw new SQLException("No se puede modificar la "+
                                        "gestión de stock ni el control por series "+
                                        "porque el artículo tiene movimientos.");
                        }
                }
        }

        private PreparedStatement openReferenceQuery(String view) throws SQLException {
                // Only the article column is read, and a fetch size of one is enough because the
                // caller only tests for a first row.
                PreparedStatement st=prepare("SELECT ARTICULO FROM "+
                        view+" ORDER BY ARTICULO INDEX ARTICULO=?");
                st.setFetchSize(1);
                return st;
        }

        private void updateSeries(String ref,Integer serTip) throws SQLException {
                if (seriesUpdate==null) {
                        seriesUpdate=getConnection( ).prepareStatement("UPDATE ARTSERIES SET TIPO=? WHERE ARTICULO=?");
                }
                seriesUpdate.setObject(1,serTip);
                seriesUpdate.setObject(2,ref);
                // Unlike the tariff update, zero affected rows is accepted here, which covers an
                // article with no series rows.
                seriesUpdate.executeUpdate( );
        }

        // Recomputes margin-based tariff prices when costs or margin settings change.
        private void updateTariffs(SQLRow row,SQLRow obj)
                throws SQLException
        {
                // The repricing reads the new values, because update passes getRow as row and
                // getBufferRow as obj.
                BigDecimal costeBruto=row.getBigDecimal("COSTEBRUTO");
                BigDecimal costeFijo=row.getBigDecimal("COSTEFIJO");
                Boolean margenv=(Boolean)row.get("MARGENV");
                Integer escalaV=row.getInteger("ESCALAV");
                // A difference in any one of the four values is enough to reprice; when all four
                // are equal nothing is read.
                if (sameValue(costeBruto,obj.get("COSTEBRUTO"))
                 && sameValue(costeFijo,obj.get("COSTEFIJO"))
                 && sameValue(margenv,obj.get("MARGENV"))
                 && sameValue(escalaV,obj.get("ESCALAV"))) {
                        return;
                }
                String ref=row.getString("CODIGO");
                // Both costs must be non-null to reprice; otherwise no tariff is touched. For example,
                // COSTEBRUTO 10.00 plus COSTEFIJO 2.50 gives 12.50, which is the cost each margin
                // is applied to.
                if (costeBruto==null || costeFijo==null) {
                        return;
                }
                BigDecimal costeF=costeBruto.add(costeFijo);
                // One date is taken per call and stamped as FECHA on every repriced tariff.
                XDate hoy=new XDate( );
                if (tariffQuery==null) {
                        // Only tariffs that have a MARGEN are selected, so fixed-price tariffs
                        // keep their price.
                        tariffQuery=prepare("SELECT EXCLUSIVE TARIFA,MARGEN FROM " +
                                "TARIFASPRE WHERE MARGEN<>NULL "+
                                "ORDER BY ARTICULO,TARIFA INDEX ARTICULO=?");
                }
                if (tariffUpdate==null) {
                        tariffUpdate=prepare("UPDATE TARIFASPRE SET PRECIO=?,FECHA=? WHERE TARIFA=? AND ARTICULO=?");
                }
                tariffQuery.setObject(1,ref);
                ResultSet st=tariffQuery.executeQuery( );
                while (st.next( )) {
                        String tar=st.getString("TARIFA");
                        BigDecimal m=st.getBigDecimal("MARGEN");
                        // AmountMath works out the price from the article's margin mode and scale,
                        // the summed cost and this tariff's margin.
                        BigDecimal precio=AmountMath.computePriceWithMargin(margenv,escalaV,costeF,m);
                        int i=1;
                        tariffUpdate.setObject(i++,precio);
                        tariffUpdate.setObject(i++,hoy);
                        tariffUpdate.setObject(i++,tar);
                        tariffUpdate.setObject(i++,ref);
                        // The tariff was just read under the same key, so updating no row is
                        // treated as an internal error rather than a data error.
                        if (tariffUpdate.executeUpdate( )==0) {
                                throw new AssertionError( );
                        }
                }
        }

        // Copies the article and its types, languages, canons and breakdown under a new code.
        private void duplicate(String refSource,String ref)
                throws SQLException
        {
                // The table and key are set again before find loads the source article by CODIGO.
                setTable("ARTICULOS","CODIGO");
                find(new Object[] { refSource });
                // The stored-row buffer is cleared to nulls while getRow keeps the source's
                // values. Those values are then given the new code, and PDTRECUNI and PDTSERUNI
                // are reset to zero.
                getBufferRow( ).setNulls( );
                SQLRow row=getRow( );
                row.set("CODIGO",ref);
                row.set("PDTRECUNI",Amounts.ZERO);
                row.set("PDTSERUNI",Amounts.ZERO);
                // This call goes through the overridden insert, so WSTOCK is recomputed rather
                // than copied; the related rows are copied only after the new article exists.
                insert( );
                copyArticleTypes(refSource,ref);
                copyLanguages(refSource,ref);
                copyCanons(refSource,ref);
                copyBreakdown(refSource,ref);
        }

        /**
         * Reads each type row of the source article and inserts it under the new code; all four
         * copy methods follow this same read-then-insert pattern.
         */
        private void copyArticleTypes(String refSource,String ref)
                throws SQLException
        {
                ResultSet source=queryArticleTypes(refSource);
                while (source.next( )) {
                        insertArticleType(ref,source.getString("TIPO"));
                }
        }

        private ResultSet queryArticleTypes(String ref)
                throws SQLException
        {
                if (articleTypesQuery==null) {
                        articleTypesQuery=prepare("SELECT TIPO FROM "+
                                "ARTTIPOS ORDER BY ARTICULO INDEX ARTICULO=?"
                        );
                }
                articleTypesQuery.setObject(1,ref);
                return articleTypesQuery.executeQuery( );
        }

        private void insertArticleType(String ref,String tipo)
                throws SQLException
        {
                if (articleTypesInsert==null) {
                        // prepareInsert takes the column list, and parameter positions follow its
                        // order: 1 is ARTICULO and 2 is TIPO.
                        articleTypesInsert=prepareInsert("ARTTIPOS",new String[] {
                                "ARTICULO",
                                "TIPO"
                        });
                }
                articleTypesInsert.setObject(1,ref);
                articleTypesInsert.setObject(2,tipo);
                articleTypesInsert.executeUpdate( );
        }

        private void copyLanguages(String refSource,String ref)
                throws SQLException
        {
                ResultSet source=queryLanguages(refSource);
                while (source.next( )) {
                        insertLanguage(ref,source);
                }
        }

        private ResultSet queryLanguages(String ref)
                throws SQLException
        {
                if (languagesQuery==null) {
                        languagesQuery=prepare("SELECT IDIOMA,DESCRIP "+
                                "FROM ARTIDIOMAS ORDER BY ARTICULO "+
                                "INDEX ARTICULO=?"
                        );
                }
                languagesQuery.setObject(1,ref);
                return languagesQuery.executeQuery( );
        }

        private void insertLanguage(String ref,ResultSet source)
                throws SQLException
        {
                if (languagesInsert==null) {
                        languagesInsert=prepareInsert("ARTIDIOMAS",new String[] {
                                "ARTICULO",
                                "IDIOMA",
                                "DESCRIP"
                        });
                }
                languagesInsert.setObject(1,ref);
                // The language and the description are passed through unchanged from the source
                // row.
                languagesInsert.setObject(2,source.getObject("IDIOMA"));
                languagesInsert.setObject(3,source.getObject("DESCRIP"));
                languagesInsert.executeUpdate( );
        }

        private void copyCanons(String refSource,String ref)
                throws SQLException
        {
                ResultSet source=queryCanons(refSource);
                while (source.next( )) {
                        insertCanon(ref,source);
                }
        }

        private ResultSet queryCanons(String ref)
                throws SQLException
        {
                if (canonsQuery==null) {
                        canonsQuery=prepare("SELECT CANON,TIPO,FACTOR,MATPRIMA,"+
                                "COMPRA,VENTA,NACIONAL,INVISIBLE,VALVENTA "+
                                "FROM CANONES ORDER BY ARTICULO "+
                                "INDEX ARTICULO=?"
                        );
                }
                canonsQuery.setObject(1,ref);
                return canonsQuery.executeQuery( );
        }

        private void insertCanon(String ref,ResultSet source)
                throws SQLException
        {
                if (canonsInsert==null) {
                        canonsInsert=prepareInsert("CANONES",new String[] {
                                "ARTICULO",
                                "CANON",
                                "TIPO",
                                "FACTOR",
                                "MATPRIMA",
                                "COMPRA",
                                "VENTA",
                                "NACIONAL",
                                "INVISIBLE",
                                "VALVENTA"
                        });
                }
                // The counter keeps each parameter in step with the column list given to
                // prepareInsert, so a new column has to be added at the same position in both
                // places.
                int i=1;
                canonsInsert.setObject(i++,ref);
                canonsInsert.setObject(i++,source.getObject("CANON"));
                canonsInsert.setObject(i++,source.getObject("TIPO"));
                canonsInsert.setObject(i++,source.getObject("FACTOR"));
                canonsInsert.setObject(i++,source.getObject("MATPRIMA"));
                canonsInsert.setObject(i++,source.getObject("COMPRA"));
                canonsInsert.setObject(i++,source.getObject("VENTA"));
                canonsInsert.setObject(i++,source.getObject("NACIONAL"));
                canonsInsert.setObject(i++,source.getObject("INVISIBLE"));
                canonsInsert.setObject(i++,source.getObject("VALVENTA"));
                canonsInsert.executeUpdate( );
        }

        private void copyBreakdown(String refSource,String ref)
                throws SQLException
        {
                ResultSet source=queryBreakdown(refSource);
                while (source.next( )) {
                        insertBreakdown(ref,source);
                }
        }

        private ResultSet queryBreakdown(String ref)
                throws SQLException
        {
                if (breakdownQuery==null) {
                        // SELECT * makes the copy include every ARTICDESGL column without naming
                        // any of them here.
                        breakdownQuery=prepare("SELECT * FROM "+
                                "ARTICDESGL ORDER BY ARTICULO "+
                                "INDEX ARTICULO=?"
                        );
                }
                breakdownQuery.setObject(1,ref);
                return breakdownQuery.executeQuery( );
        }

        private void insertBreakdown(String ref,ResultSet source)
                throws SQLException
        {
                ResultSetMetaData md=source.getMetaData( );
                // The column list is built once from the first row's metadata and then reused, so
                // the insert mirrors the column order of the select.
                if (breakdownInsert==null) {
                        String[] names=new String[md.getColumnCount( )];
                        for (int i=0;i<names.length;i++) {
                                names[i]=md.getColumnName(i+1);
                        }
                        breakdownInsert=prepareInsert("ARTICDESGL",names);
                }
                for (int i=1;i<=md.getColumnCount( );i++) {
                        String name=md.getColumnName(i);
                        // Every column is copied by position except ARTICULO, which gets the new
                        // code. If ARTICULO is column 3, parameter 3 is the new code and every
                        // other parameter is the source value.
                        breakdownInsert.setObject(i,"ARTICULO".equals(name)
                                ? ref
                                : source.getObject(i)
                        );
                }
                breakdownInsert.executeUpdate( );
        }

        @Override public void delete( ) throws SQLException {
                // History is looked up before the delete because its key is read from the stored
                // row, and it is removed only after the superclass delete returns.
                List data=fetchHistory( );
                super.delete( );
                historyLog.deleteAll(data);
        }

        private List fetchHistory( ) throws SQLException {
                // The history store is created and attached to this form on first use.
                if (historyLog==null) {
                        historyLog=new DocumentStore();
                        historyLog.attach(this);
                }
                return historyLog.find(
                        "ARTICULOS",
                        "CODIGO",
                        new Object[] { getBufferRow( ).get("CODIGO") }
                );
        }

        private Boolean isStockManaged( ) throws SQLException {
                // The setting is read once and cached in the field, and close does not reset it.
                if (stockManaged==null) {
                        ResultSet st=createStatement( ).executeQuery("SELECT STOCK FROM PARWEB WHERE CODIGO=1");
                        try {
                                // With no PARWEB row for CODIGO 1, stock management defaults to
                                // true; otherwise the STOCK column decides.
                                stockManaged=st.next( )==false || st.getBoolean("STOCK");
                        } finally {
                                // Closing the statement in finally also closes its result set,
                                // even when reading the value fails.
                                st.getStatement( ).close( );
                        }
                }
                return stockManaged;
        }

        @Override public void close( ) {
                // All closing is wrapped, so any failure, checked or not, leaves this method as an
                // unchecked throw through rethrow.
                try {
                        super.close( );
                        closeQuietly(seriesUpdate);
                        seriesUpdate=null;
                        closeQuietly(canonsInsert);
                        canonsInsert=null;
                        closeQuietly(articleTypesQuery);
                        articleTypesQuery=null;
                        closeQuietly(articleTypesInsert);
                        articleTypesInsert=null;
                        closeQuietly(languagesQuery);
                        languagesQuery=null;
                        closeQuietly(languagesInsert);
                        languagesInsert=null;
                        closeQuietly(canonsQuery);
                        canonsQuery=null;
                        closeQuietly(breakdownQuery);
                        breakdownQuery=null;
                        closeQuietly(breakdownInsert);
                        breakdownInsert=null;
                        closeQuietly(tariffQuery);
                        tariffQuery=null;
                        closeQuietly(tariffUpdate);
                        tariffUpdate=null;
                        closeQuietly(historyLog);
                        // These statements are closed with plain close, so an exception here ends
                        // the loop and propagates through the catch below.
                        if (referenceStatements!=null) {
                                for (PreparedStatement st:referenceStatements) {
                                        st.close( );
                                }
                                referenceStatements=null;
                        }
                } catch (Throwable ex) {
                        throw rethrow(ex);
                }
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // T is inferred as an unchecked type at the call site, and the erased cast throws
                // the original exception unchanged. The return type only lets callers write throw
                // rethrow(ex).
                throw (T)thrown;
        }

        /**
         * Statement fields stay null until first use and are closed and reset to null in close.
         */
        private PreparedStatement seriesUpdate;
        private PreparedStatement canonsQuery;
        private PreparedStatement canonsInsert;
        private PreparedStatement articleTypesQuery;
        private PreparedStatement articleTypesInsert;
        private PreparedStatement languagesQuery;
        private PreparedStatement languagesInsert;
        private PreparedStatement breakdownQuery;
        private PreparedStatement breakdownInsert;
        private PreparedStatement tariffQuery;
        private PreparedStatement tariffUpdate;
        private PreparedStatement[] referenceStatements;
        private DocumentStore historyLog;
        /**
         * Null until PARWEB is first read.
         */
        private Boolean stockManaged;
}
