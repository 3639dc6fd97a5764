package app.sales;

/**
 * Jobs tied to the current project.
 */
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
    // keys is "PROYECTO,ANYO,DEPARTAMENTO,NUMERO". A job number is unique only together with its
    // year and department.
    String keys = row.keyFields();
    setKeys(keys);
    linkTo(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("ANYO", "Año", 4, keys);
    table.addDateColumn("DEPARTAMENTO", "D", 2, keys);
    table.addColumn("NUMERO", "Nº", 6, keys);
    table.addColumn("CLIENTE", "",
                    owner.settings.getSettingsFilter());
    // 'C' limits the join to customer contacts.
    table.join("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    table.addTextColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    table.addTextColumn("REFERENCIA", "Referencia", 20);
    // Sorting is set only on the year, department and number columns.
    table.addDateColumn("FECHA", "Fecha");
  }
}
