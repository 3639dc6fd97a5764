/*
 * Owns the two lock-date fields and the company parameters and creates the EntryLockPanel, which
 * binds, reads and writes these fields directly.
 */
package app.sales;

/**
 * Ventana para bloqueo de asientos hasta una fecha.
 */

public class EntryLockWindow extends ImportWindow {

	DateField					previousLockDate = new DateField();
	DateField					lockDate = new DateField();
	AccountingParams			company;

/*----------------------------------------------------------*/

	public EntryLockWindow(AppContext2 t, AccountingParams acc) {
		
		super(t, "Bloqueo de asientos");
		this.company = acc;
		
		new EntryLockPanel(this);
	}
}
