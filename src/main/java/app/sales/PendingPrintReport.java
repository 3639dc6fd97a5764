/*
 * Runs the delivery-note printing job and keeps the sorted set of "year,series,number" keys that
 * the created document fills as notes print. The dialog queries the set, turns it into update
 * parameters and empties it. Every access here synchronizes on the set itself.
 */
package app.sales;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lib.util.XArray;

public class PendingPrintReport extends ReportJob {

	protected ManagementParams printOptions;
	protected final Set pendingDocs = new TreeSet(); // "year,series,number" keys of printed delivery notes

	public PendingPrintReport(AppContext2 apl, ManagementParams printOptions) {
		this(apl, printOptions, true);
	}

	/**
	 * With showFrame false, no criteria window is opened.
	 */
	public PendingPrintReport(AppContext2 apl, ManagementParams printOptions, boolean showFrame) {
		super(apl, "Ventas - Impresión de albaranes");
		this.printOptions = printOptions;
		if (showFrame)
			openPanel();
	}

	protected void openPanel() {
		new PendingPrintDialog(this);
	}

	@Override
	public ReportTemplate createDocument() {
		// The document gets the set object itself, so the keys it adds are the ones hasPending and
		// pendingParams see.
		return new PrintLineReport(printOptions, pendingDocs);
	}

	final boolean hasPending() {
		synchronized (pendingDocs) {
			return !pendingDocs.isEmpty();
		}
	}

	/**
	 * Splits each key into an integer, a string and an integer; for example "7,A,15" becomes the
	 * row [7, "A", 15]. A key with fewer parts or a non-numeric year or number throws from the
	 * tokenizer or from Integer.valueOf.
	 */
	final XArray pendingParams() {
		synchronized (pendingDocs) {
			XArray params = new XArray(pendingDocs.size());
			for (Iterator i = pendingDocs.iterator(); i.hasNext();) {
				XArray row = new XArray(3);
				params.add(row);
				StringTokenizer s = new StringTokenizer((String) i.next(), ",");
				row.add(Integer.valueOf(s.nextToken()));
				row.add(s.nextToken());
				row.add(Integer.valueOf(s.nextToken()));
				if (s.hasMoreTokens())
					throw new AssertionError();
			}
			return params;
		}
	}

	final void clearPending() {
		synchronized (pendingDocs) {
			pendingDocs.clear();
		}
	}

	@Override
	public String getDocumentName(DataRow dr) {
		// A missing row or a number of 0 gives the generic name. Otherwise ANYO 7, SERIE "A" and
		// NUMERO 15 give "Albarán_7-A-15".
		if (dr == null || dr.getInt("NUMERO") == 0)
			return "documento";
		Integer year = dr.getInteger("ANYO");
		String serie = dr.getString("SERIE");
		Integer number = dr.getInteger("NUMERO");
		return "Albarán" + '_' + year + '-' + serie + '-'+ number;
	}

}
