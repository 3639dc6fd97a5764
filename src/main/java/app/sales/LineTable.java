package app.sales;

import java.sql.Connection;

/** Tabla de líneas conectada al diálogo como responder a los cambios
  * de selección.
  */
class LineTable extends CobrosTable {

   final LineFractionDialog owner;


   /** Constructor.
     */
   LineTable(
      LineFractionDialog cd,
      int mode,
      Connection conn,
      String section,
      String key, int childLevel,
      boolean autoDelete) {
      super(mode, conn, section, key, childLevel, autoDelete);
      owner = cd;
   }


   /** Evento de fila modificada.
     */
   @Override
   public boolean onSelectionChange(DataRow row, boolean selected,
      boolean autoDel) {
      // autoDel is passed through as the owner's prev argument.
      return owner.onRowChanged(row, selected, autoDel);
   }


   /** Evento de fila seleccionada.
     */
   @Override
   public boolean handleRowSelect(DataRow row) {

      /* Copiar cantidades de la línea en la fracción */
      owner.copyFractionDefaults(row);

      // The selection is always accepted after the full-line defaults are copied.
      return true;

   }

   
}
