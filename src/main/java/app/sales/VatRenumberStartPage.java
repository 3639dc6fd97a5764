/*
 * Start page with the year field; accepting it closes the page and creates a VatRenumberTask for
 * the owning frame.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class VatRenumberStartPage extends BaseDialog
{
final VatRenumberFrame owner;

VatRenumberStartPage(VatRenumberFrame p)
{
super(p);
this.owner = p;

// The default year is whatever getDaysSinceOpeningTo returns for the XDate created here.
int year = owner.context.getDaysSinceOpeningTo(new XDate());
setDefault(owner.yearField, Integer.valueOf(year));

// Crea y coloca sus componentes.
FormPanel panel = new FormPanel();
panel.setBorder(new EmptyBorder(5, 5, 5, 5));
panel.addRow("Año del registro de IVA:", owner.yearField);
panel.addRow(2);
panel.addCell("Pulse", 2);
panel.append(Icons.RUN);
panel.append("para comenzar la renumeración . . .");

getContentPane().add(panel);
}

@Override
public void accept()
{
closeDialog();
VatRenumberTask vp = new VatRenumberTask(owner);
}
}
