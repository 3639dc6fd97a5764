/*
 * Opens a database import window, keeps the given path in a package-visible field, and attaches a
 * new import form to the window.
 */
package app.sales;

public class DatabaseImportDialog extends ImportWindow
{
   String path;

   public DatabaseImportDialog(AppContext2 owner, String path)
   {
      super(owner, "Importar base de datos");
      this.path = path;
      new DatabaseImportForm(this);
   }
}
