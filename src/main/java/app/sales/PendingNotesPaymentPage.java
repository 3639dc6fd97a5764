package app.sales;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Recoge los datos de las notas que se van a cobrar y llama al procedimiento de tpv NOTAS_COBRAR.
 * Permite fijar la forma del cobro y tarjeta.
 */
public class PendingNotesPaymentPage
		extends ImportWindow {

	AccountingParams accountingParams;

	/**
	 * The form
	 */
	PendingNotesPaymentForm paymentForm;

	/**
	 * The form to print payments
	 */
	PendingNotesPrintForm printForm;

	/**
	 * tpv parameters.
	 */
	Integer
					idTpv,
					idCaja,
					idTurno,
					idSesion;
	String fecha;
	XDate fechaDia;
	XTime hora;

	/**
	 * Creates a new <code>PendingNotesPaymentPage</code> instance.
	 *
	 * @param c
	 * @param accountingParams
	 */
	public PendingNotesPaymentPage(AppContext2 c, AccountingParams accountingParams) {
	
		super(c, "TPV - Cobro de notas pendientes");
		this.accountingParams = accountingParams;
		paymentForm = new PendingNotesPaymentForm(this);
	}

	/**
	 * Reads the current tpv state and resets the payment form.
	 */
	@Override // ImportWindow
	public void prepare() {
		
		// Module "TPV" must exist and be a PosScreen, or the cast fails.
		PosScreen tpv = (PosScreen)getContext().getWindow("TPV");
		// Refreshed first so the values read below reflect the current state.
		tpv.refresh();
		idTpv = tpv.getPageIndex();
		idCaja = tpv.getPageCount();
		fechaDia = tpv.getDate();
		hora = tpv.getTime();
		idTurno = tpv.getCount();
		fecha = tpv.getClientName();
		idSesion = tpv.getSelectedIndex();
		// reset copies idTurno and fecha into the form, so it must run after they are read.
		paymentForm.reset();
	}

	/**
	 * Prints the receipt of the notes' payment (TpvNotasCobrar).
	 * @param reportParams
	 * @param screen on screen when true, else on the printer
	 */
	final void printNotas(DataRow reportParams, boolean screen) {
		
		try {
			ReportJob printer = getContext().getReport("TpvNotasCobrar");
			// Destination names are "Pantalla" for screen and "Impresora" for printer.
			printer.setDestination (screen ? "Pantalla" : "Impresora");
			// Failures are shown to the user, not thrown.
			printer.execute(reportParams);
		}
		catch(Exception x) { handleError(x); }
	}
}
