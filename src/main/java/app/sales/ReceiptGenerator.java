/*
 * Dialog that asks for a year, a series and a start and end number, checks them through lookups
 * and, on accept, runs the stored procedure RECIBOS_GENERAR with those four values in a
 * transactional dialog. The constructor binds the fields as process parameters and sets up the
 * lookups and layout, and accept reads the same fields in that order.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

class ReceiptGenerator extends BaseDialog {

    private TextField year = new LookupField(4);
    private TextField series = new TextField(2);
    private TextField seriesName = new TextField(30);
    private TextField startNumber = new LookupField(6);
    private TextField endNumber = new LookupField(6);

    ReceiptGenerator(SalesSession session) {
        super(session);
        setTransactional(true);

        // Los parámetros del proceso.

        DataRow processParams = getParams();
        processParams.bind("ANYO", year);
        processParams.bind("SERIE", series);
        processParams.bind("NUMINI", startNumber);
        processParams.bind("NUMFIN", endNumber);

        // Lookup para los números.

        DataRow queryParams = new DataRow();
        queryParams.bind("ANYO", year);
        queryParams.bind("SERIE", series);
        queryParams.bind("NUMERO", startNumber);
        addLookup("ANYO,NUMERO", queryParams, "IVAREP");

        // A fresh DataRow is needed because NUMERO must point at endNumber here, while the first
        // lookup's row maps it to startNumber.
        queryParams = new DataRow();
        queryParams.bind("ANYO", year);
        queryParams.bind("SERIE", series);
        queryParams.bind("NUMERO", endNumber);
        addLookup("NUMERO", queryParams, "IVAREP");

        // Serie.

        addLookup(series, seriesName, "IVASREP", "Serie");

        // Valores iniciales de pantalla.

        setDefault(year, Integer.valueOf(session.params.getDaysSinceOpeningTo(new XDate())));
        setPreferenceKey(series, "Serie");

        FormPanel form = new FormPanel();
        form.addRow("Año:", year);
        form.addRow("Serie:", series, seriesName);
        form.addRow("Número inicio:", startNumber, "  Fin:");
        form.append(endNumber);

        getContentPane().add(form);
    }

    @Override
    public void accept() {
        try (PreparedStatement statement = getConnection().prepareStatement("CALL RECIBOS_GENERAR (?,?,?,?)")) {
            // The counter fills placeholders 1 to 4 in the procedure's order: year, series, start,
            // end.
            int i = 1;

            statement.setObject(i++, year.getObject());
            statement.setObject(i++, series.getObject());
            statement.setObject(i++, startNumber.getObject());
            statement.setObject(i++, endNumber.getObject());
            statement.executeUpdate();
        } catch (SQLException ex) {
            // accept declares no checked exceptions, so the SQLException is rethrown unchanged
            // rather than wrapped.
            throw sneakyThrow(ex);
        }
    }

    // Relanza la excepción sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the checked exception is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
