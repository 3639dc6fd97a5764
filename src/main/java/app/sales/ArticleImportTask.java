/*
 * Imports articles from a CSV file by sending rows in batches to a stored procedure whose name
 * comes from the owning action. The constructor copies the dialog's options and opens the reader.
 * execute locks ARTICULOS inside a transaction, advances the reader once and hands over to
 * importArticleRows. That method groups rows built by readArticleRow into batches of up to 100,
 * and the commit happens only if the task is still running at the end.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.Transaction;
import lib.io.CsvFileInput;
import lib.util.XArray;

class ArticleImportTask extends TaskBase {

    @Override
    public void execute() throws IOException, SQLException {
        // Binding the field to a resource variable closes the reader when execute leaves, whether
        // the import finished or threw.
        try (CsvFileInput csvInput = this.csvInput) {

            try (Transaction transaction = new Transaction(getConnection()); Statement statement = getConnection().createStatement()) {
                // The lock is taken inside the transaction before any row is read, so the table
                // stays locked for the whole import.
                statement.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
                csvInput.next();
                importArticleRows();
                // A stopped task skips the commit, leaving the transaction uncommitted when it
                // closes.
                if (isRunning()) {
                    transaction.commit();
                }
            }
        }
    }

    private void importArticleRows() throws IOException, SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement("CALL " + importWindow.getProcedureName() + " (?,?,?,?,?,?)")) {
            // The five option flags fill parameters 1 to 5, which leaves index at 6 for the batch.
            int index = 1;
            statement.setObject(index++, updateNames);
            statement.setObject(index++, updateVatTypes);
            statement.setObject(index++, updateCostPrices);
            statement.setObject(index++, updateSalePrices);
            statement.setObject(index++, onlyExisting);

            int total = 0;
            final int batchSize = 100;
            XArray array = new XArray(batchSize);

            // Rows go to the procedure in batches through the last parameter
            while (isRunning() && csvInput.hasNext()) {
                // The same array object is reused for every batch. Example: 250 rows give calls
                // with 100, 100 and 50 rows, and progress shows 100, 200 and 250. Stopping is
                // checked only between batches, so a batch being filled is still sent.
                array.clear();

                while (array.size() < batchSize && csvInput.hasNext()) {
                    array.add(readArticleRow());
                    csvInput.next();
                }

                total += array.size();
                showProgress("Importando:  " + total);
                statement.setObject(index, array);
                statement.executeUpdate();
            }
        }
    }

    private XArray readArticleRow() throws IOException {
        XArray array = new XArray();
        array.add(csvInput.readString(15));
        array.add(csvInput.readString());
        array.add(csvInput.readString(10));
        array.add(csvInput.readString(15));
        array.add(csvInput.readInteger());
        array.add(csvInput.readBigDecimal());
        array.add(readOptionalDecimal(csvInput));
        array.add(readOptionalDecimal(csvInput));
        array.add(readOptionalDecimal(csvInput));
        array.add(readOptionalDecimal(csvInput));
        array.add(readOptionalDecimal(csvInput));
        array.add(readOptionalDecimal(csvInput));
        // The owning action gets the reader and the row built so far before the column check, so
        // any column still unread after it makes the row fail.
        importWindow.importBatch(csvInput, array);
        csvInput.assertNoMoreColumns();
        return array;
    }

    /**
     * Returns null when the row has no column left, so a row ending after its sixth value yields
     * null in all six optional slots.
     */
    private BigDecimal readOptionalDecimal(CsvFileInput input) {
        return input.hasMoreColumns() ? input.readBigDecimal() : null;
    }

    private final CsvFileInput csvInput;
    private final boolean updateNames;
    private final boolean updateVatTypes;
    private final boolean updateCostPrices;
    private final boolean updateSalePrices;
    private final boolean onlyExisting;
    final ArticleImportAction importWindow;

    ArticleImportTask(ArticleImportAction action, String path) throws IOException {
        super(action);
        importWindow = action;
        // Options are copied at construction, so changing the dialog while the task runs has no
        // effect on it.
        updateNames = action.dialog.updateNames.isSelected();
        updateVatTypes = action.dialog.updateVatTypes.isSelected();
        updateCostPrices = action.dialog.updateCostPrices.isSelected();
        updateSalePrices = action.dialog.updateSalePrices.isSelected();
        onlyExisting = action.dialog.onlyExisting.isSelected();
        boolean convertDos = action.dialog.convertDosChars.isSelected();
        // Only the first character of each separator field is used, and the date format is fixed
        // here rather than taken from the dialog.
        char fieldSep = action.dialog.fieldSeparator.getString().charAt(0);
        char textSep = action.dialog.textSeparator.getString().charAt(0);
        char decimalSep = action.dialog.decimalComma.getString().charAt(0);
        csvInput = new CsvFileInput(path, convertDos, fieldSep, textSep, decimalSep, "dd/MM/yyyy");
    }

}
