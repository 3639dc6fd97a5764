/*
 * Builds the parameter form for the imputation sums report. The constructor creates the account
 * and level controls. buildLayout then arranges all fields together with the destination options
 * from owner.createOptions(true). bindFields binds them to the keys that ImputationSumsDataSource
 * passes to its query, attaches name lookups, sets defaults and attaches the settings' date
 * validators to both dates.
 */
package app.sales;

class ImputationSumsPanel extends ReportFrame {
    private TextField imputationField = 
            new TextField (4);
    private TextField imputationName = 
            new TextField (30);
    private TextField accountFromField;
    private TextField accountFromName;
    private TextField accountToField;
    private TextField accountToName;
    private LookupField levelField;
    private DateField dateFrom;
    private DateField dateTo;
    final ImputationSumsReport owner;

    ImputationSumsPanel (ImputationSumsReport reportService) {
        super (reportService);
        owner = reportService;
        accountFromField = new AccountCodeField(owner.settings.getMovementLevel());
        accountFromName = new TextField (40);
        accountToField = new AccountCodeField(owner.settings.getMovementLevel());
        accountToName = new TextField (40);
        levelField = new LookupField (2);
        dateFrom = new DateField();
        dateTo = new DateField();
        buildLayout();
        bindFields();
    }

    private void buildLayout() {
        FormPanel form = new FormPanel();
        form.addRow("Imputación:", imputationField, imputationName);
        form.addRow("Cuenta inicio:", accountFromField, accountFromName);
        form.addRow("Fin:", accountToField, accountToName);
        form.addRow("Nivel:", levelField);
        form.addRow("Fecha inicio:", dateFrom);
        // The end date is appended to the start date's row instead of getting a row of its own.
        form.append(" Fin:");
        form.append(dateTo);
        form.addRow("Destino:", owner.createOptions(true));
        getContentPane().add(form);
    }

    private void bindFields() {
        DataRow paramRow = getParams();
        paramRow.bind("IMPUTACION", imputationField);
        paramRow.bind("CUENTAINI", accountFromField);
        paramRow.bind("CUENTAFIN", accountToField);
        paramRow.bind("NIVEL", levelField);
        paramRow.bind("FECHAINI", dateFrom);
        paramRow.bind("FECHAFIN", dateTo);
        addLookup(imputationField, imputationName, "IMPUTACIONES", "Imputación");
        addLookup(accountFromField, accountFromName, "CUENTAS");
        addLookup(accountToField, accountToName, "CUENTAS");
        // The level defaults to the movement level and the end date to the settings'
        // getClampedToday value; the start date gets no default.
        setDefault(levelField, owner.settings.getMovementLevel());
        setDefault(dateTo,             owner.settings.getClampedToday());
        owner.settings.bindDateValidator(this, dateFrom);
        owner.settings.bindDateValidator(this, dateTo);
    }
}
