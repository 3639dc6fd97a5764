/*
 * Builds the parameter form for the ledger listing: account range, contra account, imputation,
 * date and amount ranges, concept, review mark, entry type and print options, plus a second tab of
 * eleven individually chosen accounts. The constructor creates every control, then buildLayout
 * arranges them and wires the tab switch, then bindFields ties each control to a named key of the
 * parameter row from getParams and attaches name lookups. LedgerReportPage and LedgerRowSource
 * read many of these keys (OBSERV, SPAGCUE, DOCASIENTOS, IMPUTACIONES, SELECCION and the range
 * keys), so a key renamed here must be renamed there too.
 */
package app.sales;

import javax.swing.JComponent;

/**
 * Panel for general ledger (libro mayor) reports.
 */
class AccountListingPanel extends ReportFrame {
    private TextField accountFromField;
    private TextField accountFromName;
    private TextField accountToField;
    private TextField accountToName;
    private TextField conceptField;
    private TextField conceptName;
    private TextField amountFromField;
    private TextField amountToField;
    private TextField contraField;
    private TextField contraName;
    private TextField imputationField;
    private TextField imputationName;
    /**
     * Account code controls for the individual selection tab, paired by index with the name fields
     * in accountRowNames.
     */
    private TextField[] accountRowFields;
    private TextField[] accountRowNames;
    private DateField dateFrom;
    private DateField dateTo;
    private CheckBox includeImputations;
    private CheckBox selectIndividualAccounts;
    private CheckBox separatePages;
    private CheckBox includeEntryNotes;
    private CheckBox excludeAccountsWithoutMovements;
    private CheckBox includeFileNumber;
    private CheckBox includeSelection;
    private ComboBox reviewMarkCombo;
    private ComboBox entryTypeCombo;
    private TabbedPane tabbedPane;
    final LedgerReportBuilder owner;

    AccountListingPanel (LedgerReportBuilder reportService) {
        super (reportService);
        owner = reportService;
        // The start, end and contra account fields all take the movement level from the accounting
        // settings.
        accountFromField = new AccountCodeField(owner.settings.getMovementLevel());
        accountFromName = new TextField(40);
        accountToField = new AccountCodeField(owner.settings.getMovementLevel());
        accountToName = new TextField(40);
        conceptField = new LookupField(3);
        conceptName = new TextField(15);
        amountFromField = new DecimalField(12, 2);
        amountToField = new DecimalField(12, 2);
        contraField = new AccountCodeField(owner.settings.getMovementLevel());
        contraName = new TextField(40);
        imputationField = new TextField (4);
        imputationName = new TextField (30);
        // Only the arrays are sized here; their eleven entries are created in buildLayout.
        accountRowFields = new TextField[11];
        accountRowNames = new TextField[accountRowFields.length];
        dateFrom = new DateField();
        dateTo = new DateField();
        includeImputations = new CheckBox("Incluir imputaciones");
        selectIndividualAccounts = new CheckBox("Seleccionar cuentas individuales");
        separatePages = new CheckBox ("Separar páginas por cuenta");
        includeEntryNotes = new CheckBox ("Incluir observaciones apuntes");
        excludeAccountsWithoutMovements = new CheckBox ("Excluir cuentas sin movimientos");
        includeFileNumber = new CheckBox ("Indicar nº de archivo");
        includeSelection = new CheckBox("Incluir selección en listado");
        tabbedPane = new TabbedPane();
        reviewMarkCombo = new ComboBox("Marca de repaso");
        // Each combo maps its two labels to Boolean values; LedgerReportPage casts REPASO and
        // ESDEBE back to Boolean to print Sí/No or debe/haber.
        reviewMarkCombo.addOption("Sí", Boolean.TRUE);
        reviewMarkCombo.addOption("No", Boolean.FALSE);
        entryTypeCombo = new ComboBox("Tipo de apunte");
        entryTypeCombo.addOption ("Debe", Boolean.TRUE);
        entryTypeCombo.addOption ("Haber", Boolean.FALSE);
        // buildLayout must run before bindFields, because it creates the row controls that
        // bindFields binds by index; reversed, the selection rows would be bound as null.
        buildLayout();
        bindFields();
    }

    /**
     * Nests the panels: the account block, then the date, amount and concept block beside the
     * options and the two combos, then the panel from owner.createPanel(true). That report box and
     * the selection grid become the two tabs under the selectIndividualAccounts check box.
     */
    private void buildLayout() {
        FormPanel accountPanel = new FormPanel();
        accountPanel.setBorder(new PanelBorder());
        accountPanel.addRow("Cuenta inicio:",  accountFromField, accountFromName);
        accountPanel.addRow("Fin:", accountToField, accountToName);
        accountPanel.addGap(4);
        accountPanel.addRow("Contrapartida:", contraField, contraName);
        accountPanel.addRow("Imputación:", imputationField, imputationName);
        accountPanel.append(includeImputations);

        FormPanel datePanel = new FormPanel();
        datePanel.setBorder(new PanelBorder());
        datePanel.addRow("Fecha inicio:", dateFrom);
        datePanel.addRow("Fin:", dateTo);
        datePanel.addGap(4);
        datePanel.addRow("Importe inicio:", amountFromField);
        datePanel.addRow("Fin:", amountToField);
        datePanel.addGap(4);
        datePanel.addRow("Concepto:", conceptField, conceptName);

        FormPanel optionsPanel = new FormPanel();
        optionsPanel.setBorder(new PanelBorder());
        optionsPanel.addRow(separatePages);
        optionsPanel.addRow(includeEntryNotes);
        optionsPanel.addRow(excludeAccountsWithoutMovements);
        optionsPanel.addRow(includeFileNumber);
        optionsPanel.addRow(includeSelection);

        BoxPanel rowBox = new BoxPanel(false);
        rowBox.add(reviewMarkCombo, 1);
        rowBox.add(entryTypeCombo, 1);

        BoxPanel topBox = new BoxPanel(true);
        topBox.add(optionsPanel);
        topBox.add(rowBox, 1);

        BoxPanel dateBox = new BoxPanel(false);
        dateBox.add(datePanel);
        dateBox.add(topBox, 1);

        BoxPanel reportBox = new BoxPanel(true);
        reportBox.add(accountPanel);
        reportBox.add(dateBox);
        reportBox.add(owner.createPanel(true), 1);

        FormPanel selectionPanel = new FormPanel();
        selectionPanel.setBorder(new PanelBorder());
        // Creates the eleven selection rows; the field and name at the same index belong together
        // and are bound later as CUENTA0 to CUENTA10.
        for (int i = 0; i < accountRowFields.length; i++) {
            accountRowFields[i] = new AccountCombo(owner.settings);
            accountRowNames[i] = new TextField (40);
            selectionPanel.addRow("  >>  ", accountRowFields[i], accountRowNames[i]);
        }

        tabbedPane.addTab("Informe", reportBox);
        tabbedPane.addTab("Selección de cuentas", selectionPanel);
        // The selection tab starts disabled; only the check box listener enables it.
        tabbedPane.setEnabledAt(1, false);

        BoxPanel mainBox = new BoxPanel (true);
        mainBox.add(selectIndividualAccounts);
        mainBox.add(tabbedPane);
        getContentPane().add(mainBox);

        // Acts only when the start field's enabled state disagrees with the check box, so a
        // repeated event for the same state does nothing. Selecting it disables the start and end
        // account fields and switches to the selection tab; clearing it does the reverse.
        selectIndividualAccounts.addItemListener(event -> {
            boolean individual = selectIndividualAccounts.isSelected();
            if (individual == accountFromField.isEnabled()) {
                accountFromField.setEnabled(!individual);
                accountToField.setEnabled(!individual);
                tabbedPane.setEnabledAt(1, individual);
                tabbedPane.setSelectedIndex(individual ? 1 : 0);
            }
        });
        // Tabbing out of the last selection row moves focus to the contra account field.
        UiUtil.setNextFocus(accountRowFields[accountRowFields.length - 1],
                         new JComponent[] {contraField});
    }

    private void bindFields() {
        // The _NOM keys carry the looked-up names, so LedgerReportPage can print them in its
        // selection summary.
        DataRow paramRow = getParams();
        paramRow.bind("SELCUENTAS", selectIndividualAccounts);
        paramRow.bind("CUENTAINI", accountFromField);
        paramRow.bind("CUENTAFIN", accountToField);
        paramRow.bind("CONTRAP", contraField);
        paramRow.bind("IMPUTACION", imputationField);
        paramRow.bind("IMPUTACIONES", includeImputations);
        paramRow.bind("FECHAINI", dateFrom);
        paramRow.bind("FECHAFIN", dateTo);
        paramRow.bind("SPAGCUE", separatePages);
        paramRow.bind("OBSERV", includeEntryNotes);
        paramRow.bind("EXCLSINMOV", excludeAccountsWithoutMovements);
        paramRow.bind("CONCEP", conceptField);
        paramRow.bind("IMPORTEINI", amountFromField);
        paramRow.bind("IMPORTEFIN", amountToField);
        paramRow.bind("REPASO", reviewMarkCombo);
        paramRow.bind("ESDEBE", entryTypeCombo);
        paramRow.bind("DOCASIENTOS", includeFileNumber);
        paramRow.bind("SELECCION", includeSelection);
        paramRow.bind("CUENTAINI_NOM", accountFromName);
        paramRow.bind("CUENTAFIN_NOM", accountToName);
        paramRow.bind("CONTRAP_NOM", contraName);
        paramRow.bind("IMPUTACION_NOM", imputationName);
        paramRow.bind("CONCEP_NOM", conceptName);
        // Produces keys CUENTA0 to CUENTA10, one per selection row.
        for (int i = 0; i < accountRowFields.length; i++)
            paramRow.bind("CUENTA" + i, accountRowFields[i]);
        // Each lookup links a code field to its name field against the named table; the concept
        // and imputation lookups also pass a caption.
        addLookup(accountFromField, accountFromName, "CUENTAS");
        addLookup(accountToField, accountToName, "CUENTAS");
        addLookup(contraField, contraName, "CUENTAS");
        addLookup(conceptField, conceptName, "CONCONT", "Concepto");
        addLookup(imputationField, imputationName, "IMPUTACIONES", "Imputación");
        for (int i = 0; i < accountRowFields.length; i++) {
            // Selection rows are linked to their name fields through AccountBinder rather than
            // addLookup.
            AccountBinder.bind(this, accountRowFields[i], accountRowNames[i], null);
        }
    }
}
