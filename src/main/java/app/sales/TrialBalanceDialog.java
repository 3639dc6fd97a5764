/*
 * Builds the trial balance parameter dialog. Its fields are created, bound to the parameter names
 * that the pages and the export read, given defaults and account lookups, and laid out in two
 * panels.
 */
package app.sales;

import lib.util.XDate;

class TrialBalanceDialog extends ReportFrame {

	final TrialBalanceReport report;

	private TextField title = new TextField(40);
	private DateField reportDate = new DateField();
	private LookupField pages = new LookupField(5);
	private LookupField leftMargin = new LookupField(3);

	private TextField fromAccount, fromAccountName;
	private TextField toAccount, toAccountName;
	private LookupField level;
	private DateField startDate, endDate;
	private CheckBox withYear;

	TrialBalanceDialog(TrialBalanceReport owner) {
		super(owner);
		report = owner;

		fromAccount = new AccountCodeField(owner.config.getMovementLevel());
		fromAccountName = new TextField(40);
		toAccount = new AccountCodeField(owner.config.getMovementLevel());
		toAccountName = new TextField(40);
		level = new LookupField(2);
		startDate = new DateField();
		endDate = new DateField();
		withYear = new CheckBox("Comparar periodo con ejercicio.");

		// Must follow the field assignments above, because bindParams and buildDialog both use
		// those fields.
		bindParams();

		buildDialog();
	}

	/**
	 * DESDE, HASTA, NIVEL, FECHAINI and FECHAFIN must keep these names, since the pages and the
	 * export pass them to the procedure in that order.
	 */
	private void bindParams() {
		DataRow pp = getParams();
		pp.bind("DESDE", fromAccount);
		pp.bind("HASTA", toAccount);
		pp.bind("NIVEL", level);
		pp.bind("FECHAINI", startDate);
		pp.bind("FECHAFIN", endDate);
		// EJERCICIO decides whether the pages and the export add the year debit, credit and
		// balance columns.
		pp.bind("EJERCICIO", withYear);
		pp.bind("TITULO", title);
		pp.bind("FECHAINF", reportDate);
		pp.bind("PAGINI", pages);
		pp.bind("MARGENIZQ", leftMargin);

		addLookup(fromAccount, fromAccountName, "CUENTAS");
		addLookup(toAccount, toAccountName, "CUENTAS");
		// Only the end date gets a default. The start date may stay empty, and the pages then
		// print only the end date.
		setDefault(endDate, report.config.getClampedToday());
		report.config.bindDateValidator(this, startDate);
		report.config.bindDateValidator(this, endDate);
		setDefault(withYear, true);
		setDefault(level, report.config.getMovementLevel());
		setDefault(title, report.getTitle());
		setDefault(reportDate, XDate.CURRENT);
		setDefault(pages, 1);
		setDefault(leftMargin, report.config.getCounter());
	}

	private void buildDialog() {
		BoxPanel box = new BoxPanel(true);

		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Cuenta inicio:", fromAccount, fromAccountName);
		form.addRow("Fin:", toAccount, toAccountName);
		form.addRow("Nivel:", level);
		// The start and end dates share one row, and endDate fills the slot after the "Fin:"
		// label.
		form.addRow("Fecha inicio:", startDate, "  Fin:");
		form.addRow(endDate);
		form.addRow("", withYear);

		FormPanel form2 = new FormPanel();
		form2.setBorder(new PanelBorder("Opciones de página"));
		form2.addRow("Título:", title);
		form2.addRow("Fecha:", reportDate, "  Página inicio:");
		form2.addRow(pages);
		form2.addRow("Margen:", leftMargin, "milímetros a la izquierda");

		box.add(form);
		box.add(form2);
		box.add(report.createPanel(true), 1);
		getContentPane().add(box);
	}

}
