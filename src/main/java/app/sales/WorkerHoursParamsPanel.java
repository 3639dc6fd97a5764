/*
 * Builds the parameter form for the worker hours report. It collects the period start and end, an
 * optional worker and department, a valuation switch, a per-day detail switch and the output
 * destination. Fields are bound under parameter keys. WorkerHoursReport.buildQuery passes
 * FECHAINI, FECHAFIN, OPERARIO, DEPARTAMENTO and DETALLAR to the database procedure.
 */
package app.sales;

import java.sql.SQLException;

import lib.util.FieldValue;

class WorkerHoursParamsPanel extends ReportFrame
{
    private TextField workerCode, workerName;
    private TextField departmentCode, departmentName;

    private DateField startDate, endDate;
    private CheckBox valueCheck, detailByDayCheck;

    private ComboBox destination;


    WorkerHoursParamsPanel (WorkerHoursReport owner)
    {
        super (owner);

        this.workerCode = new LookupField (owner.module.getLevelLimit());

        this.workerName = new TextField (40);

        this.departmentCode = new TextField (2);
        this.departmentName = new TextField (30);

        this.startDate = new DateField();
        this.endDate = new DateField();

        this.valueCheck = new CheckBox ("Valorar");
        this.detailByDayCheck = new CheckBox ("Detallar por día");

        this.destination = owner.createOptions(true);
        defineParameters();
        buildLayout();
    }


    private void defineParameters()
    {
        DataRow myModel = getParams();

        myModel.bind ("FECHAINI", this.startDate);
        myModel.bind ("FECHAFIN",   this.endDate);
        myModel.bind ("OPERARIO",   this.workerCode);
        // The name fields are bound as well, under O.NOMBRE and D.NOMBRE.
        myModel.bind ("O.NOMBRE",   this.workerName);
        myModel.bind ("DEPARTAMENTO", this.departmentCode);
        myModel.bind ("D.NOMBRE",   this.departmentName);
        myModel.bind ("VALORAR", this.valueCheck);
        myModel.bind ("DETALLAR", this.detailByDayCheck);

        Dictionaries.bind (this,
            this.workerCode, this.workerName, "OPERARIOS", "Operario");

        // A second OPERARIOS lookup keyed by CODIGO links the worker code field with the
        // department code field, which is wrapped in a FieldValue.
        DataRow linked = new DataRow ();
        linked.bind ("CODIGO", this.workerCode);
        linked.bind ("DEPARTAMENTO", new FieldValue (this.departmentCode));
        addLookup ("CODIGO", linked, "OPERARIOS");

        addLookup (this.departmentCode, this.departmentName,
            "DEPARTAMENTOS", "Departamento");

        setRequired (this.startDate, "Fecha inicio");
        setRequired (this.endDate, "Fecha fin");

        // Rejects a start date after the end date with an SQLException carrying the message for
        // the user; equal dates pass.
        addValidator (() ->
            {
                if (this.startDate.getDate().compareTo (this.endDate.getDate()) > 0)
                    throw new SQLException ("La fecha de inicio debe ser anterior o igual a la de fin.");
            });
    }


    private void buildLayout()
    {
        FormPanel form = new FormPanel();

        form.addRow ("Fecha inicio:", this.startDate);
        form.append ("  Fin:");
        form.append (this.endDate);

        form.addRow ("Operario:", this.workerCode, this.workerName);
        form.addRow ("Departamento:", this.departmentCode, this.departmentName);
        form.addGap (4);

        form.addRow ("", this.valueCheck);
        form.addRow ("", this.detailByDayCheck);
        form.addGap (4);

        form.addRow ("Destino:", this.destination);

        getContentPane().add (form);
    }

}
