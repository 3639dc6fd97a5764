/*
 * Builds the tabbed window of the annual-accounts memory and turns its notes into printed pages.
 * The constructor binds the company fields, creates the notes in their tab and print order, lays
 * out the tabs, then runs every computation registered so far. From then on, document listeners
 * rerun a computation whenever one of its input fields is edited, and an edit of any company field
 * asks every registered text to rebuild itself. createPages flattens the notes into lines tagged
 * TITLE, TEXT or ROW, wraps the text lines to the width of the TEXTO column, and hands them out
 * page by page.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The window of the annual-accounts memory ("memoria"): the company data, then each note with its
 * texts and its tables of figures. The figures and texts are parameters of the job, remembered
 * while the program runs; the totals follow their rows, and the job prints it all.
 */
class NotesReport extends ReportFrame {

    /** Kinds of the printed lines. */
    static final String TITLE = "T", TEXT = "X", ROW = "R";

    /** The memory job; its owner is the accounting session. */
    final NotesReportJob context;

    /**
     * Bound to job parameters in bindCompany; the first five take their defaults from the
     * accounting session, the rest have none.
     */
    final TextField companyName = new TextField(50), taxId = new TextField(15), address = new TextField(50),
	    municipality = new TextField(30), province = new TextField(30), cnaeCode = new TextField(4),
	    mainActivity = new TextField(50);
    /**
     * A TextArea is not itself the text component, so bindCompany attaches its change listener to
     * the JTextArea inside its viewport.
     */
    final TextArea commercialRegister = new TextArea(3, 50);

    // 3. Aplicación de resultados
    final DecimalField basesProfitLoss = amount("basesProfitLoss"), basesProfitLossPrev = amount("basesProfitLossPrev"),
	    basesRemainder = amount("basesRemainder"), basesRemainderPrev = amount("basesRemainderPrev"),
	    basesVoluntary = amount("basesVoluntary"), basesVoluntaryPrev = amount("basesVoluntaryPrev"),
	    basesOtherReserves = amount("basesOtherReserves"), basesOtherReservesPrev = amount("basesOtherReservesPrev"),
	    basesTotal = amount("basesTotal"), basesTotalPrev = amount("basesTotalPrev"),
	    appLegal = amount("appLegal"), appLegalPrev = amount("appLegalPrev"),
	    appSpecial = amount("appSpecial"), appSpecialPrev = amount("appSpecialPrev"),
	    appVoluntary = amount("appVoluntary"), appVoluntaryPrev = amount("appVoluntaryPrev"),
	    appDividends = amount("appDividends"), appDividendsPrev = amount("appDividendsPrev"),
	    appRemainder = amount("appRemainder"), appRemainderPrev = amount("appRemainderPrev"),
	    appLossOffset = amount("appLossOffset"), appLossOffsetPrev = amount("appLossOffsetPrev"),
	    appTotal = amount("appTotal"), appTotalPrev = amount("appTotalPrev");

    // 8. Fondos propios
    final DecimalField capital = amount("capital"), capitalPrev = amount("capitalPrev"),
	    issuePremium = amount("issuePremium"), issuePremiumPrev = amount("issuePremiumPrev"),
	    reserves = amount("reserves"), reservesPrev = amount("reservesPrev"),
	    ownShares = amount("ownShares"), ownSharesPrev = amount("ownSharesPrev"),
	    prevResults = amount("prevResults"), prevResultsPrev = amount("prevResultsPrev"),
	    shareholderContrib = amount("shareholderContrib"), prevShareholderContrib = amount("prevShareholderContrib"),
	    yearResult = amount("yearResult"), yearResultPrev = amount("yearResultPrev"),
	    interimDividend = amount("interimDividend"), interimDividendPrev = amount("interimDividendPrev"),
	    fundsTotal = amount("fundsTotal"), fundsTotalPrev = amount("fundsTotalPrev");

    // 9. Situación fiscal
    final DecimalField accountingResult = amount("accountingResult"), permanentDifferences = amount("permanentDifferences"),
	    temporaryDifferences = amount("temporaryDifferences"), otherAdjustments = amount("otherAdjustments"),
	    taxableResult = amount("taxableResult"), priorLossOffset = amount("priorLossOffset"),
	    totalTaxableBase = amount("totalTaxableBase"),
	    firstBase = amount("firstBase"), firstRate = amount("firstRate"), firstQuota = amount("firstQuota"),
	    secondBase = amount("secondBase"), secondRate = amount("secondRate"), secondQuota = amount("secondQuota"),
	    grossQuota = amount("IBCuotaIntegra"), deductions = amount("deductions"), netQuota = amount("netQuota"),
	    withholdings = amount("withholdings"), amountDue = amount("amountDue"),
	    vatReceivableCurrent = amount("vatReceivableCurrent"), vatReceivablePrevious = amount("vatReceivablePrevious"),
	    subsidiesReceivableCurrent = amount("subsidiesReceivableCurrent"),
	    subsidiesReceivablePrevious = amount("subsidiesReceivablePrevious"),
	    refundsReceivableCurrent = amount("refundsReceivableCurrent"),
	    refundsReceivablePrevious = amount("refundsReceivablePrevious"),
	    vatPayableCurrent = amount("vatPayableCurrent"), vatPayablePrevious = amount("vatPayablePrevious"),
	    withholdingsPayableCurrent = amount("withholdingsPayableCurrent"),
	    withholdingsPayablePrevious = amount("withholdingsPayablePrevious"),
	    corporateTaxPayableCurrent = amount("corporateTaxPayableCurrent"),
	    corporateTaxPayablePrevious = amount("corporateTaxPayablePrevious"),
	    subsidiesPayableCurrent = amount("subsidiesPayableCurrent"),
	    subsidiesPayablePrevious = amount("subsidiesPayablePrevious"),
	    totalCurrent = amount("totalCurrent"), totalPrevious = amount("totalPrevious");

    // 10. Ingresos y gastos
    final DecimalField salesCurrent = amount("salesCurrent"), salesPrev = amount("salesPrev"),
	    servicesCurrent = amount("servicesCurrent"), servicesPrev = amount("servicesPrev"),
	    revenueTotal = amount("revenueTotal"), revenueTotalPrev = amount("revenueTotalPrev"),
	    purchasesGoods = amount("purchasesGoods"), purchasesGoodsPrev = amount("purchasesGoodsPrev"),
	    purchasesOther = amount("purchasesOther"), purchasesOtherPrev = amount("purchasesOtherPrev"),
	    stockChange = amount("stockChange"), stockChangePrev = amount("stockChangePrev"),
	    subcontracted = amount("subcontracted"), subcontractedPrev = amount("subcontractedPrev"),
	    supplyTotal = amount("supplyTotal"), supplyTotalPrev = amount("supplyTotalPrev"),
	    socialSecurity = amount("socialSecurity"), socialSecurityPrev = amount("socialSecurityPrev");

    /** The texts of the notes, kept so the memory can reach each one. */
    NoteTextSection fairImageSection, principlesSection, criticalSection, comparisonSection, itemsSection,
	    changesSection, errorsSection, goingConcernSection, applicationSection, dividendLimitsSection,
	    intangibleAssets, materialAssets, investmentProperty, leases, exchanges, valueUpdates,
	    financialInstruments, ownCapitalInstruments, inventories, foreignCurrency, incomeTax, revenueExpenses,
	    provisions, grants, jointArrangements, relatedParties, authorizedCapitalSection, ownSharesSection,
	    revaluationSection, movementSection, taxProfitSection, taxProfitInfoSection, otherTaxesSection,
	    revenueSection, supplySection, socialChargesSection, subsidiesSection;

    /** The texts by their key. */
    private final Map<String, NoteTextSection> sections = new LinkedHashMap<>();
    /** The notes in order: each a NoteSection or a NoteTextSection. */
    private final List<JComponent> notes = new ArrayList<>();
    /**
     * Totals and cross-checks in registration order; each runs once when the constructor finishes
     * and again from its field listeners.
     */
    private final List<Runnable> computations = new ArrayList<>();
    /**
     * Read from the look and feel once per class; a cross-check restores this colour when its sum
     * matches again.
     */
    private static final Color NORMAL = UIManager.getColor("TextField.foreground");

    NotesReport(NotesReportJob job) {
	super(job);
	// Assigned before bindCompany and the notes, which read context.owner (NoteSection.addTitle
	// reads the year from it).
	context = job;
	setPrintMode(true);
	bindCompany();
	// This list fixes both the tab order and the print order, since buildWindow and createPages
	// walk it in sequence.
	notes.add(new ActivityText(this));
	notes.add(new ReportBasesSection(this));
	notes.add(new ResultAllocationSection(this));
	notes.add(new NormasRegistroValoracion(this));
	notes.add(new EquitySection(this));
	notes.add(new TaxSituationSection(this));
	notes.add(new IncomeExpensesSection(this));
	notes.add(new SubsidySection(this));
	buildWindow();
	// Listeners fire only on edits, so this pass makes the totals and red marks match the values
	// loaded before any edit; because it runs in list order, a total that a later computation
	// reads is already up to date.
	for (Runnable r : computations) r.run();
    }

    /** A figure of the memory, a parameter of the job under its key. */
    private DecimalField amount(String key) {
	// Called from field initializers, which run before the constructor body, while context is
	// still null, so this must not use context.
	DecimalField field = new DecimalField(14, 2, true);
	getParams().bind(key, field);
	remember(field);
	return field;
    }

    private void bindCompany() {
	AccountingParams session = context.owner;
	DataRow params = getParams();
	// Each row holds the parameter key, the field, and its default; REGISTRO, CNAE and ACTIVIDAD
	// have a null default.
	Object[][] company = { { "EMPRESA", companyName, session.getName() }, { "NIF", taxId, session.getTaxId() },
		{ "DOMICILIO", address, session.getAddress() }, { "MUNICIPIO", municipality, session.getCity() },
		{ "PROVINCIA", province, session.getProvince() }, { "REGISTRO", commercialRegister, null },
		{ "CNAE", cnaeCode, null }, { "ACTIVIDAD", mainActivity, null } };
	for (Object[] c : company) {
	    lib.util.ValueSource field = (lib.util.ValueSource) c[1];
	    params.bind((String) c[0], field);
	    setDefault(field, c[2]);
	    remember(field);
	    // Any other field must itself be a JTextComponent, or this cast throws ClassCastException.
	    JTextComponent text = field instanceof TextArea a ? (JTextArea) a.getViewport().getView() : (JTextComponent) field;
	    // Every registered text gets the call; the base hook does nothing, so only texts that
	    // override it change with the company data.
	    onChange(text, () -> sections.values().forEach(NoteTextSection::buildActivityText));
	}
    }

    private void buildWindow() {
	JTabbedPane tabs = new TabbedPane();
	tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	FormPanel companyPanel = new FormPanel();
	companyPanel.setBorder(new PanelBorder());
	companyPanel.addRow("Empresa:", companyName);
	companyPanel.addRow("NIF:", taxId);
	companyPanel.addRow("Domicilio:", address);
	companyPanel.addRow("Municipio:", municipality);
	companyPanel.addRow("Provincia:", province);
	companyPanel.addRow("Registro mercantil:", commercialRegister);
	companyPanel.addRow("CNAE:", cnaeCode);
	companyPanel.addRow("Actividad principal:", mainActivity);
	companyPanel.addRow("Destino:", context.createOptions(false));
	tabs.addTab("Empresa", companyPanel);
	for (JComponent note : notes) {
	    // The notes list holds only these two kinds; any other component would throw
	    // ClassCastException here.
	    String title = note instanceof NoteSection s ? s.title : ((NoteTextSection) note).title;
	    JScrollPane scroll = new JScrollPane(note);
	    scroll.getVerticalScrollBar().setUnitIncrement(16);
	    // Long titles are cut for the tab, e.g. a 40-character title shows its first 30 characters
	    // followed by "..."; the note inside keeps its full title.
	    tabs.addTab(title.length() > 30 ? title.substring(0, 30) + "..." : title, scroll);
	}
	tabs.setPreferredSize(new Dimension(780, 520));
	getContentPane().add(tabs, BorderLayout.CENTER);
	pack();
    }

    /** A text of the memory under its key, with its default wording; the caller places it. */
    NoteTextSection createSection(String key, String title, String text) {
	NoteTextSection section = new NoteTextSection(this, title);
	section.setText(text);
	// The text is set before registration, so the section starts with its default wording when it
	// is bound under its key.
	registerSection(key, section);
	return section;
    }

    /** Makes the text a parameter of the job under its key, remembered while the program runs. */
    void registerSection(String key, NoteTextSection section) {
	// A second section under the same key replaces the first in this map, so only the later one
	// receives buildActivityText calls.
	sections.put(key, section);
	getParams().bind(key, section.textArea);
	remember(section.textArea);
    }

    /** The first field is the total of the others, kept so as they change. */
    void bindTotal(DecimalField[] fields) {
	// For {total, a, b} with a = 100.00 and b = 25.50, total becomes 125.50; an empty input counts
	// as zero.
	addComputation(() -> sum(fields), fields);
    }

    /** The first field takes what the computation gives whenever one of the others changes. */
    void addComputation(Supplier<BigDecimal> computation, DecimalField[] fields) {
	Runnable update = () -> fields[0].setObject(computation.get());
	computations.add(update);
	// Listeners go only on the inputs, from index 1, so a hand edit of the result field does not
	// trigger the computation, and setting that field does not call this update again.
	for (int i = 1; i < fields.length; i++) onChange(fields[i], update);
    }

    /** The first field shows in red while it is not the sum of the others. */
    void addCrossCheck(DecimalField[] fields) {
	// compareTo ignores scale, so 125.5 and 125.50 count as equal; with a first field of 125.00
	// against inputs 100.00 and 25.50, the first field turns red.
	Runnable check = () -> fields[0].setForeground(valueOf(fields[0]).compareTo(sum(fields)) == 0 ? NORMAL : Color.RED);
	computations.add(check);
	// Unlike a total, the check also listens to its first field, so editing the stated figure
	// rechecks it at once.
	for (DecimalField f : fields) onChange(f, check);
    }

    /** The sum of the fields after the first. */
    private BigDecimal sum(DecimalField[] fields) {
	BigDecimal total = Amounts.ZERO;
	// With fewer than two fields the loop does not run and the sum is zero.
	for (int i = 1; i < fields.length; i++) total = total.add(valueOf(fields[i]));
	return total;
    }

    /** The figure of the field, zero when empty. */
    BigDecimal valueOf(DecimalField field) {
	BigDecimal value = field.getDecimal();
	// getDecimal gives null for an empty field; zero keeps sums and comparisons free of nulls.
	return value == null ? Amounts.ZERO : value;
    }

    /** Sets the parameter of the job under its key. */
    void setValue(String key, Object value) {
	getParams().set(key, value);
    }

    /**
     * Only insertions and removals run the action; changedUpdate reports attribute changes, which
     * leave the text unchanged.
     */
    private static void onChange(JTextComponent field, Runnable action) {
	field.getDocument().addDocumentListener(new DocumentListener() {
	    @Override
	    public void insertUpdate(DocumentEvent e) {
		action.run();
	    }

	    @Override
	    public void removeUpdate(DocumentEvent e) {
		action.run();
	    }

	    @Override
	    public void changedUpdate(DocumentEvent e) {
	    }
	});
    }

    /** The printed memory: each note, its texts wrapped to the width, and its figures by year. */
    ReportSection2 createPages(Rectangle area) {
	int year = context.owner.getYear();
	TableBuilder table = new TableBuilder(area, FontStyle.NORMAL);
	// TEXTO takes the captions and the wrapped texts; ACTUAL and ANTERIOR hold the current-year
	// and previous-year figures.
	table.addColumn("TEXTO", "", -1);
	table.addGap();
	table.addColumn("ACTUAL", "Ejercicio " + year, "-999.999.999,99", Alignment.RIGHT);
	table.addGap();
	table.addColumn("ANTERIOR", "Ejercicio " + (year - 1), "-999.999.999,99", Alignment.RIGHT);
	table.endGroup();
	List<String[]> lines = new ArrayList<>();
	for (JComponent note : notes)
	    if (note instanceof NoteSection s) s.print(lines);
	    else ((NoteTextSection) note).print(lines);
	List<String[]> printed = new ArrayList<>();
	for (String[] line : lines)
	    if (line[0].equals(ROW) || line[1].isEmpty()) printed.add(line);
	    else for (String part : table.splitLines("TEXTO", line[0].equals(TITLE) ? line[1].toUpperCase() : line[1]))
		printed.add(new String[] { line[0], part });
	return new ReportSection2(area) {
	    // The cursor is kept across calls, so each page continues where the previous one stopped;
	    // pageNumber is ignored, so pages must be requested in order.
	    int next;

	    @Override
	    public ReportPage getPage(int pageNumber) {
		// Returning null once every line is printed ends the pages.
		if (next >= printed.size()) return null;
		ReportPage page = newPage();
		// Each page gets a new table built from the shared column layout, with its own count of
		// remaining lines.
		TableBuilder lines = new TableBuilder(table);
		page.add(lines);
		while (next < printed.size() && lines.remainingLines() >= 1) {
		    String[] line = printed.get(next++);
		    lines.setValue("TEXTO", line[1]);
		    // Only ROW lines carry more than two elements; text and title lines leave both figure
		    // columns empty.
		    if (line.length > 2) {
			lines.setValue("ACTUAL", line[2]);
			lines.setValue("ANTERIOR", line[3]);
		    }
		    lines.newLine();
		}
		return page;
	    }
	};
    }
}
