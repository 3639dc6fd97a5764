/*
 * Lists, read-only, the purchase orders in COMPEDIDOS linked to the selected project, showing
 * year, series, number, supplier and order date. Rows are keyed by project, year, series and
 * number, and the supplier name is joined from CONTACTOS.
 */
package app.sales;

class ProjectPurchaseOrdersTab extends ProjectTab {
  final ProjectForm owner;

  ProjectPurchaseOrdersTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "COMPEDIDOS", "Compras - Pedidos");
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    String keys = row.keyFields();
    setKeyColumns(keys);
    setMaster(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("ANYO", "Año", 4, keys);
    table.addColumn("SERIE", "S", 2, keys);
    table.addColumn("NUMERO", "Nº", 6, keys);
    table.addColumn("PROVEEDOR", "",
                    owner.settings.getLevelLimit(), keys);
    // The literal 'P' restricts the joined contact to supplier records.
    table.addJoin("'P',PROVEEDOR", "TIPO,CODIGO", "CONTACTOS");
    table.addColumn("CONTACTOS.NOMBREF", "Proveedor", 40);
    table.addColumn("FPEDIDO", "Fecha");
  }
}
