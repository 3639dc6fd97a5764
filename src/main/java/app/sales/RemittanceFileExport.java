/*
 * Exports the receipts of a remittance to a file the user names, after the remittance is chosen
 * from the REMESAS selector. open picks the row and runs load, which works out the extension,
 * proposes a file name in a save dialog and hands the chosen file to RemittanceFileWriter. The
 * extension is xml for types C and G; for type D it depends on whether the remittance's bank has a
 * suffix, which is read with a query.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Genera un fichero con los recibos de una remesa.
 */
public class RemittanceFileExport extends ImportWindow {

    AccountingParams connection;

    public RemittanceFileExport(AppContext2 context, AccountingParams connection) {
        super(context, "Remesa a disco");

        this.connection = connection;
    }

    /** From the menu, the remittance is chosen from the list of remittances. */
    @Override
    public void open() {
        TableDefinition list = getContext().getTableDefinition("REMESAS");
        list.showSelector();
        // Nothing happens if the selector is closed without a row.
        if (list.isFound()) execute(() -> load(list.getSelectedRow()));
    }

    @Override
    public void load(final DataRow values) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        Integer code = values.getInteger("CODIGO");
        String suffix = extensionFor(code, values.getString("TIPO"));

        FileChooser exportChooser = new FileChooser();
        exportChooser.setTitle("Remesa a disco");
        // For example, code 12 with type C gives Remesa_12.xml.
        exportChooser.setFileName("Remesa_" + code + "." + suffix);
        exportChooser.setExtension(suffix);

        if (exportChooser.showSaveDialog(getContext()))
            new RemittanceFileWriter(this, code, exportChooser.getFile());
    }

    private String extensionFor(Integer code, String type) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            SocketException {
        if ("C".equals(type) || "G".equals(type))
            return "xml";

        assert "D".equals(type);

        // A one-element array, because the lambda below can only capture effectively final locals
        // yet must hand back the result.
        String[] suffix = {null};

        execute(() -> {
            try (PreparedStatement statement =
                    getContext().getConnection().prepareStatement("SELECT B.REMSUFIJO FROM REMESAS,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO")) {
                statement.setObject(1, code);

                // A missing row is treated like a bank without a suffix and gives xml.
                ResultSet results = statement.executeQuery();
                // Sin sufijo en el banco se usa XML; con él, c58.
                suffix[0] = results.next() && results.getString("B.REMSUFIJO") != null ? "c58" : "xml";
            } catch (SQLException ex) {
                // Rethrown unchecked so the SQLException can leave the lambda.
                throw sneakyThrow(ex);
            }
        });

        return suffix[0];
    }

    // Relanza la excepción sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
