package app.sales;

/**
 * Parameter window of the budget deviations (BudgetDeviationReport): the quote (year, series,
 * number) or the project whose quoted articles are set against the materials used.
 */
class BudgetDeviationParams extends ReportFrame
{
    BudgetDeviationParams(BudgetDeviationReport owner)
    {
        super(owner);
        TextField year = new TextField(4), series = new TextField(2), number = new TextField(6);
        TextField project = new TextField(6), projectName = new TextField(40);
        DataRow params = getParams();
        params.bind("PRESANYO", year);
        params.bind("PRESSERIE", series);
        params.bind("PRESNUMERO", number);
        params.bind("PROYECTO", project);
        addLookup(project, projectName, "PROYECTOS", "Proyecto");

        FormPanel form = new FormPanel();
        form.addRow("Presupuesto:", year, series, number);
        form.addRow("Proyecto:", project, projectName);
        form.addGap(4);
        form.addRow("Destino:", owner.createOptions(true));
        getContentPane().add(form);
    }
}
