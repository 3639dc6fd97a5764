package app.sales;

/**
 * Informe de compras por proveedor de un procedimiento del servidor (INF_COMPRAS_PROVEEDORES): la
 * ventana y los valores de StoredProcedureReport, con una fila por cada proveedor de la tabla.
 */
public class EntityReportApp extends StoredProcedureReport {

  public EntityReportApp(AppContext2 context, ManagementParams settings, String table) {
    super(context, settings, "compras", "INF_COMPRAS_" + table);
    setTitle("Informe de compras por proveedor");
    codeColumn = "PROVEEDOR";
    codeHeader = "Proveedor";
  }
}
