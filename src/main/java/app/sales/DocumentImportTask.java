/*
 * Builds a CSV reader from the options in the owner's columnHelper, including its date format.
 * execute hands the whole import to JournalImport.importWithStatement, passing isRunning for
 * cancellation and showProgress for status. try-with-resources closes the reader whether execute
 * finishes or fails.
 */
package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import lib.io.CsvFileInput;

class DocumentImportTask extends TaskBase {
    private CsvFileInput csvInput;

    final JournalImport owner;

    DocumentImportTask(JournalImport owner, String path) throws IOException {
        super(owner);
        this.owner = owner;
        boolean convertDos = owner.columnHelper.dosConvertCheck.isSelected();
        // An empty format field makes charAt(0) throw here, before the file is opened.
        char fieldSeparator = owner.columnHelper.separatorField.getString().charAt(0);
        char textQuote = owner.columnHelper.quoteField.getString().charAt(0);
        char decimalComma = owner.columnHelper.decimalField.getString().charAt(0);
        String dateFormat = owner.columnHelper.dateFormatField.getString();
        this.csvInput = new CsvFileInput(path, convertDos, fieldSeparator, textQuote, decimalComma, dateFormat);
    }

    @Override
    public void execute() throws IOException, SQLException {
        try (CsvFileInput input = this.csvInput) {
            JournalImport.importWithStatement(getConnection(), input, this::isRunning, this::showProgress);
        }
    }
}
