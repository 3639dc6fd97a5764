/*
 * Creates a customer from 29 ordered values, mapped by position onto COLUMNS, either through the
 * procedure call (execute, then one row from nextRow) or directly through createCustomer. Both
 * paths go through create, which fills a missing CODIGO, sets TIPO to 'C' and inserts into
 * CONTACTOS and then CLIENTES. Each insert keeps only the non-null values of the columns that
 * table has.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * CLIENTE_CREAR: creates a customer, its contact (CONTACTOS) and its CLIENTES row, both of TIPO 'C', each
 * taking the values of the columns it has; a customer without code takes the last one plus one.
 * The call passes the values of {@link #createCustomer} in order and returns the CODIGO;
 * NewCustomerProcedure creates the customers of the web shop through it.
 */
public class CustomerCreate extends Procedure {
    /**
     * Position i of the call arguments and of createCustomer's parameters fills column i, so this
     * order must stay in step with both.
     */
    private static final String[] COLUMNS = {"CODIGO", "TIPOG", "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL",
        "POBLACION", "PROVINCIA", "PAIS", "DNICIF", "CODPAIS", "TIPONIF", "TELEFONO1", "TELEFONO2", "FAX", "EMAIL", "WEB",
        "CONTACTO", "FALTA", "OBSERV", "MONEDA", "FORMAPAGO", "REPRESENTANTE", "ATRANSPORTE", "FACMAIL", "CFACTURAR",
        "REQUIV", "REGIVA"};
    /**
     * Describes the single INTEGER column CODIGO of the row returned to the caller.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO", Types.INTEGER);
    }

    {
        setRowType(rowType);
    }

    private SQLRow result;

    @Override
    public void execute(XArray args) throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        // Only the first COLUMNS.length arguments are read.
        for (int i = 0; i < COLUMNS.length; i++) values.put(COLUMNS[i], args.get(i));
        result = createRow(rowType);
        result.set("CODIGO", create(values));
    }

    @Override
    public SQLRow nextRow() {
        // Hands the result out once: the first call returns the row, and later calls return null
        // until execute runs again.
        SQLRow row = result;
        result = null;
        return row;
    }

    /** Creates the customer and returns its code. */
    public Integer createCustomer(Integer code, Integer generalType, String name, String tradeName, String address,
            String address2, String postalCode, String town, String province, String country, String taxId,
            String countryCode, Integer taxIdType, String phone1, String phone2, String fax, String email, String web,
            String contact, XDate since, String notes, Integer currency, Integer paymentMethod, Integer agent,
            Integer carrier, String invoiceMail, Integer billingCustomer, boolean surcharge, String vatRegime)
            throws SQLException {
        Object[] args = {code, generalType, name, tradeName, address, address2, postalCode, town, province, country, taxId,
            countryCode, taxIdType, phone1, phone2, fax, email, web, contact, since, notes, currency, paymentMethod, agent,
            carrier, invoiceMail, billingCustomer, surcharge, vatRegime};
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < COLUMNS.length; i++) values.put(COLUMNS[i], args[i]);
        return create(values);
    }

    Integer create(Map<String, Object> values) throws SQLException {
        if (values.get("CODIGO") == null) {
            try (PreparedStatement ps = prepare("SELECT CODIGO FROM CLIENTES ORDER BY CODIGO DESC")) {
                ResultSet rs = ps.executeQuery();
                // Takes the highest existing CODIGO plus one, for example 41 when the top code is
                // 40, or 1 when CLIENTES has no rows.
                values.put("CODIGO", rs.next() ? rs.getInt(1) + 1 : 1);
            }
        }
        // The same map feeds both inserts, so CONTACTOS and CLIENTES get the same CODIGO and TIPO.
        values.put("TIPO", "C");
        insert("CONTACTOS", values);
        insert("CLIENTES", values);
        return (Integer) values.get("CODIGO");
    }

    /** Inserts the values whose columns the table has. */
    private void insert(String table, Map<String, Object> values) throws SQLException {
        List<String> columns = new ArrayList<>();
        // The query runs only for its metadata, which gives the table's column labels whether or
        // not any row matches.
        try (PreparedStatement ps = prepare("SELECT * FROM " + table + " WHERE CODIGO IS NULL")) {
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            // A column is kept only when the map holds a non-null value under its exact label.
            // Null values are left out of the insert, and map keys the table lacks are dropped.
            for (int i = 1; i <= md.getColumnCount(); i++)
                if (values.get(md.getColumnLabel(i)) != null) columns.add(md.getColumnLabel(i));
        }
        try (PreparedStatement ps = prepareInsert(table, columns.toArray(new String[0]))) {
            // Values are bound in the same order as the column names passed to prepareInsert.
            for (int i = 0; i < columns.size(); i++) ps.setObject(i + 1, values.get(columns.get(i)));
            ps.executeUpdate();
        }
    }
}
