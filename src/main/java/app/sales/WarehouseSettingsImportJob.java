/*
 * An import job window that creates and keeps the AdjustmentsImportDialog used for importing
 * warehouse settings.
 */
package app.sales;

public class WarehouseSettingsImportJob extends ImportWindow {
  AdjustmentsImportDialog settings;

  public WarehouseSettingsImportJob(AppContext2 appContext) {
    super(appContext, "Importación de ajustes de almacén");
    settings = new AdjustmentsImportDialog(this);
  }

}
