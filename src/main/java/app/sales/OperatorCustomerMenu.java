package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * OPERCLIENTES_MENU (option, code): the options of the menu of the possible customers of the
 * operators (OPERCLIENTES). Option 'CLIENTES' makes the possible customer a customer: it creates
 * the customer (CLIENTE_CREAR) with its name, address, tax id, phone, fax, email, web, contact and
 * notes.
 */
public class OperatorCustomerMenu extends Procedure {
    private CustomerCreate customers;

    @Override
    public void execute(XArray args) throws SQLException {
        String option = (String) args.get(0);
        if (!"CLIENTES".equals(option)) throw new SQLException("Opción desconocida: " + option);
        Map<String, Object> values = new LinkedHashMap<>();
        try (PreparedStatement ps = prepare("SELECT * FROM OPERCLIENTES WHERE CODIGO=?")) {
            ps.setObject(1, args.get(1));
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException("No existe el posible cliente " + args.get(1) + ".");
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) values.put(md.getColumnLabel(i), rs.getObject(i));
        }
        values.remove("CODIGO");
        values.put("TELEFONO1", values.remove("TELEFONO"));
        if (customers == null) {
            customers = new CustomerCreate();
            customers.attach(this);
        }
        customers.create(values);
    }

    @Override
    public void close() {
        closeQuietly(customers);
    }
}
