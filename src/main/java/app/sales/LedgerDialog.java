/*
 * Collects the journal report's options into the dialog's parameter row, binding each field to a
 * named parameter that the report reads. Defaults come from the accounting session (the first
 * date, today's clamped date and the left margin) and from the report (the title). The layout
 * groups the entry and date ranges, the print options, the page heading and the destination.
 */
package app.sales;

import lib.util.XDate;

/**
 * The options of the journal by entry number (LedgerContext): the entries and dates, the journal,
 * what is printed of each entry and line, and the heading of the pages.
 */
class LedgerDialog extends ReportFrame {

    private final TextField fromEntry = new LookupField(6), toEntry = new LookupField(6);
    private final DateField fromDate = new DateField(), toDate = new DateField();
    private final TextField journal = new LookupField(2), journalName = new TextField(30);
    private final CheckBox totals = new CheckBox("Totalizar asientos");
    private final CheckBox notes = new CheckBox("Imprimir observaciones");
    private final CheckBox journalHeader = new CheckBox("Indicar el diario de cada asiento");
    private final CheckBox documents = new CheckBox("Número de documento de los asientos");
    private final CheckBox selection = new CheckBox("Imprimir la selección");
    private final TextField title = new TextField(40);
    private final DateField reportDate = new DateField();
    private final LookupField firstPage = new LookupField(4), leftMargin = new LookupField(3);

    LedgerDialog(LedgerContext report) {
	super(report);
	DataRow params = getParams();
	params.bind("ASIENTOINI", fromEntry);
	params.bind("ASIENTOFIN", toEntry);
	params.bind("FECHAINI", fromDate);
	params.bind("FECHAFIN", toDate);
	params.bind("DIARIO", journal);
	// NOMBRE carries the journal's name, which the TDIARIOS lookup fills next to the code.
	params.bind("NOMBRE", journalName);
	params.bind("TOTALIZAR", totals);
	params.bind("OBSERV", notes);
	params.bind("INDICARIO", journalHeader);
	params.bind("DOCASIENTOS", documents);
	params.bind("SELECCION", selection);
	// LedgerContext.createDefaultPage reads TITULO, FECHAINF, PAGINI and MARGENIZQ for each page's
	// frame, so these names must stay in step with it.
	params.bind("TITULO", title);
	params.bind("FECHAINF", reportDate);
	params.bind("PAGINI", firstPage);
	params.bind("MARGENIZQ", leftMargin);
	addLookup(journal, journalName, "TDIARIOS");
	// The date range defaults to the session's date 0 through its clamped today; the entry range
	// and journal get no default.
	setDefault(fromDate, report.session.getDate(0));
	setDefault(toDate, report.session.getClampedToday());
	setDefault(title, report.getTitle());
	setDefault(reportDate, XDate.CURRENT);
	setDefault(firstPage, 1);
	setDefault(leftMargin, report.session.getCounter());

	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Asiento inicio:", fromEntry);
	panel.append("  Fin:", toEntry);
	panel.addRow("Fecha inicio:", fromDate);
	panel.append("  Fin:", toDate);
	panel.addRow("Diario:", journal, journalName);
	panel.addGap(4);
	panel.addRow("", totals);
	panel.addRow("", notes);
	panel.addRow("", journalHeader);
	panel.addRow("", documents);
	panel.addRow("", selection);
	panel.addGap(4);
	panel.addRow("T\u00edtulo:", title);
	panel.addRow("Fecha del informe:", reportDate);
	panel.addRow("P\u00e1gina inicial:", firstPage);
	panel.append("  Margen izquierdo:", leftMargin);
	panel.addGap(4);
	panel.addRow("Destino:", report.createOptions(true));
	getContentPane().add(panel);
    }
}
