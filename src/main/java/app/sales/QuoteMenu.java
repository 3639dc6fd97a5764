package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * PRESUPUESTOS_MENU (option, values): the options of the quote window's menu (BudgetForm2); values
 * start with the quote's ANYO, SERIE and NUMERO. Option 'CLIENTES' (NewCustomerForm) creates the
 * customer of the quote from the data typed on it (type, name, trade name, address, address 2,
 * postal code, town, province, country, tax id, country code, tax id type, phone, fax, email, web,
 * contact, currency) and makes it the quote's CLIENTE.
 */
public class QuoteMenu extends Procedure {
    private CustomerCreate customers;

    @Override
    public void execute(XArray args) throws SQLException {
        String option = (String) args.get(0);
        XArray values = (XArray) args.get(1);
        if (!"CLIENTES".equals(option)) throw new SQLException("Opción desconocida: " + option);
        if (customers == null) {
            customers = new CustomerCreate();
            customers.attach(this);
        }
        int i = 3;
        Integer code = customers.createCustomer(null, (Integer) values.get(i++), (String) values.get(i++), (String) values.get(i++),
                (String) values.get(i++), (String) values.get(i++), (String) values.get(i++), (String) values.get(i++),
                (String) values.get(i++), (String) values.get(i++), (String) values.get(i++), (String) values.get(i++),
                (Integer) values.get(i++), (String) values.get(i++), null, (String) values.get(i++), (String) values.get(i++),
                (String) values.get(i++), (String) values.get(i++), new XDate(), null, (Integer) values.get(i++), null, null,
                null, null, null, false, null);
        try (PreparedStatement ps = prepare("UPDATE PRESUPUESTOS SET CLIENTE=? WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            ps.setObject(1, code);
            for (int k = 0; k < 3; k++) ps.setObject(k + 2, values.get(k));
            if (ps.executeUpdate() == 0) throw new SQLException("No existe el presupuesto.");
        }
    }

    @Override
    public void close() {
        closeQuietly(customers);
    }
}
