/*
 * Provides the sales application's company menu. It adds two import and copy entries to the base
 * items and supplies the catalog, installer, updater and registry objects. It also maps window
 * codes to the dialogs they open.
 */
package app.sales;

import javax.swing.JMenu;

public class EmpresaMenu extends BaseMenu {

  public static void openEmpresaMenu(String[] args, String tag, String parts) {
    // A company is preselected only when exactly one argument is given; otherwise null is passed.
    var emp = args.length == 1 ? args[0] : null;
    new EmpresaMenu(emp, tag, parts, "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO");
  }

  public EmpresaMenu(String emp, String tag, String parts, String codeEmp, String codeEje) {
    super(emp, tag, parts, codeEmp, codeEje);
  }

  @Override protected void addItems(JMenu contents) {
    super.addItems(contents);
    // "ImportarCont" must match the code tested in createWindow for this entry to open the import
    // window.
    addItem(contents, "ImportarCont", "Crear ejercicio desde contabilidad");
    addItem(contents, "COPIAREMPRESA", "Copiar ejercicio a otra empresa");
  }

  @Override protected MenuCatalog createCatalog() {
    return AccountingParams.isDebugMode() ? new DebugMenuCatalog() : new ReleaseMenuCatalog();
  }

  @Override protected DatabaseInstaller createInstaller() {
    return new DefaultInstaller();
  }

  @Override protected VersionedUpgrade createUpdater() {
    return new SalesDatabaseUpdater(this);
  }

  @Override protected VersionedUpgrade createRegistry() {
    return new SalesUpdateRegistry(this);
  }

  @Override protected ImportWindow createWindow(String code) {
    // Unknown codes fall through to the base implementation.
    if ("ImportarBD".equals(code))
      return new DatabaseImportDialog(this, "/apl/gest/prog/secuencia.txt");
    if ("ImportarCont".equals(code))
      return new ImportContabilidadAction(this);
    return super.createWindow(code);
  }

}
