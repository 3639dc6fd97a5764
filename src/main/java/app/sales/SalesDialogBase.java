package app.sales;

/** Diálogo para importar albaranes y facturas de ventas de ficheros CSV.
  */
public abstract class SalesDialogBase extends ImportWindow {

   /* Contexto de parámetros */
   AccountingParams context;

   /* Valores evaluados en el constructor */
   String serie;
   /**
    * table is the lookup table for the import series, and procedure is called once per CSV row
    * with a single array parameter.
    */
   String table;
   String procedure;

   /* Formulario de importación */
   CsvImportDialog importForm;


   /* Constructor */

   public SalesDialogBase(
      AppContext2 c2,
      AccountingParams context,
      String serie,
      String table,
      String procedure,
      String documentoName) {

      // The title includes documentoName.
      super(c2, "Ventas - " + documentoName);

      /* Parámetros que cambian según el tipo de documento de venta */
      this.context = context;
      this.serie = serie;
      this.table = table;
      this.procedure = procedure;

      /* Formulario de importación */
      importForm = new CsvImportDialog(this);

   }


}
