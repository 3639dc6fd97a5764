/*
 * Collects the import options: a date, a series and a family for the document header, the CSV
 * format characters, a date pattern, a check-only flag and a DOS-character flag. The constructor
 * creates every field, then populateDefaults registers lookups, required fields and defaults, and
 * buildLayout places them in three panels. accept asks for a file, closes the dialog and starts a
 * CsvImporter with the owner and the chosen path. The importer reads these fields back through
 * owner.importForm.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import lib.util.XDate;

/** Opciones de importación.
  */
class CsvImportDialog extends BaseDialog {

   /* Campos de las opciones */
   DateField dateField;
   /**
    * CsvImporter reads these package-visible fields through owner.importForm and keeps only the
    * first character of fieldSeparator, textDelimiter and decimalComma.
    */
   TextField
      serieField,
      familyField,
      fieldSeparator,
      textDelimiter,
      decimalComma,
      dateFormat;
   /**
    * Shown only beside the series and family codes as their lookup partners; the importer never
    * reads them.
    */
   private TextField
      serieName,
      familyName;
   CheckBox convertDosCheck;
   CheckBox checkOnlyCheck;

   /* Diálogo principal */
   final SalesDialogBase owner;


   /* Constructor */

   CsvImportDialog(SalesDialogBase importDialog) {

      super(importDialog);
      // Assigned before populateDefaults and buildLayout run, because both read owner.serie and
      // the series lookup uses owner.table.
      owner = importDialog;

      /* Crear y rellenar campos y completar ventana */
      dateField = new DateField();
      serieField = new TextField(2);
      serieName = new TextField(30);
      familyField = new TextField(10);
      familyName = new TextField(30);
      fieldSeparator = new TextField(1);
      textDelimiter = new TextField(1);
      decimalComma = new TextField(1);
      dateFormat = new TextField(10);
      convertDosCheck = new CheckBox("Convertir caracteres de DOS");
      checkOnlyCheck = new CheckBox("Sólo comprobar importación");
      // Fields must exist before populateDefaults registers them and buildLayout adds them, so
      // this order cannot be swapped.
      populateDefaults();
      buildLayout();

   }


   /* Getion de la ventana */

   /** Evaluar los valores por defecto.
     */
   private void populateDefaults() {

      /* Dependencias */
      addLookup(serieField, serieName, owner.table, "Serie " + owner.serie);

      /* Familia */
      addLookup(familyField, familyName, "FAMILIAS", "Familia");

      /* Campos obligatorios */
      setRequired(dateField, "Fecha " + owner.serie);
      setRequired(serieField, "Serie " + owner.serie);
      setRequired(familyField, "Familia");

      /* Valores por defecto */
      setDefault(fieldSeparator, ";");
      // The defaults describe a file with semicolon-separated fields, text quoted with double
      // quotes, a comma as decimal mark and day/month/four-digit-year dates.
      setDefault(textDelimiter, "\"");
      setDefault(decimalComma, ",");
      setDefault(dateFormat, "dd/MM/yyyy");

      setInitial(dateField, new XDate());

   }


   /** Ventana.
     */
   private void buildLayout() {

      /* Valores a importar */
      FormPanel header = new FormPanel();
      header.setBorder(new PanelBorder());
      header.addRow("Fecha " + owner.serie + ":", dateField);
      // Each code field is followed by its name field, the same pair that populateDefaults passes
      // to addLookup.
      header.addRow("Serie:", serieField, serieName);
      header.addRow("Familia:", familyField, familyName);

      /* Formato del fichero CSV */
      FormPanel format = new FormPanel();
      format.setBorder(new PanelBorder("Formato CSV"));
      format.addRow("Separador de campos:", fieldSeparator);
      format.addRow("Separador de texto:", textDelimiter);
      format.addRow("Coma decimal:", decimalComma);
      format.addRow("Formato de fecha:", dateFormat);

      /* Indicaciones */
      FormPanel footer = new FormPanel();
      footer.setBorder(new PanelBorder());
      footer.addRow(checkOnlyCheck);
      footer.addRow(convertDosCheck);
      footer.addIndent(2);
      footer.append("Pulse");
      footer.append(Icons.ACCEPT);
      footer.append("y seleccione el fichero de importación.");

      /* Ventana */
      getContentPane().add(header, BorderLayout.NORTH);
      getContentPane().add(format, BorderLayout.CENTER);
      getContentPane().add(footer, BorderLayout.SOUTH);

   }


   /* Importación */

   /** Elegir el fichero y lanzar la importación.
     */
   @Override
   public void accept() throws SQLException {

      /* Buscar archivo a importar */
      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle(getTitle());
      // If choose returns false, the method returns with the dialog still open and no importer
      // created.
      if (!fileChooser.choose(getContext()))
         return;

      /* Cerrar diálogo */
      closeDialog();

      /* Crear el importador */
      new CsvImporter(owner, fileChooser.getFile().getPath());

   }

   
}
