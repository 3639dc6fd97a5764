/*
 * Reads an account CSV file row by row and passes the rows in batches to the database procedure
 * CUENTASMOV_IMPORTAR, together with the no-update-names and auto-create-parents flags. The
 * constructor copies every option from the owner's AccountImportPanel and opens the CSV reader.
 * execute prepares the call, advances the reader once and runs importRows; try-with-resources
 * closes both the statement and the reader. In check-only mode each batch is rolled back instead
 * of committed, so the file is validated without keeping changes.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.io.CsvFileInput;
import lib.util.Errors;
import lib.util.XArray;

class AccountImportTask extends TaskBase {
    private CsvFileInput csvInput;

    private boolean onlyCheck;

    private boolean noUpdateNames;

    private boolean autoCreateParents;

    final AccountImportWindow owner;

    AccountImportTask(AccountImportWindow owner, String path) throws IOException {
        super(owner);
        this.owner = owner;
        boolean convertDos = owner.optionsPanel.convertDosCheck.isSelected();
        // charAt(0) needs each format field to hold at least one character. An empty field throws
        // StringIndexOutOfBoundsException here, before any row is read.
        char fieldSeparator = owner.optionsPanel.separatorField.getString().charAt(0);
        char textQuote = owner.optionsPanel.quoteField.getString().charAt(0);
        char decimalComma = owner.optionsPanel.decimalField.getString().charAt(0);
        this.onlyCheck = owner.optionsPanel.onlyCheckCheck.isSelected();
        this.noUpdateNames = owner.optionsPanel.noUpdateNamesCheck.isSelected();
        this.autoCreateParents = owner.optionsPanel.autoCreateParentsCheck.isSelected();
        this.csvInput = new CsvFileInput(path, convertDos, fieldSeparator, textQuote, decimalComma, "dd/MM/yyyy");
    }

    @Override
    public void execute() throws IOException, InterruptedException, InvocationTargetException, SQLException {
        try (CsvFileInput input = this.csvInput) {
            try (PreparedStatement preparedStatement = getConnection().prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?,?)")) {
                // The reader is advanced once before the loop tests hasNext. Each loop pass calls
                // next again after consuming a row's columns.
                input.next();
                importRows(preparedStatement);
            }
        }
    }

    private void importRows(PreparedStatement preparedStatement) throws IOException, InterruptedException, InvocationTargetException, SQLException {
        // When only checking, rows go one at a time so each error can be reported
        int batchSize = this.onlyCheck ? 1 : 32;
        XArray batch = new XArray(batchSize);
        while (isRunning() && this.csvInput.hasNext()) {
            String rawCode = this.csvInput.readString();
            // A row is a code formatted to the window's account length, a name read with a limit
            // of 40, and up to four amounts. Missing trailing amounts become null through
            // readAmount, and extra columns are rejected by assertNoMoreColumns.
            String accountCode = AccountBinder.format(this.owner.accountLength, rawCode);
            String name = this.csvInput.readString(40);
            BigDecimal amount1 = readAmount();
            BigDecimal amount2 = readAmount();
            BigDecimal amount3 = readAmount();
            BigDecimal amount4 = readAmount();
            this.csvInput.assertNoMoreColumns();
            XArray row = new XArray(4);
            row.add(accountCode);
            row.add(name);
            row.add(amount1);
            row.add(amount2);
            row.add(amount3);
            row.add(amount4);
            batch.add(row);
            if (batch.size() >= batchSize)
                try {
                    flushBatch(preparedStatement, batch);
                    showProgress("Realizado hasta:  " + accountCode);
                } catch (SQLException ex) {
                    // In import mode the error propagates and stops the import. In check-only mode
                    // the batch holds one row, so the error is reported for that row.
                    // invokeAndWait blocks until the user answers on the event thread, and
                    // answering No cancels the task, which ends the loop at its next isRunning
                    // check. The failed row is dropped so the next row starts a fresh batch.
                    if (!this.onlyCheck)
                        throw ex;
                    String message = Errors.describe(ex);
                    EventQueue.invokeAndWait(() -> {
                                if (!Dialogs.confirm(this, "Error", message + "\n\n\u00bf Desea continuar ?", "Si", "No", Dialogs.QUESTION))
                                    cancel();
                            });
                    batch.clear();
                }
            this.csvInput.next();
        }
        // Sends the rows left from a partial last batch. For example, 70 rows with batch size 32
        // leave 6 rows after two flushes. In check-only mode the batch size is 1, so nothing
        // remains here.
        if (!batch.isEmpty())
            flushBatch(preparedStatement, batch);
    }

    private BigDecimal readAmount() {
        // Returns null when the row has no further columns, so trailing amounts may be omitted.
        // Otherwise it reads a decimal with argument 2.
        return this.csvInput.hasMoreColumns() ? this.csvInput.readBigDecimal(2) : null;
    }

    /**
     * Passes the whole batch as one array parameter, so the procedure runs once per batch, and
     * commits or rolls back once per batch. An import-mode failure therefore leaves earlier
     * batches committed. Clearing comes last, so a thrown exception leaves the batch filled for
     * the caller's catch to clear.
     */
    private void flushBatch(PreparedStatement preparedStatement, XArray batch) throws SQLException {
        int index = 1;
        preparedStatement.setObject(index++, batch);
        preparedStatement.setObject(index++, Boolean.valueOf(this.noUpdateNames));
        preparedStatement.setObject(index++, Boolean.valueOf(this.autoCreateParents));
        preparedStatement.executeUpdate();
        if (this.onlyCheck) {
            getConnection().rollback();
        } else {
            getConnection().commit();
        }
        batch.clear();
    }
}
