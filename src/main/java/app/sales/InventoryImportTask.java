/*
 * Imports inventory lines from a CSV file into INVENLIN, creating an INVENCAB header per account
 * and adding each line's quantity times price to the header's TOTAL. importLines locks CUENTAS,
 * INVENCAB and INVENLIN exclusively, optionally empties INVENCAB, prepares four statements and
 * feeds each row to importLine. importLine keeps the current account, its running total and its
 * next line number in fields, so consecutive rows of one account share a line sequence and a
 * single total update. flushTotal writes that total when the account changes and once more after
 * the last row, and the statements are closed in a finally block.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.io.CsvFileInput;
import lib.util.XArray;

class InventoryImportTask extends TaskBase {
    private boolean clearInventory;

    private CsvFileInput csvInput;

    private PreparedStatement lineCodeStatement;

    private PreparedStatement headerInsertStatement;

    private PreparedStatement lineInsertStatement;

    private PreparedStatement totalUpdateStatement;

    /**
     * Single-slot array handed to GET_COLAUTO as its parameter. The slot is added in importLines
     * and set to the account code each time a new account starts.
     */
    private XArray lineCodeParams = new XArray(1);

    /**
     * Account of the previous row. It is null before the first row, which makes the first
     * flushTotal do nothing.
     */
    private String currentCuenta;

    private BigDecimal currentTotal;

    /**
     * Line number for the next INVENLIN row of currentCuenta, incremented after each insert.
     */
    private int currentLine;

    final InventoryImportWindow owner;

    InventoryImportTask(InventoryImportWindow owner, String path) throws IOException {
        super(owner);
        this.owner = owner;
        boolean convertDos = owner.optionsPanel.convertDosCheck.isSelected();
        char fieldSeparator = owner.optionsPanel.separatorField.getString().charAt(0);
        char textQuote = owner.optionsPanel.quoteField.getString().charAt(0);
        char decimalComma = owner.optionsPanel.decimalField.getString().charAt(0);
        this.clearInventory = owner.optionsPanel.clearInventoryCheck.isSelected();
        this.csvInput = new CsvFileInput(path, convertDos, fieldSeparator, textQuote, decimalComma, "dd/MM/yyyy");
    }

    @Override
    public void execute() throws IOException, SQLException {
        try (CsvFileInput input = this.csvInput) {
            input.next();
            importLines();
        }
    }

    private void importLines() throws IOException, SQLException {
        Connection connection = getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("LOCK TABLE CUENTAS  IN EXCLUSIVE MODE");
            statement.executeUpdate("LOCK TABLE INVENCAB IN EXCLUSIVE MODE");
            statement.executeUpdate("LOCK TABLE INVENLIN IN EXCLUSIVE MODE");
            // Clearing runs only after all three exclusive locks are held.
            if (this.clearInventory)
                statement.executeUpdate("DELETE FROM INVENCAB");
        }
        try {
            this.lineCodeStatement = connection.prepareStatement("CALL GET_COLAUTO (FALSE,'INVENLIN','CUENTA,LINEA',?)");
            this.lineCodeParams.add(null);
            this.headerInsertStatement = connection.prepareStatement("INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES (?,0)");
            this.lineInsertStatement = connection.prepareStatement("INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES (?,?,?,?,?)");
            this.totalUpdateStatement = connection.prepareStatement("UPDATE INVENCAB SET TOTAL=TOTAL+? WHERE CUENTA=?");
            // Each row holds a code, a name read with a limit of 50, a quantity and a price. Extra
            // columns fail assertNoMoreColumns.
            while (isRunning() && this.csvInput.hasNext()) {
                String rawCode = this.csvInput.readString();
                String accountCode = AccountBinder.format(this.owner.accountLength, rawCode);
                String name = this.csvInput.readString(50);
                BigDecimal quantity = this.csvInput.readBigDecimal(2);
                BigDecimal price = this.csvInput.readBigDecimal(2);
                this.csvInput.assertNoMoreColumns();
                importLine(accountCode, name, quantity, price);
                this.csvInput.next();
            }
            // importLine writes a total only when a different account arrives, so the last
            // account's total is written here. It is also written if the loop stopped on
            // cancellation.
            flushTotal();
        } finally {
            closeStatements();
        }
    }

    private void closeStatements() throws SQLException {
        // Closes every statement that was prepared; null ones are skipped.
        try (PreparedStatement s1 = this.lineCodeStatement;
                PreparedStatement s2 = this.headerInsertStatement;
                PreparedStatement s3 = this.lineInsertStatement;
                PreparedStatement s4 = this.totalUpdateStatement) {
        }
    }

    private void importLine(String cuenta, String name, BigDecimal quantity, BigDecimal price) throws SQLException {
        // A new account: flush the previous total and fetch the next free line number
        if (!cuenta.equals(this.currentCuenta)) {
            flushTotal();
            this.currentCuenta = cuenta;
            this.currentTotal = Amounts.ZERO;
            // The first column of the procedure's result becomes the starting line number.
            this.lineCodeParams.set(0, cuenta);
            this.lineCodeStatement.setObject(1, this.lineCodeParams);
            try (ResultSet resultSet = this.lineCodeStatement.executeQuery()) {
                resultSet.next();
                this.currentLine = resultSet.getInt(1);
            }
            // When the starting number is 1, a header with TOTAL 0 is inserted first, so the later
            // total update finds a row. An account that reappears after others gets a fresh
            // number, and its header is inserted again only if that number is 1.
            if (this.currentLine == 1) {
                this.headerInsertStatement.setObject(1, cuenta);
                this.headerInsertStatement.executeUpdate();
            }
        }
        // Each line adds quantity times price rounded to 2 decimals HALF_UP, for example 3 × 1.255
        // = 3.765, which becomes 3.77.
        this.currentTotal = this.currentTotal.add(quantity.multiply(price).setScale(2, RoundingMode.HALF_UP));
        int index = 1;
        this.lineInsertStatement.setObject(index++, cuenta);
        this.lineInsertStatement.setObject(index++, Integer.valueOf(this.currentLine));
        this.lineInsertStatement.setObject(index++, name);
        this.lineInsertStatement.setObject(index++, quantity);
        this.lineInsertStatement.setObject(index++, price);
        this.lineInsertStatement.executeUpdate();
        showProgress("Realizado hasta:  " + cuenta + "," + this.currentLine);
        this.currentLine++;
    }

    private void flushTotal() throws SQLException {
        // Does nothing before the first row and when the total is zero, so an account whose lines
        // sum to 0 sends no update. An update that touches no row throws an SQLException with no
        // message.
        if (this.currentCuenta != null && this.currentTotal.signum() != 0) {
            this.totalUpdateStatement.setObject(1, this.currentTotal);
            this.totalUpdateStatement.setObject(2, this.currentCuenta);
            if (this.totalUpdateStatement.executeUpdate() == 0)
                throw new SQLException();
        }
    }
}
