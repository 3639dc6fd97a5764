/*
 * Lists, read-only, the jobs in TRABAJOS linked to the selected project, showing year, department,
 * number, customer, reference and date. Rows are keyed by project, year, department and number,
 * and the customer name is joined from CONTACTOS.
 */
package app.sales;

class ProjectWorksTab extends ProjectTab {
  final ProjectForm owner;

  ProjectWorksTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "TRABAJOS", "Trabajos");
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("ANYO");
    row.addColumn("DEPARTAMENTO");
    row.addColumn("NUMERO");
    String keys = row.keyFields();
    setKeyColumns(keys);
    setMaster(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("ANYO", "Año", 4, keys);
    table.addColumn("DEPARTAMENTO", "D", 2, keys);
    table.addColumn("NUMERO", "Nº", 6, keys);
    table.addColumn("CLIENTE", "",
                    owner.settings.getLevelLimit());
    // The literal 'C' means only customer contacts supply the name.
    table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    table.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    table.addColumn("REFERENCIA", "Referencia", 20);
    table.addColumn("FECHA", "Fecha");
  }
}
