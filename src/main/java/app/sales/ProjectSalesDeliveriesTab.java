/*
 * Lists, read-only, the sales delivery notes in VENALBARANES linked to the selected project,
 * showing year, series, number, customer, reference and date. Rows are keyed by project, year,
 * series and number, and the customer name is joined from CONTACTOS.
 */
package app.sales;

class ProjectSalesDeliveriesTab extends ProjectTab {
  final ProjectForm owner;

  ProjectSalesDeliveriesTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "VENALBARANES", "Ventas - Albaranes");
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
    table.addColumn("CLIENTE", "",
                    owner.settings.getLevelLimit());
    // The literal 'C' keeps the name lookup to customer contacts.
    table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    table.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    table.addColumn("REFERENCIA", "Referencia", 20);
    table.addColumn("FECHA", "Fecha");
  }
}
