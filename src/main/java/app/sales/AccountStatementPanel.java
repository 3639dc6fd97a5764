/*
 * Builds the parameter dialog for the account statement report by creating its controls, binding
 * each one to a named parameter in the frame's DataRow, setting defaults and laying everything out
 * in two tabs. The constructor runs three steps in a fixed order. initListeners fills the twelve
 * individual account rows and wires the highlight checkbox, bindControls maps the controls to the
 * parameter keys that the report source later reads, and buildLayout places them on screen. The
 * individual-accounts checkbox switches the report between a start/end account range and the
 * second tab, which lists up to twelve chosen accounts.
 */
package app.sales;

import javax.swing.JComponent;

import lib.util.ValueSource;
import lib.util.XDate;

class AccountStatementPanel extends ReportFrame {

	private final TextField title = new TextField(40);
	private final DateField date = new DateField();
	private final LookupField pageStart = new LookupField(5);
	private final LookupField margin = new LookupField(3);
	
	private final TextField accountStart, accountStartName;
	private final TextField accountEnd, accountEndName;
	/**
	 * Parallel arrays of twelve: index i of each holds one account code and its looked-up name,
	 * bound as CUENTA0 to CUENTA11.
	 */
	private final TextField[] accountRows, accountRowNames;
	private final DateField dateStart, dateEnd;
	private final CheckBox includeCounterpart;
	private final CheckBox selectAccounts;
	private final CheckBox separatePages;
	private final CheckBox includeObservations;
	private final CheckBox includeZeroBalances;
	private final CheckBox includeImputations;
	private final CheckBox includeDocNumber;
	private final CheckBox highlightUnbalanced, highlightRed;
	private final CheckBox consolidateGroup;
	private final TabbedPane tabs;
	/**
	 * Report job whose context supplies the account code level and the margin default, and whose
	 * title seeds the title field.
	 */
	final AccountStatementReport owner;
	
	AccountStatementPanel(AccountStatementReport owner) {
		super(owner);
		this.owner = owner;
		accountStart = new AccountCodeField(owner.context.getMovementLevel());
		accountStartName = new TextField(40);
		accountEnd = new AccountCodeField(owner.context.getMovementLevel());
		accountEndName = new TextField(40);
		accountRows = new TextField[12];
		accountRowNames = new TextField[12];
		dateStart = new DateField();
		dateEnd = new DateField();
		includeCounterpart = new CheckBox("Incluir contrapartida");
		selectAccounts = new CheckBox("Seleccionar cuentas individuales");
		separatePages = new CheckBox("Separar p\u00e1ginas por cuenta");
		includeObservations = new CheckBox("Incluir observaciones apuntes");
		includeZeroBalances = new CheckBox("Incluir cuentas con saldo 0");
		includeImputations = new CheckBox("Incluir imputaciones");
		includeDocNumber = new CheckBox("Indicar n\u00ba de archivo");
		highlightUnbalanced = new CheckBox("Resaltar apuntes sin cuadre ");
		highlightRed = new CheckBox("en rojo");
		consolidateGroup = new CheckBox("Consolidar empresas del grupo");
		tabs = new TabbedPane();
		// initListeners must come before bindControls because it fills the accountRows arrays;
		// binding first would hand null entries to bind and AccountBinder.
		initListeners();
		bindControls();
		buildLayout();
	}

	private void initListeners() {
		for (int i=0; i<12; i++) {
			// The arrays are only allocated in the constructor; each slot gets its own
			// AccountCombo on the shared context here.
			accountRows[i] = new AccountCombo(owner.context);
			accountRowNames[i] = new TextField(40);
		}
		highlightUnbalanced.addChangeListener(event ->
			highlightRed.setEnabled(highlightUnbalanced.isSelected()));
		// Disabled until the change listener fires; from then on it is enabled only while
		// highlightUnbalanced is selected.
		highlightRed.setEnabled(false);
	}
	
	private void bindControls() {
		DataRow data = getParams();
		data.bind("SELCUENTAS", selectAccounts);
		data.bind("CUENTAINI", accountStart);
		data.bind("CUENTAFIN", accountEnd);
		data.bind("FECHAINI", dateStart);
		data.bind("FECHAFIN", dateEnd);
		data.bind("CONTRAP", includeCounterpart);
		data.bind("SPAGCUE", separatePages);
		data.bind("OBSERV", includeObservations);
		data.bind("SALDOCERO", includeZeroBalances);
		data.bind("IMPUTACION", includeImputations);
		data.bind("DOCASIENTOS", includeDocNumber);
		data.bind("CUADRADO", highlightUnbalanced);
		data.bind("ROJO", highlightRed);
		data.bind("CONSOLIDAR", consolidateGroup);
		data.bind("TITULO", title);
		data.bind("FECHAINF", date);
		data.bind("PAGINI", pageStart);
		data.bind("MARGENIZQ", margin);
		// Keys CUENTA0 to CUENTA11 match the keys AccountStatementSource.buildQuery reads when
		// individual accounts are selected.
		for (int i=0; i<12; i++)
			data.bind("CUENTA" + i, accountRows[i]);
		addLookup(accountStart, accountStartName, "CUENTAS");
		addLookup(accountEnd, accountEndName, "CUENTAS");
		for (int i=0; i<12; i++)
			AccountBinder.bind(this, accountRows[i], accountRowNames[i], null);
		// The casts choose the setDefault overload that takes a ValueSource and a plain Object
		// value.
		setDefault((ValueSource) title, (Object) owner.getTitle());
		setDefault(date, XDate.CURRENT);
		setDefault(pageStart, Integer.valueOf(1));
		setDefault(margin, Integer.valueOf(owner.context.getCounter()));
		setDefault(includeCounterpart, Boolean.valueOf(true));
		setDefault(includeZeroBalances, Boolean.valueOf(true));
	}
		
	private void buildLayout() {
		FormPanel p1 = new FormPanel();
		p1.setBorder(new PanelBorder("Cuentas"));
		p1.addRow("Inicio:", accountStart, accountStartName);
		p1.addRow("Fin:", accountEnd, accountEndName);
		
		FormPanel p2 = new FormPanel();
		p2.setBorder(new PanelBorder("Fechas"));
		p2.addRow("Inicio:", dateStart);
		p2.addRow("Fin:", dateEnd);

		FormPanel p3 = new FormPanel();
		p3.setBorder(new PanelBorder());
		p3.addRow(includeCounterpart);
		p3.addRow(separatePages);
		p3.addRow(includeObservations);
		p3.addRow(includeZeroBalances);
		p3.addRow(includeImputations);
		p3.addRow(includeDocNumber);
		p3.addRow(highlightUnbalanced);
		p3.append(highlightRed);
		p3.addRow(consolidateGroup);
		
		FormPanel p5 = new FormPanel();
		p5.setBorder(new PanelBorder("Opciones de p\u00e1gina"));
		p5.addRow("T\u00edtulo:", title);
		p5.addRow("Fecha:", date, "  P\u00e1gina inicio:");
		p5.append(pageStart);
		p5.addRow("Margen:", margin, "mil\u00edmetros a la izquierda");
		
		BoxPanel p6 = new BoxPanel(false);
		p6.add(p2);
		p6.add(p3, 1);
		
		BoxPanel form = new BoxPanel(true);
		form.add(p1);
		form.add(p6);
		form.add(p5);
		form.add(owner.createPanel(true), 1);

		FormPanel p7 = new FormPanel();
		p7.setBorder(new PanelBorder());
		for (int i=0; i<12; i+=1)
			p7.addRow("  >>  ", accountRows[i], accountRowNames[i]);
		
		tabs.addTab("Informe", form);
		tabs.addTab("Selección de cuentas", p7);
		// The account selection tab stays disabled until the individual-accounts box is ticked.
		tabs.setEnabledAt(1, false);

		BoxPanel p = new BoxPanel(true);
		p.add(selectAccounts);
		p.add(tabs, 1);
		
		getContentPane().add(p);
		selectAccounts.addItemListener(event -> {
			boolean selected = selectAccounts.isSelected();
			// Acts only when the range fields' enabled state disagrees with the checkbox, so a
			// repeated event for the same state changes nothing; e.g. ticking the box while
			// accountStart is enabled disables both range fields, enables tab 1 and switches to
			// it.
			if (selected == accountStart.isEnabled()) {
				accountStart.setEnabled(!selected);
				accountEnd.setEnabled(!selected);
				tabs.setEnabledAt(1, selected);
				tabs.setSelectedIndex(selected ? 1 : 0);
			}
		});
	
		// Focus leaves the last account row for dateStart instead of staying inside the selection
		// tab.
		UiUtil.setNextFocus(accountRows[11], new JComponent[] { dateStart });
	}

}
