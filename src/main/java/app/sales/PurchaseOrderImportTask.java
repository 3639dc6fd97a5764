/*
 * Imports a purchase order from CSV through IMPORTAR_COMPEDIDOS. It first sends a seven-value
 * header and reads back NUMERO, then sends each line as a nine-value array through the same
 * parameter. Check-only or stopped runs are rolled back. Otherwise the options dialog is closed on
 * the event thread and the COMPEDIDOS form opens keyed by year, series and number. The constructor
 * opens and advances the reader, and execute closes it.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.io.CsvFileInput;
import lib.util.Errors;
import lib.util.XArray;
import lib.util.XDate;

class PurchaseOrderImportTask extends TaskBase {

    @Override
    public void execute() throws IOException, SQLException {
        try {
            importOrderLines();
        } finally {
            try {
                // Close failures are swallowed so they cannot replace an import exception.
                csvInput.close();
                csvInput = null;
            } catch (IOException e) {
                // no-op
            }
        }
    }

    private void importOrderLines() throws IOException, SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement("CALL IMPORTAR_COMPEDIDOS (?)")) {

            XDate orderDate = (XDate) owner.optionsDialog.orderDate.getObject();
            // Whatever getDaysSinceOpeningTo returns for the order date goes both into the header
            // and into the ANYO key of the opened form.
            Integer year = owner.parentModule.getDaysSinceOpeningTo(orderDate);
            String series = owner.optionsDialog.seriesField.getString();
            XArray array = new XArray();
            array.add(year);
            array.add(series);
            array.add(orderDate);
            array.add(owner.optionsDialog.supplierField.getObject());
            array.add(owner.optionsDialog.referenceField.getObject());
            array.add(owner.optionsDialog.familyField.getObject());
            array.add(owner.optionsDialog.warehouseField.getObject());
            statement.setObject(1, array);
            // The header call returns a result, and the first row's NUMERO is kept for opening the
            // form.
            ResultSet resultSet = statement.executeQuery();
            resultSet.next();
            Integer orderNumber = (Integer) resultSet.getObject("NUMERO");

            // Each line is sent before the extra-column check, then the reader advances; progress
            // counts lines from 1.
            for (int lineNumber = 1; isRunning() && csvInput.hasNext();lineNumber++) {
                showProgress((checkOnly ? "Comprobando" : "Importando") + ":  " + lineNumber);
                array.clear();
                array.add(csvInput.readString(15));
                array.add(csvInput.readString(15));
                array.add(csvInput.readString(45));
                array.add(csvInput.readString(15));
                array.add(csvInput.readString(15));
                array.add(csvInput.readBigDecimal());
                array.add(csvInput.readBigDecimal());
                array.add(csvInput.readBigDecimal());
                array.add(csvInput.readInteger());
                statement.setObject(1, array);
                statement.executeUpdate();
                csvInput.assertNoMoreColumns();
                csvInput.next();
            }
            // Runs only if the loop exits normally, so an exception skips both the rollback and
            // opening the form.
            if (checkOnly || ! isRunning()) {
                getConnection().rollback();
            } else {
                // Goes through the event queue so the Swing dialog is closed on the event dispatch
                // thread.
                EventQueue.invokeLater(() -> owner.optionsDialog.closeDialog());
                DataRow row = new DataRow("ANYO", "SERIE", "NUMERO");
                row.set("ANYO", year);
                row.set("SERIE", series);
                row.set("NUMERO", orderNumber);
                owner.getContext().openForm("COMPEDIDOS", row);
            }
        }
    }

    private CsvFileInput csvInput;
    private boolean checkOnly;
    final PurchaseOrderImportWindow owner;

    PurchaseOrderImportTask(PurchaseOrderImportWindow window, String path) throws SQLException {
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
            // Advanced once so the loop starts on the current record. A failure here closes the
            // reader and surfaces as SQLException.
            csvInput.next();
        } catch (IOException e) {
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
