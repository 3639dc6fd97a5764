/*
 * A parameter window of the journal listing: each field is bound to a parameter name of the
 * window's row, the journal code shows its name from TDIARIOS, and the dates, title, report date,
 * first page and margin start from the report and its session. The fields are laid out as a form,
 * with the report's destination options at the foot. OBSERV and INDICARIO are the names that
 * DiaryPage and DiaryPrinter read as booleans.
 */
package app.sales;

import lib.util.XDate;

/**
 * The options of the journal listing (INF_DIARIO): the dates, the journal, whether the notes of
 * the lines and the journal of each entry are printed, and the heading of the pages.
 */
class DiaryAction extends ReportFrame {

    private final DateField fromDate = new DateField();
    private final DateField toDate = new DateField();
    private final TextField journal = new LookupField(2);
    private final TextField journalName = new TextField(30);
    private final CheckBox notes = new CheckBox("Imprimir observaciones");
    private final CheckBox journalHeader = new CheckBox("Indicar el diario de cada asiento");
    private final TextField title = new TextField(40);
    private final DateField reportDate = new DateField();
    private final LookupField firstPage = new LookupField(4);
    private final LookupField leftMargin = new LookupField(3);
    /**
     * Kept for the destination options that the layout asks the report for.
     */
    final DiaryListingReport owner;

    DiaryAction(DiaryListingReport report) {
	super(report);
	owner = report;
	DataRow params = getParams();
	params.bind("FECHAINI", fromDate);
	params.bind("FECHAFIN", toDate);
	params.bind("DIARIO", journal);
	params.bind("OBSERV", notes);
	params.bind("INDICARIO", journalHeader);
	params.bind("TITULO", title);
	params.bind("FECHAINF", reportDate);
	params.bind("PAGINI", firstPage);
	params.bind("MARGENIZQ", leftMargin);
	// Typing a journal code fills journalName with the NOMBRE of that TDIARIOS row.
	addLookup(journal, journalName, "TDIARIOS");
	// The period runs by default from the session's date 0 up to its clamped today.
	setDefault(fromDate, report.session.getDate(0));
	setDefault(toDate, report.session.getClampedToday());
	setDefault(title, report.getTitle());
	setDefault(reportDate, XDate.CURRENT);
	setDefault(firstPage, 1);
	setDefault(leftMargin, report.session.getCounter());

	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Fecha inicio:", fromDate);
	panel.append("  Fin:", toDate);
	panel.addRow("Diario:", journal, journalName);
	panel.addGap(4);
	panel.addRow("", notes);
	panel.addRow("", journalHeader);
	panel.addGap(4);
	panel.addRow("T\u00edtulo:", title);
	panel.addRow("Fecha del informe:", reportDate);
	panel.addRow("P\u00e1gina inicial:", firstPage);
	panel.append("  Margen izquierdo:", leftMargin);
	panel.addGap(4);
	panel.addRow("Destino:", owner.createOptions(true));
	getContentPane().add(panel);
    }
}
