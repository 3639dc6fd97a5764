package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Base of the procedures that import sales documents from the rows of a CSV file (CsvImporter),
 * called with one array: first year, date, series and family; then for each row its number and 36
 * values. Consecutive rows with the same reference make one document: the first of them writes the
 * header, and every row a line. The values read, by position: 1 reference, 3 customer code,
 * 4 freight, 16 payment terms, 17 carrier, 21 to 30 the recipient (name, trade name, address,
 * address 2, postal code, town, province, country, phone, e-mail), 31 article, 32 text of a line
 * without article, 34 units, 35 price and 36 remarks; the customer must exist, so the rest of its
 * data is not read.
 */
public abstract class DocumentWriter extends Procedure
{
    private static final SQLRowType customerType = new SQLRowType();
    private static final SQLRowType productType = new SQLRowType();
    private static final String[][] customerColumns = {
        {"CODIGO","CODIGO"}, {"MONEDA","MONEDA"}, {"DTOCOM","DTOCOM"}, {"DTOESP","DTOESP"}, {"DTOPPAG","DTOPPAG"},
        {"TPORTES","TPORTES"}, {"REPRESENTANTE","REPRESENTANTE"}, {"COMISION","R.COMISION"},
        {"JEFEZONA","R.JEFEZONA"}, {"COMISIONJ","J.COMISIONJ"}};

    static
    {
        for (String[] column : customerColumns)
            customerType.add(column[0]);
        productType.add("CODIGO", Types.CHAR);
        productType.add("NOMBRE", Types.CHAR);
        productType.add("OBSERV", Types.CHAR);
        productType.add("TIPOIVA", Types.INTEGER);
    }

    protected Integer year;
    protected XDate date;
    protected String series;
    protected String reference;
    protected BigDecimal exchangeRate;
    /** The customer of the document: CODIGO, discounts, freight type, representative and commissions. */
    protected SQLRow customer;
    /** The family of the import, whose VAT type goes to the freight line and lines without article. */
    protected SQLRow shippingItem;

    private PreparedStatement customerQuery, articleQuery, familyQuery;
    private ExchangeRates rates;

    @Override
    public void execute(XArray params) throws SQLException
    {
        XArray values = (XArray) params.get(0);
        if (values.size() == 4)
            initialize(values);
        else
            writeRow(values);
    }

    /** Takes the header of the import: year, date, series and family. */
    protected void initialize(XArray params) throws SQLException
    {
        year = (Integer) params.get(0);
        date = XDate.get(params.get(1));
        series = (String) params.get(2);
        reference = null;
        if (familyQuery == null)
            familyQuery = prepare("SELECT CODIGO,NOMBRE,TIPOIVA FROM FAMILIAS WHERE CODIGO=?");
        familyQuery.setObject(1, params.get(3));
        ResultSet rs = familyQuery.executeQuery();
        if (!rs.next())
            throw new SQLException("No existe la familia " + params.get(3) + ".");
        shippingItem = createRow(productType);
        shippingItem.set("CODIGO", rs, "CODIGO");
        shippingItem.set("NOMBRE", rs, "NOMBRE");
        shippingItem.set("TIPOIVA", rs, "TIPOIVA");
    }

    private void writeRow(XArray values) throws SQLException
    {
        if (values.size() != 37)
            throw new SQLException("La fila " + values.get(0) + " no tiene 36 columnas.");
        String ref = (String) values.get(1);
        if (reference == null || !reference.equals(ref))
        {
            reference = ref;
            loadCustomer((Integer) values.get(3), values.get(0));
            writeHeader((Integer) values.get(16), (Integer) values.get(17), (BigDecimal) values.get(4),
                (String) values.get(21), (String) values.get(22), (String) values.get(23), (String) values.get(24),
                (String) values.get(25), (String) values.get(26), (String) values.get(27), (String) values.get(28),
                (String) values.get(29), (String) values.get(30));
        }
        SQLRow product = createRow(productType);
        String code = (String) values.get(31);
        if (code == null)
        {
            product.set("NOMBRE", values.get(32));
            product.set("OBSERV", values.get(36));
        }
        else
        {
            if (articleQuery == null)
                articleQuery = prepare("SELECT CODIGO,TIPOIVA FROM ARTICULOS WHERE CODIGO=?");
            articleQuery.setObject(1, code);
            ResultSet rs = articleQuery.executeQuery();
            if (!rs.next())
                throw new SQLException("No existe el artículo " + code + " (fila " + values.get(0) + ").");
            product.set("CODIGO", code);
            product.set("TIPOIVA", rs, "TIPOIVA");
        }
        writeLine(product, (BigDecimal) values.get(34), (BigDecimal) values.get(35));
    }

    private void loadCustomer(Integer code, Object row) throws SQLException
    {
        if (customerQuery == null)
            customerQuery = prepare("SELECT CODIGO,MONEDA,DTOCOM,DTOESP,DTOPPAG,TPORTES,REPRESENTANTE,"
                + "R.COMISION,R.JEFEZONA,J.COMISIONJ FROM CLIENTES,REPRESENTANTES R,REPRESENTANTES J "
                + "WHERE CODIGO=? AND REPRESENTANTE*=R.CODIGO AND R.JEFEZONA*=J.CODIGO");
        customerQuery.setObject(1, code);
        ResultSet rs = customerQuery.executeQuery();
        if (!rs.next())
            throw new SQLException("No existe el cliente " + code + " (fila " + row + ").");
        customer = createRow(customerType);
        for (String[] column : customerColumns)
            customer.set(column[0], rs, column[1]);
        if (rates == null)
        {
            rates = new ExchangeRates();
            rates.attach(this);
        }
        exchangeRate = rates.getRate(customer.getInteger("MONEDA"), date);
    }

    /** The VAT type of a line: its article's, or the import family's for a line without article. */
    protected Integer taxType(SQLRow product)
    {
        Integer type = product.getInteger("TIPOIVA");
        return type != null ? type : shippingItem.getInteger("TIPOIVA");
    }

    protected abstract void writeHeader(Integer plazosPago, Integer atransporte, BigDecimal portes,
        String recipientName, String recipientCompany, String recipientAddress, String recipientAddress2,
        String recipientPostalCode, String recipientCity, String recipientProvince, String recipientCountry,
        String recipientPhone, String recipientEmail) throws SQLException;

    protected abstract void writeLine(SQLRow product, BigDecimal quantity, BigDecimal price) throws SQLException;

    @Override
    public void close()
    {
        closeQuietly(customerQuery);
        customerQuery = null;
        closeQuietly(articleQuery);
        articleQuery = null;
        closeQuietly(familyQuery);
        familyQuery = null;
        closeQuietly(rates);
        rates = null;
    }
}
