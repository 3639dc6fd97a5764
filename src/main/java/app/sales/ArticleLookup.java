package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * CBARTICULO (code, contact type, contact, exchange rate): the article of a code or bar code
 * (CBARRAS) with its price for a customer ('C') or a supplier ('P'). A supplier's price comes
 * from TARIFASPRO, else from the article's cost; a customer's from the special tariff of the
 * customer (TARIFACLI, in TARIFASPRE), else from the article's sale price of the customer's level
 * (TARIFA, PVENTA1 to PVENTA5); TARIFA tells whether a tariff gave the price. Prices are divided
 * by the exchange rate. The POS calls it as (code, 'TPV', contact type, contact). NUMERACION and
 * VENTADISP are those of the article's series type (ARTSERTIP); PREFIJOSPV tells that the article
 * has a bar code prefix at the till, whose line keeps its price with VAT. No row when no article
 * has the code.
 */
public class ArticleLookup extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("TIPOIVA", Types.INTEGER);
        rowType.add("PVENTAIVA", Types.DECIMAL);
        rowType.add("PRECIO", Types.DECIMAL);
        rowType.add("DESCUENTO", Types.DECIMAL);
        rowType.add("DTO1", Types.DECIMAL);
        rowType.add("DTO2", Types.DECIMAL);
        rowType.add("DTO3", Types.DECIMAL);
        rowType.add("TARIFA", Types.BIT);
        rowType.add("NETO", Types.BIT);
        rowType.add("COSTEBRUTO", Types.DECIMAL);
        rowType.add("COSTEFIJO", Types.DECIMAL);
        rowType.add("ESCALAV", Types.INTEGER);
        rowType.add("UNICAJA", Types.DECIMAL);
        rowType.add("COMISION", Types.DECIMAL);
        rowType.add("COMISIONJ", Types.DECIMAL);
        rowType.add("NUMERACION", Types.CHAR);
        rowType.add("VENTADISP", Types.BIT);
        rowType.add("PREFIJOSPV", Types.BIT);
    }

    {
        setRowType(rowType);
    }

    private PreparedStatement articleQuery, barcodeQuery, supplierQuery, customerQuery, tariffQuery, seriesQuery, prefixQuery;
    private SQLRow pending;

    @Override
    public void execute(XArray args) throws SQLException {
        String code = (String) args.get(0);
        if ("TPV".equals(args.get(1))) pending = find(code, (String) args.get(2), (Integer) args.get(3), null);
        else pending = find(code, (String) args.get(1), (Integer) args.get(2), (BigDecimal) args.get(3));
    }

    @Override
    public SQLRow nextRow() {
        SQLRow row = pending;
        pending = null;
        return row;
    }

    /** The article with its price for the customer, or null. */
    public SQLRow find(String code, Integer customer) throws SQLException {
        return find(code, "C", customer, null);
    }

    /** The article with its price for the contact, or null when no article has the code. */
    public SQLRow find(String code, String contactType, Integer contact, BigDecimal exchange) throws SQLException {
        if (articleQuery == null) {
            String columns = "SELECT CODIGO,NOMBRE,TIPOIVA,PVENTAIVA,NETO,COSTEBRUTO,COSTEFIJO,ESCALAV,UNICAJA,COMISION,COMISIONJ,SERTIP,PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5 FROM ARTICULOS WHERE ";
            articleQuery = prepare(columns + "CODIGO=?");
            barcodeQuery = prepare(columns + "CBARRAS=?");
            seriesQuery = prepare("SELECT NUMERACION,VENTADISP FROM ARTSERTIP WHERE CODIGO=?");
            prefixQuery = prepare("SELECT SUFIJO FROM PREFIJOSPV WHERE ARTICULO=?");
        }
        ResultSet article = read(articleQuery, code);
        if (!article.next()) {
            article = read(barcodeQuery, code);
            if (!article.next()) return null;
        }
        SQLRow row = createRow(rowType);
        row.set("CODIGO", article, "CODIGO");
        row.set("NOMBRE", article, "NOMBRE");
        row.set("TIPOIVA", article, "TIPOIVA");
        row.set("PVENTAIVA", article, "PVENTAIVA");
        row.set("NETO", article, "NETO");
        for (String column : new String[] {"COSTEBRUTO", "COSTEFIJO", "ESCALAV", "UNICAJA", "COMISION", "COMISIONJ"}) row.set(column, article, column);
        ResultSet series = read(seriesQuery, article.getObject("SERTIP"));
        if (series.next()) for (String column : new String[] {"NUMERACION", "VENTADISP"}) row.set(column, series, column);
        row.set("PREFIJOSPV", read(prefixQuery, row.getString("CODIGO")).next());
        BigDecimal zero = BigDecimal.ZERO;
        row.set("DESCUENTO", zero);
        row.set("DTO1", zero);
        row.set("DTO2", zero);
        row.set("DTO3", zero);
        boolean tariff = false;
        BigDecimal price;
        if ("P".equals(contactType)) {
            if (supplierQuery == null) supplierQuery = prepare("SELECT PRECIO,DESCUENTO,DTO1,DTO2,DTO3 FROM TARIFASPRO WHERE ARTICULO=? AND PROVEEDOR=?");
            ResultSet rs = read(supplierQuery, row.getString("CODIGO"), contact);
            tariff = rs.next();
            if (tariff) for (String column : new String[] {"DESCUENTO", "DTO1", "DTO2", "DTO3"}) row.set(column, rs, column);
            price = tariff ? rs.getBigDecimal("PRECIO") : article.getBigDecimal("COSTEBRUTO");
        } else {
            price = article.getBigDecimal("PVENTA1");
            if ("C".equals(contactType) && contact != null) {
                if (customerQuery == null) customerQuery = prepare("SELECT TARIFA,TARIFACLI FROM CLIENTES WHERE CODIGO=?");
                ResultSet customer = read(customerQuery, contact);
                if (customer.next()) {
                    Integer level = (Integer) customer.getObject("TARIFA");
                    if (level != null && level >= 1 && level <= 5) price = article.getBigDecimal("PVENTA" + level);
                    if (tariffQuery == null) tariffQuery = prepare("SELECT PRECIO FROM TARIFASPRE WHERE TARIFA=? AND ARTICULO=?");
                    ResultSet special = read(tariffQuery, customer.getString("TARIFACLI"), row.getString("CODIGO"));
                    tariff = special.next();
                    if (tariff) price = special.getBigDecimal("PRECIO");
                }
            }
        }
        if (price != null && exchange != null && exchange.signum() != 0) price = price.divide(exchange, 6, RoundingMode.HALF_UP);
        row.set("PRECIO", price);
        row.set("TARIFA", tariff);
        return row;
    }

    private static ResultSet read(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        return ps.executeQuery();
    }

    @Override
    public void close() {
        closeQuietly(articleQuery);
        closeQuietly(barcodeQuery);
        closeQuietly(supplierQuery);
        closeQuietly(customerQuery);
        closeQuietly(tariffQuery);
        closeQuietly(seriesQuery);
        closeQuietly(prefixQuery);
        articleQuery = barcodeQuery = supplierQuery = customerQuery = tariffQuery = seriesQuery = prefixQuery = null;
    }
}
