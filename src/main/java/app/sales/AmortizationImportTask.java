/*
 * Imports amortization records from a CSV file through the AMORTIZ_INSERT stored procedure, as a
 * background task started from an import options panel. The constructor takes the CSV settings and
 * the check-only flag from the panel's form and opens the reader. execute() then drives a
 * read-then-advance loop over the rows, and importRow turns each row into one procedure call. In
 * check-only mode the tables are not locked and each insert is rolled back. A failing row then
 * asks the user whether to go on, where a real import stops on the first SQL error.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import lib.io.CsvFileInput;
import lib.util.Errors;
import lib.util.XDate;

/** Background task that imports a CSV file into the amortization tables. */
class AmortizationImportTask extends TaskBase {
   
   /**
    * Panel that started the task; its context is used to map account codes, and it is passed to
    * the base class as well.
    */
   final ImportOptionsPanel owner;
   /**
    * Reader opened by the constructor and closed by execute(); importAll and importRow share its
    * current-row position.
    */
   private CsvFileInput input;
   /**
    * When true, every row is still sent to the database, rolled back right away, and row errors
    * are reported instead of thrown.
    */
   private boolean checkOnly;
   
   /**
    * Takes all CSV settings from the form once, at construction, so later edits to the form do not
    * affect a running task.
    */
   AmortizationImportTask (ImportOptionsPanel owner, String filePath)
      throws IOException
   {
      super (owner);
      this.owner = owner;
      Form f = owner.fields;
      boolean convertDosText = f.dosConvertCheck.isSelected();
      // Only the first character of the separator, quote and decimal fields is used, and an empty
      // field makes charAt(0) throw here.
      char fieldSep = f.separatorField.getText().charAt (0);
      char quote = f.quoteField.getText().charAt (0);
      char decimalSep = f.decimalField.getText().charAt (0);
      String dateFmt = f.dateFormatField.getText();
      checkOnly = f.checkOnlyCheck.isSelected();
      input = new CsvFileInput (
         filePath, convertDosText, fieldSep, quote, decimalSep, dateFmt);
   }
   
      
   // TaskBase overrides.
   
   @Override
   public void execute()
      throws IOException, InterruptedException, InvocationTargetException,
         SQLException
   {
      // The try-with-resources closes the CSV reader whether the import ends normally, is
      // cancelled or throws.
      try (CsvFileInput in = input) {
         // Moves to the first row before importAll, whose loop reads the current row and only then
         // advances.
         in.next();
         importAll();
      }
   }

   
   // Other methods.
   
   private void importAll()
      throws IOException, InterruptedException, InvocationTargetException,
         SQLException
   {
      // The exclusive locks are taken only for a real import; a check run leaves the tables free
      // because it rolls every row back.
      if (!checkOnly) {
         try (Statement stm = getConnection().createStatement()) {
            for (String tableName : new String[] {
               "CUENTAS", "AMORTIZ", "AMORDAT", "AMORLIN"
            }) {
               showProgress ("Bloqueando... " + tableName);
               stm.executeUpdate (
                  "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
            }
         }
      }
      // The 17 placeholders match the 16 CSV columns plus the computed last amortization date, in
      // the same order as the setObject calls.
      try (PreparedStatement insAmortiz = getConnection().prepareStatement (
         "CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
      {
         // Checks isRunning() before each row, so a cancel takes effect between rows and never in
         // the middle of one.
         while (isRunning() && input.hasNext()) {
            importRow (insAmortiz);
            input.next();
         }
      }
   }
   
   
   /**
    * Reads exactly 16 columns in fixed order, derives the last amortization date from the end date
    * and total depreciation, then binds all 17 values and runs the call.
    */
   private void importRow (PreparedStatement insAmortiz)
      throws IOException, InterruptedException, InvocationTargetException,
         SQLException
   {
      Integer id = input.readInteger();
      Integer relId = input.readInteger();
      String counterpart = input.readString (40);
      Boolean quarterly = input.readBoolean();
      XDate fromDate = input.readDate();
      // The three account columns go through readMappedString, so they are stored as mapped codes
      // rather than the codes in the file.
      String debitAcc = readMappedString();
      String accumDepAcc = readMappedString();
      String depExpenseAcc = readMappedString();
      BigDecimal acquisitionAmt = input.readBigDecimal (2);
      String description = input.readString();
      XDate endDate = input.readDate();
      Integer quarters = input.readInteger();
      BigDecimal startBalance = input.readBigDecimal (2);
      BigDecimal quarterDep = input.readBigDecimal (2);
      BigDecimal totalDep = input.readBigDecimal (2);
      BigDecimal closeBalance = input.readBigDecimal (2);
      // A row with a seventeenth column is rejected here, before anything is sent to the database.
      input.assertNoMoreColumns();
      XDate lastAmortizDate = AssetLoader.amortizationEndDate (endDate, totalDep);
      try {
         // The progress text shows the row's id and related id joined by a colon, for example
         // 12:3.
         showProgress ((checkOnly ? "Comprobando" : "Importando") + ":  " + id + ":" + relId);
         int parami = 1;
         insAmortiz.setObject (parami++, id);
         insAmortiz.setObject (parami++, relId);
         insAmortiz.setObject (parami++, counterpart);
         insAmortiz.setObject (parami++, quarterly);
         insAmortiz.setObject (parami++, fromDate);
         insAmortiz.setObject (parami++, debitAcc);
         insAmortiz.setObject (parami++, accumDepAcc);
         insAmortiz.setObject (parami++, depExpenseAcc);
         insAmortiz.setObject (parami++, acquisitionAmt);
         insAmortiz.setObject (parami++, description);
         insAmortiz.setObject (parami++, endDate);
         insAmortiz.setObject (parami++, quarters);
         insAmortiz.setObject (parami++, startBalance);
         insAmortiz.setObject (parami++, quarterDep);
         insAmortiz.setObject (parami++, totalDep);
         insAmortiz.setObject (parami++, closeBalance);
         insAmortiz.setObject (parami++, lastAmortizDate);
         insAmortiz.executeUpdate();
         // In check mode the insert still runs, so the procedure validates the row, and the
         // rollback then discards it.
         if (checkOnly)
            getConnection().rollback();
      } catch (SQLException ex) {
         // A real import fails on the first SQL error, and the exception propagates out of
         // execute().
         if (!checkOnly)
            throw ex;
         String msg = Errors.describe (ex);
         // invokeAndWait blocks the task thread until the user answers on the event thread;
         // choosing No calls cancel().
         EventQueue.invokeAndWait (() -> {
            if (!Dialogs.confirm (this, "Error", msg + "\n\n¿ Desea continuar ?",
                  "Si", "No", Dialogs.QUESTION))
               cancel();
         });
      }
   }
   
   
   /**
    * Returns null for an empty account column, and otherwise the code as translated by
    * AccountBinder for the panel's context.
    */
   private String readMappedString()
      throws SQLException
   {
      String origCode = input.readString();
      return (origCode == null
         ? null
         : AccountBinder.mapAccount (owner.context, origCode));
   }

}
