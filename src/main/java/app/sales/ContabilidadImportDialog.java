/*
 * Collects a company code and the name of an accounting database, then starts the import that
 * builds a management exercise from that accounting exercise. The constructor binds both fields to
 * the dialog's parameter row, links the code field to a read-only description field looked up in
 * EMPRESAS, and marks both fields as required. On accept, a confirmation is shown before anything
 * is committed or any task is created.
 */
package app.sales;

class ContabilidadImportDialog extends BaseDialog {

  /**
   * The company code entered by the user; its value becomes the task's first argument.
   */
  private TextField codigoEmpresa = new LookupField(4);
  private TextField empresaLookup = new TextField(40);
  private TextField nombreBaseDatosConta = new TextField(40);
  final ImportContabilidadAction parent;

  ContabilidadImportDialog(ImportContabilidadAction parent) {
    super(parent);
    this.parent = parent;
    var row = getParams();
    row.bind("EMPRESA", codigoEmpresa);
    row.bind("NOMBRE", nombreBaseDatosConta);
    addLookup(codigoEmpresa, empresaLookup, "EMPRESAS", "Empresa");
    var eti = "Nombre de la base de datos de contabilidad";
    setRequired(codigoEmpresa, "Empresa");
    setRequired(nombreBaseDatosConta, eti);
    var pnP = new FormPanel();
    pnP.addRow("Empresa de gestión:");
    pnP.addRow(codigoEmpresa);
    pnP.addRow(empresaLookup);
    pnP.addRow(eti + ":");
    pnP.addRow(nombreBaseDatosConta);
    getContentPane().add(pnP);
  }

  /**
   * If the user answers "No", nothing is committed and the dialog stays open. Otherwise the field
   * values are committed, the task is created with them, and the dialog closes.
   */
  @Override public void accept() {
    if (Dialogs.confirm(getOwnerWindow(), parent.getTitle(), "Se va a proceder a la actualización del ejercicio de contabilidad " +
        "y a la creación de un ejercicio de gestión a partir del primero.\n\n" +
        "Es muy importante tener guardada una copia de seguridad de la base de datos de contabilidad para que este proceso sea reversible." +
        "\n\n¿ Desea continuar ?", "Sí", "No", Dialogs.QUESTION)) {
      commit();
      new ContabilidadImportTask(this, codigoEmpresa.getObject(), nombreBaseDatosConta.getObject());
      closeDialog();
    }
  }


}
