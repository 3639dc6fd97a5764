/*
 * Lists, read-only, the notices in AVISOS linked to the selected project, showing year, number,
 * customer and date. Rows are keyed by project, year and number, and the customer name is joined
 * from CONTACTOS.
 */
package app.sales;

class ProjectNoticesTab extends ProjectTab {
  final ProjectForm owner;

  ProjectNoticesTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "AVISOS", "Avisos");
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("ANYO");
    row.addColumn("NUMERO");
    String keys = row.keyFields();
    setKeyColumns(keys);
    setMaster(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("ANYO", "Año", 4, keys);
    table.addColumn("NUMERO", "Nº", 6, keys);
    table.addColumn("CLIENTE", "", owner.settings.getLevelLimit());
    // The literal 'C' limits the name lookup to customer contacts.
    table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    table.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    table.addColumn("FECHA", "Fecha");
  }
}
