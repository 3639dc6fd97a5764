/*
 * Window for the IVA soportado renumberer that holds the context and the year field
 * VatRenumberTask reads.
 */
package app.sales;

public class VatRenumberFrame extends ImportWindow
{
AccountingParams	context;
LookupField		yearField;

public VatRenumberFrame(AppContext2 p, AccountingParams pgc)
{
super(p, "Renumerador de IVA soportado");

context = pgc;
yearField = new LookupField(4);

VatRenumberStartPage flp = new VatRenumberStartPage(this);
}
}
