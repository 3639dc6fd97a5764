/*
 * Builds a price list of articles for one customer, with each article's price after its own and
 * the customer's discounts, with and without VAT. execute closes any earlier run, loads the
 * customer's three discounts into fields, then opens the article query. Each nextRow call reads
 * the current article, computes the amounts from those stored discounts, and advances. The same
 * row object is refilled and returned on every call.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class ArticlePriceReader extends Procedure {

    /**
     * Shared output row, refilled by every nextRow call, so a caller must read it before asking
     * for the next one.
     */
    private final SQLRow row= createRow(columnTypes);

    /**
     * Output columns in the order they are added; the names here are the keys used by row.set.
     */
    private static final SQLRowType columnTypes= new SQLRowType();
    static {
        columnTypes.add("FAMILIA",Types.CHAR);
        columnTypes.add("F.NOMBRE",Types.CHAR);
        columnTypes.add("ARTICULO",Types.CHAR);
        columnTypes.add("A.NOMBRE",Types.CHAR);
        columnTypes.add("CBARRAS",Types.CHAR);
        columnTypes.add("PRECIO",Types.DECIMAL);
        columnTypes.add("DESCUENTO",Types.CHAR);
        columnTypes.add("NETO",Types.DECIMAL);
        columnTypes.add("IVAINCL",Types.DECIMAL);
        columnTypes.add("TARIFA",Types.CHAR);
    }

    private SQLQuery articles;
    private PreparedStatement discountStatement;
    /**
     * Customer discounts, loaded once per execute and applied to every article row.
     */
    private BigDecimal commercialDiscount, specialDiscount, paymentDiscount;

    @Override
    public void execute(XArray params) throws SQLException {
        // Parameters are positional: customer, family, onlyTariff, sortByName, filter type and
        // filter array. The two plain booleans are unboxed and must not be null.
        Iterator it= params.iterator();
        Integer customer= (Integer)it.next();
        String family= (String)it.next();
        boolean onlyTariff= (Boolean)it.next();
        boolean sortByName= (Boolean)it.next();
        Boolean filterType= (Boolean)it.next();
        XArray filterArray= (XArray)it.next();
        assert !it.hasNext();

        // Releases the previous run's query and statement before new ones are opened. The
        // discounts are loaded before the article query because fillRow needs them for every row.
        close();
        loadCustomerDiscounts(customer);
        queryArticles(customer,family,onlyTariff,sortByName,
            filterType,filterArray);
    }

    private void loadCustomerDiscounts(Integer customer) throws SQLException {
        // The *= outer join keeps the customer's row when it has no billing customer; the CF
        // columns then come back null.
        discountStatement= prepare(
            "SELECT DTOCOM,DTOESP,DTOPPAG,CF.DTOCOM,CF.DTOESP,CF.DTOPPAG " +
            "FROM CLIENTES,CLIENTES CF " +
            "WHERE CODIGO=? AND CFACTURAR*=CF.CODIGO");
        discountStatement.setObject(1,customer);
        ResultSet rs= discountStatement.executeQuery();
        // The result of next is not checked, so the customer code must exist.
        rs.next();
        commercialDiscount= rs.getBigDecimal("DTOCOM");
        specialDiscount= rs.getBigDecimal("DTOESP");
        paymentDiscount= rs.getBigDecimal("DTOPPAG");
        // Si hay cliente de facturación, se usan sus descuentos.
        if (rs.getBigDecimal("CF.DTOCOM")!=null) {
            commercialDiscount= rs.getBigDecimal("CF.DTOCOM");
            specialDiscount= rs.getBigDecimal("CF.DTOESP");
            paymentDiscount= rs.getBigDecimal("CF.DTOPPAG");
        }
    }

    private void queryArticles(Integer customer,String family,
            boolean onlyTariff,boolean sortByName,Boolean filter,
            XArray filterArray) {
        StringBuilder sql= new StringBuilder();
        sql.append("SELECT CODIGO,NOMBRE,FAMILIA,F.NOMBRE,CBARRAS,");
        sql.append("I.PORCENT,T.PRECIO,T.DESCUENTO,T.TARIFA ");
        sql.append("FROM ARTICULOS,FAMILIAS F,IVATIPOS I,");
        // The customer code is written into the SQL text, not bound as a parameter.
        sql.append("CBARTICULO (CODIGO,'C',"+customer+",NULL) T");
        if (filterArray!=null) sql.append(",TIPOS_COMPROBAR "+
            "('ARTTIPOS','ARTICULO',CODIGO,?,?)");
        sql.append(" WHERE FAMILIA=F.CODIGO AND TIPOIVA=I.CODIGO");
        // Hidden articles are listed only when they belong to the customer's tariff.
        sql.append(" AND (NOT OCULTO OR T.TARIFA)");
        if (onlyTariff) sql.append(" AND T.TARIFA");
        if (filterArray!=null) sql.append(" AND TIPOS_COMPROBAR");
        if (sortByName) sql.append(" ORDER BY FAMILIA,NOMBRE,CODIGO");
        else sql.append(" ORDER BY FAMILIA,CODIGO");
        // The INDEX clause goes after ORDER BY, so the family placeholder is always the last one
        // bound.
        if (family!=null) sql.append(" INDEX FAMILIA=?");

        articles= createQuery(sql.toString());
        // Placeholders are numbered in text order. With a filter array and a family, filter is 1,
        // array is 2 and family is 3; with a family only, family is 1.
        int index= 1;
        if (filterArray!=null) {
            articles.set(index++,filter);
            articles.set(index++,filterArray);
        }
        if (family!=null) articles.set(index++,family);
        articles.run();
    }

    private void fillRow() {
        BigDecimal price= articles.getBigDecimal("T.PRECIO");
        BigDecimal discount= articles.getBigDecimal("T.DESCUENTO");
        BigDecimal percent= articles.getBigDecimal("I.PORCENT");
        // The article's own discount is applied to the price first, then the three customer
        // discounts. VAT is added last, to 2 decimals.
        BigDecimal net= AmountMath.applyDiscountRate(price,discount);
        net= AmountMath.applyThreeDiscounts(net,commercialDiscount,
            specialDiscount,paymentDiscount);
        BigDecimal vatIncluded= AmountMath.applyVatRate(net,percent,2);

        row.set("PRECIO",price);
        row.set("DESCUENTO",discountSummary());
        row.set("NETO",net);
        row.set("IVAINCL",vatIncluded);
        row.set("TARIFA",
            articles.getBoolean("T.TARIFA") ? "X" : null);
    }

    /**
     * Joins the non-zero discounts, article discount first, with " + ". An article discount of 10
     * and a commercial discount of 5 give "10 + 5".
     */
    private String discountSummary() {
        StringBuilder sb= new StringBuilder();
        appendDiscount(sb,articles.getBigDecimal("T.DESCUENTO"));
        appendDiscount(sb,commercialDiscount);
        appendDiscount(sb,specialDiscount);
        appendDiscount(sb,paymentDiscount);
        return sb.toString();
    }

    private void appendDiscount(StringBuilder sb,BigDecimal discount) {
        // Calls signum on the value, so every discount passed here must be non-null; zero
        // discounts are left out.
        if (discount.signum()!=0) {
            if (sb.length()>0) sb.append(" + ");
            sb.append(formatDecimal(discount));
        }
    }

    /** The discount as the program shows numbers: 5.50 gives "5,5". */
    private String formatDecimal(BigDecimal value) {
        return lib.util.TextUtil.formatNumber(value, true);
    }

    @Override
    public SQLRow nextRow() {
        // Returns null once the query is exhausted. Otherwise it fills the row from the current
        // position and only then advances.
        if (!articles.hasNext()) return null;
        fillRow();
        row.set("FAMILIA",articles);
        row.set("F.NOMBRE",articles);
        row.set("ARTICULO",articles,"CODIGO");
        row.set("A.NOMBRE",articles,"NOMBRE");
        row.set("CBARRAS",articles);
        articles.next();
        return row;
    }

    /**
     * Resets both fields to null, so a later execute starts with new objects.
     */
    @Override
    public void close() {
        closeQuietly(articles);
        articles= null;
        closeQuietly(discountStatement);
        discountStatement= null;
    }
}
