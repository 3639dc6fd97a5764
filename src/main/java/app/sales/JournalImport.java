/*
 * Imports journal entry lines from a CSV file by calling the IMPORTAR_ASIENTOS stored procedure
 * with batches of rows. importEntries is the console entry point: it never stops early and prints
 * progress to standard output. importWithStatement prepares the call, moves to the first row and
 * hands over to processRows. processRows reads each row into a ten-element array and gathers up to
 * 100 of them. flushBatch sends the whole batch as one parameter and empties it.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lib.io.CsvFileInput;
import lib.util.XArray;
import lib.util.XDate;

public 
class JournalImport extends ImportWindow
{


   DocumentImportDialog columnHelper = new DocumentImportDialog (this);


   /**
    * Creates the window with the context and a fixed title.
    */
   public JournalImport (AppContext2 context)
   {
      super (context, "Importación de asientos");
   }

   
   public static
   void importEntries (Connection c, CsvFileInput input)
      throws IOException, SQLException
   {
      // The supplier always returns true, so the import runs until the input has no more rows.
      importWithStatement (c, input, () -> true, (Consumer<String>) System.out:: println);
   }


   static
   void importWithStatement (Connection c, CsvFileInput input, 
         Supplier<Boolean> stopping, Consumer<String> statusPrinter)
      throws IOException, SQLException
   {
      try (PreparedStatement importEntries = c.prepareStatement (
         "CALL IMPORTAR_ASIENTOS (?)"))
      {
         // Moves to the first row before processRows, which reads the current row and advances
         // only at the end of each pass.
         input.next();
         processRows (importEntries, input, stopping, statusPrinter);
      }
   }
   
   
   private static
   void processRows (
         PreparedStatement importEntries, CsvFileInput input,
         Supplier stopping, Consumer statusPrint
      )
      throws IOException, SQLException
   {
      // Sets the batch size. With 250 rows, batches are flushed after rows 100 and 200, and the
      // last 50 after the loop.
      final int BATCH_MAX = 100;
      XArray batch = new XArray (BATCH_MAX);
      Integer lastEntryNr = null;

      // The loop goes on only while the supplier returns true, and it is checked before each row.
      while ((Boolean) stopping.get() && input.hasNext()) {
         Integer entryNr = input.readInteger();
         XDate date = input.readDate();
         String account = input.readString();
         String description = input.readString();
         BigDecimal amount = input.readBigDecimal (2);
         // The five trailing columns are optional but positional: a row may end after the amount
         // or after any later column, but it cannot skip a middle one.
         String textExt = (input.hasMoreColumns() ? input.readString() : null);
         Integer lineNr = (input.hasMoreColumns()
            ? input.readInteger()
            : null);
         String centerCode = (input.hasMoreColumns()
            ? input.readString (20)
            : null);
         String projectCode = (input.hasMoreColumns()
            ? input.readString (4)
            : null);
         String memo = (input.hasMoreColumns() ? input.readString() : null);
         input.assertNoMoreColumns();
         if (lastEntryNr == null || !lastEntryNr.equals (entryNr)) {
            lastEntryNr = entryNr;
         }
         // The order of the adds fixes the element order of each row array that the procedure
         // receives.
         XArray row = new XArray (10);
         row.add (entryNr);
         row.add (date);
         row.add (account);
         row.add (description);
         row.add (amount);
         row.add (textExt);
         row.add (lineNr);
         row.add (centerCode);
         row.add (projectCode);
         row.add (memo);
         batch.add (row);
         if (batch.size() >= BATCH_MAX) {
            flushBatch (importEntries, batch);
            // Progress names the entry number of the row that filled the batch.
            statusPrint.accept ("Realizado hasta:  " + entryNr);
         }
         input.next();
      } // while
      // Sends the partial last batch; if the row count is a multiple of 100, nothing is left and
      // no extra call is made.
      if (!batch.isEmpty())
         flushBatch (importEntries, batch);
      statusPrint.accept ("Importación realizada.");
   }


   private static
   void flushBatch (PreparedStatement stm, XArray batch)
      throws SQLException
   {
      // The whole array of row arrays is bound as the single parameter.
      stm.setObject (1, batch);
      stm.executeUpdate();
      // Clears only after a successful execute, so the same XArray can be reused for the next
      // batch.
      batch.clear();
   }
   

} // class
