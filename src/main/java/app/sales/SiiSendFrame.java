/*
 * Window for SII sends that holds the three tables SiiSendPage builds and the sending flag shared
 * with SiiSendTask.
 */
package app.sales;

import java.awt.EventQueue;

public class SiiSendFrame extends ImportWindow {
	AccountingParams context;
	CobrosTable repTable;
	CobrosTable sopTable;
	CobrosTable pagoTable;

	volatile boolean sending;

public SiiSendFrame(AppContext2 p, AccountingParams pgc) {
	super(p, "Proceso de envíos SII");
	this.context = pgc;

	SiiSendPage p2 = new SiiSendPage(this);
}

final void scheduleRefresh() {
	EventQueue.invokeLater(this::refreshTables);
}

private void refreshTables() {
	// Only tables that already hold rows are reloaded, so a table emptied by reset stays empty.
	if (repTable.getRowCount() > 0)
		repTable.reload();
	if (sopTable.getRowCount() > 0)
		sopTable.reload();
	if (pagoTable.getRowCount() > 0)
		pagoTable.reload();
}

}
