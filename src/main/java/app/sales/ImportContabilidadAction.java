/*
 * Window titled for creating an exercise from accounting. Its constructor immediately opens the
 * import dialog with itself as parent.
 */
package app.sales;

public class ImportContabilidadAction extends ImportWindow {

  public ImportContabilidadAction(AppContext2 view) {
    super(view, "Crear ejercicio desde contabilidad");
    new ContabilidadImportDialog(this);
  }

}
