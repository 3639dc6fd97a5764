/*
 * Collects the parameters for the account listing. These are a code range with name lookups on
 * CUENTAS, an optional level, alphabetical order, page breaks per group and a destination supplied
 * by the report. The widgets are created, laid out and then bound to the parameter keys that
 * AccountListingReport.buildQuery reads.
 */
package app.sales;

class AccountListingDialog extends ReportFrame {

    private TextField startCodeField;
    private TextField startNameField;
    private TextField endCodeField;
    private TextField endNameField;

    private TextField levelField;

    private CheckBox alphabeticalCheck;
    private CheckBox pageBreakCheck;
	final AccountListingReport owner;

    AccountListingDialog(AccountListingReport report) {
        super(report);
		owner = report;
        // Both code fields take their size from the report's levelLength, which the report assigns
        // before it constructs this dialog.
        startCodeField = new AccountCodeField(owner.levelLength);
        startNameField = new TextField(40);
        endCodeField = new AccountCodeField(owner.levelLength);
        endNameField = new TextField(40);
        levelField = new LookupField(2);

        alphabeticalCheck = new CheckBox("Listado alfab\u00e9tico");
        pageBreakCheck = new CheckBox("Separar p\u00e1ginas por grupo");

        layoutInputs();
        bindFields();
    }

    private void layoutInputs() {
        FormPanel panel = new FormPanel();
        panel.addRow("Inicio:", startCodeField, startNameField);
        panel.addRow("Fin:", endCodeField, endNameField);

        panel.addRow("Nivel:", levelField);

        panel.addGap(4);
        panel.addRow("", alphabeticalCheck);
        panel.addRow("", pageBreakCheck);
        panel.addGap(4);
        panel.addRow("Destino:", owner.createOptions(true));

        getContentPane().add(panel);
    }

    private void bindFields() {
        DataRow dataModel = getParams();
        dataModel.bind("DESDE", startCodeField);
        dataModel.bind("HASTA", endCodeField);
        dataModel.bind("NIVEL", levelField);
        dataModel.bind("ALFABETICO", alphabeticalCheck);
        dataModel.bind("GRUPOPAG", pageBreakCheck);

        // The name fields are not bound as parameters; they are only paired with their code fields
        // through lookups on CUENTAS.
        addLookup(startCodeField, startNameField, "CUENTAS");
        addLookup(endCodeField, endNameField, "CUENTAS");
    }
}
