/*
 * Builds the sums-and-balances parameter dialog. Its fields are created, the type combo gets its
 * options and listener, and each field is bound to a parameter name with defaults and account
 * lookups before the form panels are laid out. Choosing a type fixes the end date and title, and
 * clearing it makes the end date editable again.
 */
package app.sales;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

class SumsAndBalancesDialog extends ReportFrame {

	final SumsAndBalancesReport report;

	private TextField title = new TextField(45);
	private DateField reportDate = new DateField();
	private LookupField pages = new LookupField(5);
	private LookupField leftMargin = new LookupField(3);

	private TextField fromAccount, fromAccountName;
	private TextField toAccount, toAccountName;
	private TextField level;
	private TextField endDate;
	private CheckBox consolidate;
	private ComboBox type;

	SumsAndBalancesDialog(SumsAndBalancesReport owner) {
		super(owner);
		report = owner;

		fromAccount = new AccountCodeField(owner.config.getMovementLevel());
		fromAccountName = new TextField(40);
		toAccount = new AccountCodeField(owner.config.getMovementLevel());
		toAccountName = new TextField(40);
		level = new LookupField(2);
		endDate = new DateField();
		consolidate = new CheckBox("Consolidar empresas del grupo");
		type = new ComboBox(true);

		// The account, level, date, checkbox and combo fields are assigned above, so these calls
		// must come after those assignments or the listener and bindings would see null fields.
		bindActions();
		bindParams();
		buildDialog();
	}

	private void bindActions() {
		type.addOption("Apertura", 1);
		type.addOption("Regularización", 2);
		type.addOption("Cierre", 3);

		// With no type selected the end date is editable, and both the end date and the title are
		// cleared. Type 1 takes config date 0 and types 2 and 3 take date 12, and each appends its
		// name to the report title. Any other value fails with AssertionError.
		type.addChangeListener((ChangeListener) ev -> {
			Integer val = (Integer) type.getObject();

			endDate.setEnabled(val == null);
			if (val == null) {
				clear(endDate);
				clear(title);
			} else {
				switch (val) {
				case 1:
					endDate.setObject(report.config.getDate(0));
					title.setObject(report.getTitle() + " - Apertura");
					break;
				case 2:
					endDate.setObject(report.config.getDate(12));
					title.setObject(report.getTitle() + " - Regularización");
					break;
				case 3:
					endDate.setObject(report.config.getDate(12));
					title.setObject(report.getTitle() + " - Cierre");
					break;
				default:
					throw new AssertionError();
				}
			}
		});
	}

	private void bindParams() {
		DataRow pp = getParams();
		pp.bind("DESDE", fromAccount);
		pp.bind("HASTA", toAccount);
		pp.bind("NIVEL", level);
		pp.bind("FECHAFIN", endDate);
		pp.bind("CONCEPTO", type);
		pp.bind("CONSOLIDAR", consolidate);
		pp.bind("TITULO", title);
		pp.bind("FECHAINF", reportDate);
		pp.bind("PAGINI", pages);
		pp.bind("MARGENIZQ", leftMargin);

		// NIVMOV is bound to a method reference rather than a field, so its value comes from the
		// configuration's movement level.
		pp.bind("NIVMOV", report.config::getMovementLevel);

		addLookup(fromAccount, fromAccountName, "CUENTAS");
		addLookup(toAccount, toAccountName, "CUENTAS");
		// Defaults: the end date is today as clamped by the configuration, the level is the
		// movement level, the first page is 1 and the margin comes from the configuration counter.
		setDefault(endDate, report.config.getClampedToday());
		report.config.bindDateValidator(this, endDate);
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
		form.addRow("Fecha fin:", endDate);
		form.addGap(4);
		form.addRow("Tipo:", type);
		form.addGap(4);
		form.addRow("", consolidate);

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
