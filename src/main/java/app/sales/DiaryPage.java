/*
 * Turns the rows of the report's diary query into printed pages. The constructor lays out a
 * template table with two groups: the main columns, and under them a notes row. Each getPage call
 * fills a new builder from that template until only two lines are left. Notes split into several
 * lines are queued in pendingNotes, so a page break can leave some of them for the next page.
 * getPage returns null once the query and the queue are both empty.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.LinkedList;

/**
 * Pages of the journal listing: each entry of INF_DIARIO (its date and number, and its journal
 * with INDICARIO) over its lines (account, concept, document, debit and credit, and their notes
 * with OBSERV).
 */
class DiaryPage extends ReportSection2 {
    private final SQLQuery query;
    private final TableBuilder table;
    private final boolean notes, journalHeader;
    private final LinkedList<String> pendingNotes = new LinkedList<>();

    DiaryPage(DiaryListingReport owner, Rectangle pageFrame, Connection connection, DataRow params) {
	super(pageFrame);
	notes = params.getBoolean("OBSERV");
	journalHeader = params.getBoolean("INDICARIO");
	DecimalFormatter amounts = new DecimalFormatter(11, 2);
	table = new TableBuilder(getArea(), FontStyle.NORMAL);
	table.addColumn("FECHA", "Fecha", new DateFormatter());
	table.addGap(4);
	table.addColumn("ASIENTO", "Asiento", new IntColumnFormat(6));
	table.addGap(4);
	table.addColumn("LINEA", "L\u00ednea", new IntColumnFormat(4));
	table.addGap();
	table.addColumn("CUENTA", "Cuenta", new TextFormat(owner.session.getMovementLevel()));
	table.addGap();
	table.addColumn("NOMBRE", "", -21);
	table.addGap();
	table.addColumn("CONCEP", "Concepto", -10);
	table.addGap();
	table.addColumn("DOCUM", "Documento", -11);
	table.addColumn("DEBE", "Debe", amounts);
	table.addGap();
	table.addColumn("HABER", "Haber", amounts);
	table.endGroup();
	Rectangle name = table.getColumnBounds("NOMBRE"), document = table.getColumnBounds("DOCUM");
	// The notes row spans from NOMBRE's left edge to DOCUM's right edge; with NOMBRE at x 100 and
	// DOCUM at x 300, 60 wide, the width is 260.
	table.addColumn("OBSERV", FontStyle.NOTE, name.x, document.x + document.width - name.x);
	table.endGroup();
	query = owner.queryDiary(connection, params);
    }

    @Override
    public ReportPage getPage(int page) {
	// A null page ends the report.
	if (!query.hasNext() && pendingNotes.isEmpty()) return null;
	ReportPage result = newPage();
	TableBuilder lines = new TableBuilder(table);
	result.add(lines);
	while (lines.remainingLines() > 2 && (query.hasNext() || !pendingNotes.isEmpty())) {
	    // Queued notes print before any further row, so they stay under their line even across a
	    // page break.
	    if (!pendingNotes.isEmpty()) {
		lines.setValue("OBSERV", pendingNotes.removeFirst());
		lines.newLine();
		continue;
	    }
	    // An entry's row (its number set) heads its lines.
	    if (query.get("ASIENTO") != null) {
		// A blank line separates the entries.
		lines.newLine();
		if (journalHeader) {
		    lines.setValue("OBSERV", "<<< " + query.get("DIARIO") + " >>>");
		    lines.newLine();
		}
		// No newLine follows, so the date and the number share the row of the entry's first line.
		lines.setValue("FECHA", query.get("FECHA"));
		lines.setValue("ASIENTO", query.get("ASIENTO"));
		query.next();
		continue;
	    }
	    for (String column : new String[] { "LINEA", "CUENTA", "NOMBRE", "CONCEP", "DOCUM", "DEBE", "HABER" })
		lines.setValue(column, query.get(column));
	    lines.newLine();
	    // Each piece of the split note is queued and printed on its own line at the next passes.
	    if (notes && query.get("OBSERV") != null) pendingNotes.addAll(lines.splitLines("OBSERV", query.getString("OBSERV")));
	    query.next();
	}
	return result;
    }
}
