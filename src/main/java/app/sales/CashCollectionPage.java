package app.sales;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Cobro de facturas desde la caja (CAJASCOB): los recibos pendientes de un cliente que se eligen se
 * cobran en efectivo o con tarjeta en la caja del TPV abierto, y el procedimiento CAJASCOB_REALIZAR
 * los da por cobrados y los anota en la caja.
 */
public class CashCollectionPage extends ImportWindow {

	final AccountingParams accountingParams;
	final CashCollectionForm form;
	Integer warehouse, register;
	XDate date;
	XTime time;

	public CashCollectionPage(AppContext2 context, AccountingParams accountingParams) {
		super(context, "TPV - Cobro de facturas");
		this.accountingParams = accountingParams;
		form = new CashCollectionForm(this);
	}

	/** The till, day and time of the open POS window ("TPV"). */
	@Override
	public void prepare() {
		PosScreen tpv = (PosScreen) getContext().getWindow("TPV");
		tpv.refresh();
		warehouse = tpv.getPageIndex();
		register = tpv.getPageCount();
		date = tpv.getDate();
		time = tpv.getTime();
	}
}
