/*
 * Creates an article from a map of column values and hands them to an ArticleSync, created once
 * and attached to this procedure. Code, family and barcode are upper-cased before insertion, and
 * every missing cost or price becomes zero. close releases the inserter.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XMap;

/**
 * Procedimiento almacenado para crear un nuevo art&iacute;culo.
 */
public class NewArticleProcedure extends Procedure {
    private ArticleSync articleInserter;

    public NewArticleProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 1)
	    throw new SQLException("XNEW_ARTICULO sólo admite un parámetro "+
				   "de tipo 'Map' con los datos del nuevo "+
				   "artículo.");
	XMap xmap = (XMap) parameters.get(0);
	// These puts change the XMap the caller passed in, so the caller sees the upper-cased values
	// afterwards.
	upperCaseField(xmap, "CODIGO");
	upperCaseField(xmap, "FAMILIA");
	upperCaseField(xmap, "CBARRAS");
	if (articleInserter == null) {
	    articleInserter = new ArticleSync();
	    articleInserter.attach(this);
	}
	// TIPOIVA and NOMBRE are passed exactly as the map gives them, without defaults.
	articleInserter.insertArticle
	    (xmap.getString("CODIGO"), xmap.getString("NOMBRE"),
	     xmap.getString("FAMILIA"), xmap.getString("CBARRAS"),
	     xmap.getInteger("TIPOIVA"),
	     getDecimalOrZero(xmap, "COSTEBRUTO"),
	     getDecimalOrZero(xmap, "PVENTA1"),
	     getDecimalOrZero(xmap, "PVENTAIVA"),
	     getDecimalOrZero(xmap, "PVENTA2"),
	     getDecimalOrZero(xmap, "PVENTA3"),
	     getDecimalOrZero(xmap, "PVENTA4"),
	     getDecimalOrZero(xmap, "PVENTA5"));
    }

    private void upperCaseField (XMap xmap, String key) {
	String value = xmap.getString(key);
	if (value != null) xmap.put(key, value.toUpperCase());
    }

    /**
     * For example, a map holding only PVENTA1 sends zero for COSTEBRUTO, PVENTAIVA and PVENTA2
     * through PVENTA5.
     */
    private BigDecimal getDecimalOrZero (XMap xmap, String key) {
	BigDecimal result = xmap.getBigDecimal(key);
	return result == null ? Amounts.ZERO : result;
    }

    @Override
    public void close () {
	closeQuietly(articleInserter);
    }
}
