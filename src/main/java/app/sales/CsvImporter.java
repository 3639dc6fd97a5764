/*
 * Imports a CSV file row by row through a database procedure whose name comes from the owner,
 * passing all of a row's values as one array parameter. The constructor reads the format options
 * and the check-only flag from the owner's import form, opens the file and advances it once.
 * execute then runs importRows and closes the reader in a finally block. importRows first sends a
 * header array (day count, date, series, family), then one array per row. It rolls back when only
 * checking or when the task has stopped running.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.io.CsvFileInput;
import lib.util.Errors;
import lib.util.XArray;
import lib.util.XDate;

/** Importador
  */
class CsvImporter extends TaskBase {

   /* Fichero de importación */
   private CsvFileInput reader;

   /* Tipo de importación.
      VERDADERO si sólo se comprueban los datos. */
   private boolean checkOnly;

   /* Formulario de opciones */
   final SalesDialogBase owner;


   /* Constructor */

   /** Constructor.
     * @param importDialog Diálogo de importación.
     * @param import_path Ruta al fichero a importar.
     */
   CsvImporter(SalesDialogBase importDialog, String import_path)
   throws SQLException {

      super(importDialog);
      owner = importDialog;

      /* Parámetros de importación del diálogo */
      boolean dosCharset = owner.importForm.convertDosCheck.isSelected();
      // Only the first character of each option is used; an empty option makes charAt throw
      // StringIndexOutOfBoundsException before the file is opened.
      char fieldSeparator = owner.importForm.fieldSeparator.getString().charAt(0);
      char textDelimiter = owner.importForm.textDelimiter.getString().charAt(0);
      char decimalSeparator = owner.importForm.decimalComma.getString().charAt(0);
      String dateFormat = owner.importForm.dateFormat.getString();
      checkOnly = owner.importForm.checkOnlyCheck.isSelected();

      /* Crear el fichero de importación */
      try {
         reader = new CsvFileInput(
            import_path, dosCharset,
            fieldSeparator, textDelimiter, decimalSeparator, dateFormat);
         // Advancing once here gives the loop a current row for its hasNext check and reads; each
         // iteration calls next again after reading.
         reader.next();
      } catch (IOException ioex) {
         // reader is still null if the CsvFileInput constructor itself failed, so only a failure
         // in next leads to a close here.
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException closeEx) {}
            reader = null;
         }
         // The IOException is converted because the constructor declares only SQLException; a
         // failure while closing is ignored so that this original error is the one reported.
         throw Errors.toSQLException(ioex);
      }

   }

   
   /* Importación */

   /** Ejecutar la tarea.
     */
   @Override
   public void execute() throws IOException, SQLException {

      try {
         importRows();
      } finally {
         try {
            reader.close();
            reader = null;
         } catch (IOException ioEx) {}
      }

   }


   /** Importar el fichero fila a fila.
     */
   private void importRows() throws IOException, SQLException {

      /* Importar las filas */
      try (
         PreparedStatement updStmt =
            getConnection()
            .prepareStatement("CALL " + owner.procedure + " (?)")
      ) {

         /* Datos de la cabecera de importación */
         XDate importDate = (XDate) owner.importForm.dateField.getObject();
         // A single array is reused: it holds the header values first, then it is cleared and
         // refilled for every row before the same statement runs again.
         XArray data = new XArray();
         data.add(Integer.valueOf(owner.context.getDaysSinceOpeningTo(importDate)));
         data.add(importDate);
         data.add(owner.importForm.serieField.getObject());
         data.add(owner.importForm.familyField.getObject());
         updStmt.setObject(1, data);
         updStmt.executeUpdate();

         /* Bucle para importar datos */
         int i = 1;
         while (isRunning() && reader.hasNext()) {
            // i is shown and then incremented, so the first row displays 1 but adds 2 as its first
            // element, the second row displays 2 and adds 3.
            showProgress(
               (checkOnly? "Comprobando": "Importando") +
               ":  " + i++);

            /* Pasar datos al procedimiento */
            data.clear();
            data.add(Integer.valueOf(i));
            // The reads follow the column order of the file, 36 per row; adding or removing one
            // shifts every later value to a different array position.
            data.add(reader.readString(30));
            data.add(reader.readString(15));
            data.add(reader.readInteger());
            data.add(reader.readBigDecimal());
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(8));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(2));
            data.add(reader.readString(120));
            data.add(reader.readString(120));
            data.add(reader.readInteger());
            data.add(reader.readInteger());
            data.add(reader.readString(15));
            data.add(reader.readString(15));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(8));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(40));
            data.add(reader.readString(15));
            data.add(reader.readString(120));
            data.add(reader.readString(15));
            data.add(reader.readString());
            data.add(reader.readString(45));
            data.add(reader.readBigDecimal());
            data.add(reader.readBigDecimal());
            data.add(reader.readString());
            updStmt.setObject(1, data);
            // This runs even when only checking; the rollback after the loop undoes those calls.
            updStmt.executeUpdate();

            /* Siguiente fila */
            reader.assertNoMoreColumns();
            // The extra-column check runs before advancing, so a row with more than 36 columns is
            // caught before the next row is read.
            reader.next();

         }

      }

      /* Cancela la transacción si sólo se comprueba o se ha interrumpido */
      if (checkOnly || !isRunning())
         getConnection().rollback();

   }

   
}
