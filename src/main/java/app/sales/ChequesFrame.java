/*
 * Window that keeps the accounting parameters and builds its ChequesPage form when constructed.
 */
package app.sales;

public class ChequesFrame extends ImportWindow
{
AccountingParams	context;
ChequesPage	chequeForm;

public ChequesFrame(AppContext2 p, AccountingParams pgc)
{
super(p, "Cargos de cheques y pagarés");

context = pgc;
chequeForm = new ChequesPage(this);
}
}
