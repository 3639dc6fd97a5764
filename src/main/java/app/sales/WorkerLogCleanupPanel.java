/*
 * The options dialog for purging worker time records. It has a worker lookup bound to OPERARIOS,
 * whose description is shown in the 40-wide workerCode field, and a cutoff date up to which the
 * records are purged. These are laid out in one form added to the content pane.
 */
package app.sales;

class WorkerLogCleanupPanel extends PriorYearPurgeDialog {
  LookupField workerFilter;
  private TextField workerCode;
  DateField cutoffDate;
  final HoursDebugWindow owner;

  WorkerLogCleanupPanel(HoursDebugWindow owner) {
    super(owner);
    this.owner = owner;
    // The lookup's width comes from the owner context's level limit.
    this.workerFilter = new LookupField(owner.context.getLevelLimit());
    this.workerCode = new TextField(40);
    this.cutoffDate = createDefaultDate();

    Dictionaries.bind(this, workerFilter, workerCode, "OPERARIOS", "Operario");

    FormPanel form = new FormPanel();
    form.addCell("Operario:", 2);
    form.addRow(workerFilter);
    form.addRow(workerCode);
    form.addGap(4);
    form.addRow("Depurar el registro horario hasta esta fecha:", cutoffDate);

    getContentPane().add(form);
  }

}
