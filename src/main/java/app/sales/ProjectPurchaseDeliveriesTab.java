/*
 * Lists, read-only, the purchase delivery notes in COMALBARANES linked to the selected project.
 * Rows are keyed by project, supplier, date and number, and the supplier name is joined from
 * CONTACTOS.
 */
package app.sales;

class ProjectPurchaseDeliveriesTab extends ProjectTab {
  final ProjectForm owner;

  ProjectPurchaseDeliveriesTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "COMALBARANES", "Compras - Albaranes");
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("PROVEEDOR");
    row.addColumn("FECHA");
    row.addColumn("NUMERO");
    String keys = row.keyFields();
    setKeyColumns(keys);
    setMaster(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("PROVEEDOR", "",
                    owner.settings.getLevelLimit(), keys);
    // Here the literal is 'P', so the name comes from supplier contacts rather than customer ones.
    table.addJoin("'P',PROVEEDOR", "TIPO,CODIGO", "CONTACTOS");
    table.addColumn("CONTACTOS.NOMBREF", "Proveedor", 40);
    table.addColumn("FECHA", "Fecha", keys);
    table.addColumn("NUMERO", "Número", 15, keys);
  }
}
