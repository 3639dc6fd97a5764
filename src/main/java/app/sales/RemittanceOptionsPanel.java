package app.sales;

/**
 * Options of the collection clean-up (DEPURAR_COBROS): the year to clean up to, and whether the
 * remittances of those collections go too (on by default).
 */
class RemittanceOptionsPanel extends PriorYearPurgeDialog {

    LookupField accountField = buildYearColumns();
    CheckBox remittanceCheck = new CheckBox("Remesas");
    final CollectionsPurgeTask owner;

    RemittanceOptionsPanel(CollectionsPurgeTask task) {
        super(task);
        owner = task;
        setDefault(remittanceCheck, Boolean.valueOf(true));
        FormPanel panel = createYearPanel(accountField);
        panel.addRow("", remittanceCheck);
    }
}
