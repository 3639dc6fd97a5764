/*
 * Parameter form for the project profitability report, with a client lookup and name, project and
 * sales date ranges, and a destination choice. Each field is bound to a parameter key, and the
 * report's buildQuery reads the same keys when it calls the procedure.
 */
package app.sales;

class ProjectProfitabilityDialog 
  extends ReportFrame
{
  private TextField clientField;
  private TextField nameField;
  private DateField projectStartDate, projectEndDate;
  private DateField salesStartDate, salesEndDate;
  final ProjectProfitabilityReport report;
  
  ProjectProfitabilityDialog(ProjectProfitabilityReport p)
  {
    super(p);

    report = p;
    
    // campos
    clientField = new LookupField(report.helper.getLevelLimit());
    nameField = new TextField(40);
    projectStartDate = new DateField();
    projectEndDate = new DateField();
    salesStartDate = new DateField();
    salesEndDate = new DateField();

    // create parametros to read result
    bindParams();
    
    // presentacion
    layoutForm();
    
  }
  
  private void bindParams()
  {
    // CLIENTE and the four date keys are the values buildQuery passes; NOMBRE is bound but not
    // sent to the procedure.
    DataRow p = getParams();
    p.bind("CLIENTE",clientField);
    p.bind("NOMBRE",nameField);
    p.bind("FECHAINI",projectStartDate);
    p.bind("FECHAFIN",projectEndDate);
    p.bind("VENTAINI",salesStartDate);
    p.bind("VENTAFIN",salesEndDate);
    // Links the client code field to its name field against the CLIENTES dictionary.
    Dictionaries.bind 
      ( this, clientField, nameField
      , "CLIENTES", "Cliente"
      );
  }
    
  private void layoutForm()
  {
    FormPanel f = new FormPanel();
    f.append("Cliente:",clientField,nameField);
    f.addGap(4);
    f.append("Fecha de proyecto inicio:",projectStartDate);
    f.append(" Fin:",projectEndDate);
    f.append("Fecha de ventas/trabajos inicio:",salesStartDate);
    f.append(" Fin:",salesEndDate);
    f.addGap(4);
    // Destination options come from the report, so the choice made here picks the output for the
    // job.
    f.append("Destino:", report.createOptions(true));
    getContentPane().add(f);
  }

}
