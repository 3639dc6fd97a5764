/*
 * Parameter dialog for a profit-and-loss chart, covering year, colours, type, account and its
 * looked-up name, the negate and compare options and the title, each bound to a named parameter.
 * The type combo chooses account code 7, code 6 or a free account. Choosing 7 or 6 fixes the
 * account field to that code, disables it and the negate box, and turns negation on only for 6.
 * Choosing the free option re-enables both for manual entry.
 */
package app.sales;

import java.awt.Color;

import javax.swing.event.ChangeListener;

import lib.util.ValueSource;

class ProfitLossPanel extends ReportFrame {

	private final LookupField year = new LookupField(4, false);
	private final TextField account, accountName;
	private final ComboBox type;
	private final TextField title;
	private final CheckBox negateBalances, compareWithPrevious;
	private final ColorField currentColor, previousColor;
	/**
	 * Report view whose context supplies the account code length and the default year.
	 */
	final ReportView owner;
	
	public ProfitLossPanel(ReportView reportView) {
		super(reportView);
		owner = reportView;
		account = new TextField(owner.context.getAccountLength());
		accountName = new TextField(40);
		type = new ComboBox(false);
		title = new TextField(40);
		negateBalances = new CheckBox("Negar saldos");
		compareWithPrevious = new CheckBox("Comparar con el ejercicio anterior");
		currentColor = new ColorField();
		previousColor = new ColorField();
		initTypeChoices();
		bindControls();
		buildLayout();
	}
	
	private void initTypeChoices() {
		type.addOption("Ingresos", "7");
		type.addOption("Gastos", "6");
		// The null value marks the free-account option, which is how the listener tells it apart
		// from the fixed codes.
		type.addOption("Cuenta", null);
		type.addChangeListener((ChangeListener) event -> {
			String selection = (String)type.getObject();
			if (selection == null) {
				account.setEnabled(true);
				negateBalances.setEnabled(true);
			} else {
				try {
					account.setEnabled(false);
					account.setObject(selection);
					negateBalances.setEnabled(false);
					// E.g. choosing "6" ticks the negate box and choosing "7" clears it.
					negateBalances.setSelected("6".equals(selection));
					// Lookups are refreshed after the code is set programmatically; any exception
					// is passed to showError instead of escaping the listener.
					refreshLookups();
				} catch (Exception e) {
					showError(e);
				}
			}
		});
	}
	
	private void bindControls() {
		DataRow data = getParams();
        data.bind("ANYO", year);
        data.bind("CUENTA", account);
        data.bind("NOMBRE", accountName);
        data.bind("NEGAR", negateBalances);
        data.bind("ANTERIOR", compareWithPrevious);
        data.bind("COLORSAL", currentColor);
        data.bind("COLORANT", previousColor);
        data.bind("TITULO", title);		
        setDefault(year, owner.context.getYear());
        remember(account);
        remember(accountName);
        addLookup(account, accountName, "CUENTAS", "Cuenta");
        setDefault(currentColor, new Color(191, 223, 255).getRGB());
        setDefault(previousColor, new Color(255, 223, 191).getRGB());
        remember(currentColor);
        remember(previousColor);
        // Defaults to code 7, so the account starts fixed and the required check below is met
        // without typing.
        setDefault(type, "7");
        setRequired(account, "Cuenta");
        setDefault((ValueSource) title, (Object) owner.getTitle());
	}
	
    private void buildLayout() {
		FormPanel p1 = new FormPanel();
		p1.addRow("A\u00f1o:", year);
		p1.append("  Color:", currentColor);
		p1.append("  Anterior:", previousColor);
		p1.addGap(4);
		p1.addRow("Tipo:", type);
		p1.addGap(4);
		p1.addRow("Cuenta:", account, accountName);
		p1.addGap(4);
		p1.addRow("", negateBalances);
		p1.addRow("", compareWithPrevious);
		p1.addGap(4);
		p1.addRow("T\u00edtulo:", title);
		p1.addGap(4);
		p1.addRow("Destino:", owner.createOptions(true));
		getContentPane().add(p1);
    }
    
}
