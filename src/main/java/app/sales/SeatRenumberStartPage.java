/*
 * Prompt page for the seat renumberer; accepting it closes the page and creates a SeatRenumberTask
 * for the owning SeatRenumberFrame.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class SeatRenumberStartPage extends BaseDialog
{
final SeatRenumberFrame owner;

SeatRenumberStartPage(SeatRenumberFrame p)
{
super(p);
this.owner = p;

// Crea y coloca sus componentes.
FormPanel panel = new FormPanel();
panel.setBorder(new EmptyBorder(5, 5, 5, 5));
panel.addRow("Pulse");
panel.append(Icons.RUN);
panel.append("para comenzar la renumeración . . .");

getContentPane().add(panel);
}

@Override
public void accept()
{
closeDialog();
SeatRenumberTask tvp = new SeatRenumberTask(owner);
}
}
