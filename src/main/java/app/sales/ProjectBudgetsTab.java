package app.sales;

/**
 * Budgets tied to the current project.
 */
class ProjectBudgetsTab extends ProjectTab {
  final ProjectForm owner;

  ProjectBudgetsTab(ProjectForm owner) {
    this.owner = owner;
    super(owner, "PRESUPUESTOS", "Presupuestos");
    DataRow row = getRow();
    row.addColumn("PROYECTO");
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    // keys is "PROYECTO,ANYO,SERIE,NUMERO".
    String keys = row.keyFields();
    setKeys(keys);
    linkTo(owner.generalPanel);
    CobrosTable table = getTable();
    table.addColumn("ANYO", "Año", 4, keys);
    table.addDateColumn("SERIE", "S", 2, keys);
    table.addColumn("NUMERO", "Nº", 6, keys);
    // The customer column has no caption and no sort keys. The name comes from the CONTACTOS join
    // below.
    table.addColumn("CLIENTE", "",
                    owner.settings.getSettingsFilter());
    // 'C' limits the join to customer contacts.
    table.join("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    table.addTextColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    table.addTextColumn("REFERENCIA", "Referencia", 20);
    table.addDateColumn("FECHA", "Fecha");
  }
}
