/*
 * Lists, read-only, the contracts in CONTRATOS tied to the selected project, showing code,
 * customer, reference, start date and end date. Rows are keyed by project and contract code, and
 * the customer name is joined in from CONTACTOS.
 */
package app.sales;

class ProjectContractsTab extends ProjectTab {
  final ProjectForm owner;

  ProjectContractsTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "CONTRATOS", "Contratos");
    DataRow rowData = getRow();
    rowData.addColumn("PROYECTO");
    rowData.addColumn("CODIGO");
    String keys = rowData.keyFields();
    setKeyColumns(keys);
    setMaster(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("CODIGO", "Código", 8, keys);
    table.addColumn("CLIENTE", "",
                    owner.settings.getLevelLimit());
    // The literal 'C' restricts the CONTACTOS match to customer records.
    table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    table.addColumn("CONTACTOS.NOMBREF", "Cliente", 25);
    table.addColumn("REFERENCIA", "Referencia", 20);
    table.addColumn("FECHAINI", "Inicio");
    table.addColumn("FECHABAJ", "Baja");
  }
}
