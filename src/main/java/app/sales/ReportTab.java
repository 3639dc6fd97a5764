package app.sales;

/**
 * The periods tab of the accounting settings: the end date of each period of the year (FECHA0,
 * the opening, to FECHA13, the closing), fields of the settings record.
 */
class ReportTab extends FormPanel {

    ReportTab(AccountingParametersForm owner) {
	setBorder(new PanelBorder());
	DataRow row = owner.generalPanel.getRow();
	for (int i = 0; i < 14; i++) {
	    DateField date = new DateField();
	    row.bind("FECHA" + i, date);
	    String name = owner.config.getMonthName(i);
	    addRow((name == null ? "Periodo " + i : name) + ":", date);
	}
    }
}
