/*
 * Builds the parameter form for the time record report. It collects the period start and end, the
 * report date, optional worker, work centre and department filters, an observations switch and the
 * output destination. Each field is bound under the key that TimeRecordProvider.buildQuery,
 * TimeRecordPage and TimeRecordExport read from their criteria.
 */
package app.sales;

import lib.util.XDate;

class TimeRecordParamsPanel extends ReportFrame
{
    private DateField startDate = new DateField();
    private DateField endDate = new DateField();
    private DateField reportDate = new DateField();
    private TextField workerCode, workerName;
    private TextField centerCode, centerName;
    private TextField departmentCode, departmentName;
    private CheckBox observationsCheck;

    private ComboBox destination;


    TimeRecordParamsPanel (TimeRecordReport owner)
    {
        super (owner);

        // The worker code field is sized from the module's level limit; the centre and department
        // code fields use the fixed sizes 3 and 2.
        this.workerCode = new LookupField (owner.module.getLevelLimit());
        this.workerName = new TextField (40);

        this.centerCode = new LookupField (3);
        this.centerName = new TextField (40);

        this.departmentCode = new TextField (2);
        this.departmentName = new TextField (30);

        this.observationsCheck = new CheckBox ("Detallar observaciones");

        this.destination = owner.createOptions (true);

        defineParameters();
        buildLayout();
    }


    private void defineParameters()
    {
        DataRow myModel = getParams();

        myModel.bind ("FECHAINI", this.startDate);
        myModel.bind ("FECHAFIN", this.endDate);
        myModel.bind ("FECHAINF", this.reportDate);
        myModel.bind ("OPERARIO", this.workerCode);
        myModel.bind ("CENTRO", this.centerCode);
        myModel.bind ("DEPARTAMENTO", this.departmentCode);
        myModel.bind ("OBSERV", this.observationsCheck);

        // Each code field is paired with its name field and with the OPERARIOS, CENTROSTRAB or
        // DEPARTAMENTOS table.
        Dictionaries.bind (this,
            this.workerCode, this.workerName, "OPERARIOS", "Operario");

        addLookup (this.centerCode, this.centerName,
            "CENTROSTRAB", "Centro de trabajo");

        addLookup (this.departmentCode, this.departmentName,
            "DEPARTAMENTOS", "Departamento");

        // Start and end dates are required. The report date defaults to the current date; in the
        // shown code it only appears in the printed header and does not filter the query.
        setRequired (this.startDate, "Fecha inicio");
        setRequired (this.endDate, "Fecha fin");
        setDefault (this.reportDate, XDate.CURRENT);
    }


    private void buildLayout()
    {
        FormPanel form = new FormPanel();

        form.addRow ("Fecha inicio:", this.startDate);
        form.append (" Fin:", this.endDate);

        form.addRow ("Operario:", this.workerCode, this.workerName);
        form.addRow ("Centro de trabajo:", this.centerCode, this.centerName);
        form.addRow ("Departamento:", this.departmentCode, this.departmentName);

        form.addRow ("Fecha informe:", this.reportDate);

        form.addGap (4);
        form.addRow ("", this.observationsCheck);

        form.addGap (4);
        form.addRow ("Destino:", this.destination);

        getContentPane().add (form);
    }

}
