/*
 * Imports delivery-note lines from a CSV file through the IMPORTAR_COMALBARANES procedure. It
 * first sends a three-value header, then one ten-value array per line through the same parameter.
 * The constructor opens the reader and advances it, and execute runs the import and then tries to
 * close the reader in every case. In check-only mode, or when stopped, the connection is rolled
 * back after the loop.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.io.CsvFileInput;
import lib.util.Errors;
import lib.util.XArray;

class DeliveryNoteImportTask extends TaskBase {

    @Override
    public void execute() throws IOException, SQLException {
        try {
            importDeliveryNoteLines();
        } finally {
            try {
                // Close errors are ignored so they cannot replace an exception from the import
                // itself.
                csvInput.close();
                csvInput = null;
            } catch (IOException ignored) {}
        }
    }

    private void importDeliveryNoteLines() throws IOException, SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement("CALL IMPORTAR_COMALBARANES (?)")) {
            XArray array = new XArray();
            array.add(owner.optionsDialog.supplierField.getObject());
            array.add(owner.optionsDialog.warehouseField.getObject());
            array.add(owner.optionsDialog.familyField.getObject());
            statement.setObject(1, array);
            statement.executeUpdate();

            // Each pass reads the current record, sends it, checks for extra columns and advances.
            // A line with surplus columns is sent before the check fails it.
            for (int lineNumber = 1; isRunning() && csvInput.hasNext();lineNumber++) {
                showProgress((checkOnly ? "Comprobando" : "Importando") + ":  " + lineNumber);
                array.clear();
                array.add(csvInput.readDate());
                array.add(csvInput.readString(15));
                array.add(csvInput.readString(15));
                array.add(csvInput.readString(45));
                array.add(csvInput.readString(15));
                array.add(csvInput.readBigDecimal());
                array.add(csvInput.readInteger());
                array.add(csvInput.readBigDecimal());
                array.add(csvInput.readBigDecimal());
                array.add(csvInput.readInteger());
                statement.setObject(1, array);
                statement.executeUpdate();
                csvInput.assertNoMoreColumns();
                csvInput.next();
            }
        }
        // Reached only when the loop ends normally. A check-only run executes every call and then
        // rolls the connection back, so line errors still surface.
        if (checkOnly || ! isRunning()) {
            getConnection().rollback();
        }
    }

    private CsvFileInput csvInput;
    private boolean checkOnly;
    final DeliveryNoteImportWindow owner;

    DeliveryNoteImportTask(DeliveryNoteImportWindow window, String path) throws SQLException {
        super(window);
        owner = window;
        boolean convertDos = window.optionsDialog.convertDosCheck.isSelected();
        char fieldSep = window.optionsDialog.fieldSeparator.getString().charAt(0);
        char textSep = window.optionsDialog.textSeparator.getString().charAt(0);
        char decimalSep = window.optionsDialog.decimalComma.getString().charAt(0);
        String dateFormat = window.optionsDialog.dateFormat.getString();
        checkOnly = window.optionsDialog.checkOnlyCheck.isSelected();
        try {
            csvInput = new CsvFileInput(path, convertDos, fieldSep, textSep, decimalSep, dateFormat);
            // Advanced once here, so the loop starts on the current record.
            csvInput.next();
        } catch (IOException e) {
            // If the reader was created but advancing failed, it is closed before the error is
            // rethrown as an SQLException. If construction itself failed, csvInput stays null.
            if (csvInput != null) {
                try {
                    csvInput.close();
                } catch (IOException ignored) {}
                csvInput = null;
            }
            throw Errors.toSQLException(e);
        }
    }

}
