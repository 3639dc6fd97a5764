/*
 * Collects the balance report's parameters in a dialog frame. Each widget is bound under a
 * parameter key and given defaults and validators, then laid out in panels around the owner's
 * destination panel. The monthly check box drives the rest. When ticked, it disables and clears
 * the date range and the prior-years choice, fills the fiscal year from the session and forces
 * Excel output. When cleared, it restores the date defaults and empties the fiscal year. Date
 * validators are wrapped so they act only outside monthly mode; the fiscal year and breakdown
 * level are checked against session values.
 */
package app.sales;

import java.sql.SQLException;

import lib.util.XDate;

class BalanceDialog extends ReportFrame {

	private TextField balanceCode = new LookupField(4);

	/**
	 * Assigned in the constructor rather than here because BalanceNameField needs both this dialog
	 * and the owner report.
	 */
	private TextField balanceName;

	private TextField accountCode = new TextField(4);

	private TextField accountName = new TextField(30);

	private TextField startDate = new DateField();

	private TextField endDate = new DateField();

	private TextField fiscalYear = new LookupField(4);

	private TextField levelField = new LookupField(2, false);

	private CheckBox monthlyCheck = new CheckBox("Mensual");

	private CheckBox amortizationCheck = new CheckBox(
			"Calcular amortización");

	private CheckBox consolidateCheck = new CheckBox(
			"Consolidar empresas del grupo");

	private ComboBox priorYearsCombo = new ComboBox(false);

	/**
	 * Package-visible so BalanceNameField can copy the chosen balance name into it.
	 */
	TextField titleField = new TextField(40);

	private DateField reportDateField = new DateField();

	private LookupField startPageField = new LookupField(5);

	private LookupField marginField = new LookupField(3);

	final OfficialBalancesReport report;

	BalanceDialog(OfficialBalancesReport owner) {
		super(owner);
		report = owner;
		// Runs after the field initializers, so titleField already exists when BalanceNameField
		// writes into it.
		this.balanceName = new BalanceNameField(this, 40, owner);
		priorYearsCombo.addOption("No", null);
		priorYearsCombo.addOption("1", 1);
		priorYearsCombo.addOption("2", 2);
		initFields();
		buildLayout();
		// Starts disabled to match the unticked monthly box; the listener below keeps the enabled
		// states in step afterwards.
		fiscalYear.setEnabled(false);
		monthlyCheck.addChangeListener(event -> {
			boolean monthly = monthlyCheck.isSelected();
			startDate.setEnabled(!monthly);
			endDate.setEnabled(!monthly);
			fiscalYear.setEnabled(monthly);
			report.getDestinationOptions().setEnabled(!monthly);
			priorYearsCombo.setEnabled(!monthly);
			// Entering monthly mode clears both dates and the prior-years choice and fixes the
			// destination to Excel. Leaving it puts the date defaults back and blanks the fiscal
			// year.
			if (monthlyCheck.isSelected()) {
				startDate.setObject(null);
				endDate.setObject(null);
				fiscalYear
						.setObject(Integer.valueOf(report.session.getDaysSinceOpening()));
				priorYearsCombo.setObject(null);
				report.getDestinationOptions().setObject("Excel");
			} else {
				restoreDefault(startDate);
				restoreDefault(endDate);
				fiscalYear.setObject(null);
			}
		});
	}

	private void initFields() {
		// Each bind ties a widget to a key; the report reads the same keys from its parameter map,
		// e.g. BALANCE and FECHAINI in buildBalanceQuery.
		DataRow row = getParams();
		row.bind("BALANCE", balanceCode);
		row.bind("IMPUTACION", accountCode);
		row.bind("I.NOMBRE", accountName);
		row.bind("FECHAINI", startDate);
		row.bind("FECHAFIN", endDate);
		row.bind("MENSUAL", monthlyCheck);
		row.bind("EJERCICIO", fiscalYear);
		row.bind("DESGLOSE", levelField);
		row.bind("AMORTIZ", amortizationCheck);
		row.bind("CONSOLIDAR", consolidateCheck);
		row.bind("ANTERIORES", priorYearsCombo);
		row.bind("TITULO", titleField);
		row.bind("FECHAINF", reportDateField);
		row.bind("PAGINI", startPageField);
		row.bind("MARGENIZQ", marginField);
		addLookup(balanceCode, this.balanceName, "BALANCES",
				"Balance");
		addLookup(accountCode, accountName,
				"IMPUTACIONES", "Imputación");
		setRequired(balanceCode, "Balance");
		// Index 1 selects the second option, "1", so one prior year is offered by default.
		setInitialSelection(priorYearsCombo, 1);
		// Date defaults come from session.getDate(0) and getDate(12), or null in monthly mode, so
		// restoreDefault in the listener yields the value for the current mode.
		setDefault(startDate,
				(lib.util.ValueSource) () -> monthlyCheck.isSelected() ? null
						: report.session.getDate(0));
		setDefault(endDate,
				(lib.util.ValueSource) () -> monthlyCheck.isSelected() ? null
						: report.session.getDate(12));
		addGuardedField(startDate);
		addGuardedField(endDate);
		// Cross-check of the two dates, also skipped in monthly mode.
		addGuardedPair(startDate, endDate);
		setDefault(fiscalYear,
				(lib.util.ValueSource) () -> monthlyCheck.isSelected()
						? Integer.valueOf(report.session.getDaysSinceOpening())
						: null);
		// Accepts null or one of two values: if getDaysSinceOpening() returns N, then N and N+1
		// pass, and anything else raises an SQLException carrying the message.
		addValidator(fiscalYear, () -> {
			Integer fiscalYearValue = (Integer) fiscalYear
					.getObject();
			int year = report.session.getDaysSinceOpening();
			if (fiscalYearValue != null
					&& (fiscalYearValue.intValue() < year
							|| fiscalYearValue.intValue() > year + 1))
				throw new SQLException(
						"El ejercicio sólo puede ser " + year + " ó "
								+ (year + 1) + ".");
		});
		setRequired(titleField, "Título");
		setDefault(reportDateField, XDate.CURRENT);
		setDefault(startPageField, 1);
		setDefault(marginField, report.session.getCounter());
		// A null level means no breakdown and passes; a level above session.getLevelLimit() is
		// rejected, e.g. 5 fails when the limit is 4.
		addValidator(levelField, () -> {
			Integer levelValue = (Integer) levelField.getObject();
			int levelLimit = report.session.getLevelLimit();
			if (levelValue != null
					&& levelValue.intValue() > levelLimit)
				throw new SQLException(
						"El nivel de desglose debe ser menor o igual a "
								+ levelLimit + ".");
		});
	}

	// Date checks only apply when the report is not monthly.
	private void addGuardedField(lib.util.ValueSource field) {
		// The session's date validator is fetched once here and reused on every validation run.
		lib.util.Callback task = report.session.dateValidatorFor(field);
		addValidator(field, () -> {
			if (!monthlyCheck.isSelected())
				task.run();
		});
	}

	/**
	 * Same guard as addGuardedField, but for a validator spanning both fields, registered without
	 * a field of its own.
	 */
	private void addGuardedPair(lib.util.ValueSource f1,
			lib.util.ValueSource f2) {
		lib.util.Callback task = report.session.dateRangeValidatorFor(f1,
				f2);
		addValidator(() -> {
			if (!monthlyCheck.isSelected())
				task.run();
		});
	}

	/**
	 * Adds the balance panel, an inner box holding the date and level panels, the page options and
	 * the owner's createPanel(true), in that order, to one box.
	 */
	private void buildLayout() {
		FormPanel balancePanel = new FormPanel();
		balancePanel.setBorder(new PanelBorder());
		balancePanel.addRow("Balance:", balanceCode, balanceName);
		balancePanel.addRow("Imputación:", accountCode, accountName);
		FormPanel datePanel = new FormPanel();
		datePanel.setBorder(new PanelBorder());
		datePanel.addRow("Fecha inicio:", startDate);
		datePanel.addRow("Fin:", endDate);
		datePanel.addGap(4);
		datePanel.addRow("Ejercicio:", fiscalYear);
		datePanel.addRow("", monthlyCheck);
		FormPanel levelPanel = new FormPanel();
		levelPanel.setBorder(new PanelBorder());
		levelPanel.addRow("Nivel de desglose:", levelField);
		levelPanel.addGap(2);
		levelPanel.addRow("Ejercicios anteriores:", priorYearsCombo);
		levelPanel.addGap(6);
		levelPanel.addCell(amortizationCheck, 2);
		levelPanel.newRow();
		levelPanel.addCell(consolidateCheck, 2);
		FormPanel pagePanel = new FormPanel();
		pagePanel.setBorder(new PanelBorder("Opciones de página"));
		pagePanel.addRow("Título:", titleField);
		// The start page field is appended to this same row, after its label.
		pagePanel.addRow("Fecha:", reportDateField, "  Página inicio:");
		pagePanel.append(startPageField);
		pagePanel.addRow("Margen:", marginField,
				"milímetros a la izquierda");
		BoxPanel leftBox = new BoxPanel(false);
		leftBox.add(datePanel, 1);
		leftBox.add(levelPanel, 1);
		BoxPanel mainBox = new BoxPanel(true);
		mainBox.add(balancePanel);
		mainBox.add(leftBox);
		mainBox.add(pagePanel);
		mainBox.add(report.createPanel(true));
		getContentPane().add(mainBox);
	}

}
