/*
 * Builds the parameter window of the job list: each field is bound to a key of the params row
 * named after the column it filters, and each situation gets a check box bound to SITUACION
 * followed by its code, all starting ticked. The whole layout is one FormPanel that ends with the
 * destination options of the owning report, and open shows it.
 */
package app.sales;

/**
 * Parameter window of the job list (JobListReport): its bound keys are the ones that
 * JobListReport reads for INF_TRABAJOS, with one box for each situation listed.
 */
class JobListDialog extends ReportFrame
{
  /**
   * Pairs of situation code and box label; the code becomes the key suffix, so SITUACION0 is
   * pending jobs and SITUACIONF invoiced ones.
   */
  private static final String[][] SITUATIONS = {
    { "0", "Pendientes" }, { "1", "En curso" }, { "2", "Finalizados" }, { "F", "Facturados" }, { "3", "Anulados" } };

  JobListDialog(JobListReport owner)
  {
    super(owner);
    DataRow params = getParams();
    TextField year = new LookupField(4), number = new LookupField(6), task = new TextField(20);
    TextField department = new TextField(2), departmentName = new TextField(30);
    // Manager and customer code widths both come from owner.dateUtil.getLevelLimit().
    TextField manager = new LookupField(owner.dateUtil.getLevelLimit()), managerName = new TextField(40);
    TextField client = new LookupField(owner.dateUtil.getLevelLimit()), clientName = new TextField(40);
    TextField project = new LookupField(6);
    DateField regStart = new DateField(), regEnd = new DateField(), endStart = new DateField(), endEnd = new DateField();
    params.bind("ANYO", year);
    params.bind("DEPARTAMENTO", department);
    params.bind("NUMERO", number);
    params.bind("RESPONSABLE", manager);
    params.bind("CLIENTE", client);
    params.bind("PROYECTO", project);
    params.bind("TAREA", task);
    params.bind("REGINI", regStart);
    params.bind("REGFIN", regEnd);
    params.bind("FININI", endStart);
    params.bind("FINFIN", endEnd);
    addLookup(department, departmentName, "DEPARTAMENTOS", "Departamento");
    Dictionaries.bind(this, manager, managerName, "OPERARIOS", "Responsable");
    Dictionaries.bind(this, client, clientName, "CLIENTES", "Cliente");

    FormPanel form = new FormPanel();
    form.addRow("Año:", year);
    form.addRow("Departamento:", department, departmentName);
    form.addRow("Número:", number);
    form.addRow("Responsable:", manager, managerName);
    form.addRow("Cliente:", client, clientName);
    form.addRow("Proyecto:", project);
    form.addRow("Tarea:", task);
    form.addRow("Registro desde:", regStart);
    form.append("  hasta:");
    form.append(regEnd);
    form.addRow("Fin desde:", endStart);
    form.append("  hasta:");
    form.append(endEnd);
    form.addGap(4);
    for (String[] situation : SITUATIONS)
    {
      CheckBox box = new CheckBox(situation[1]);
      params.bind("SITUACION" + situation[0], box);
      setDefault(box, Boolean.TRUE);
      // Only the first box (code "0") carries the Situación: label, so all five boxes stack under
      // one caption.
      form.addRow(situation[0].equals("0") ? "Situación:" : "", box);
    }
    form.addGap(4);
    form.addRow("Destino:", owner.createOptions(true));
    getContentPane().add(form);
  }

  /** Muestra la ventana en el escritorio. */
  void open()
  {
    showFrame();
  }
}
