/*
 * Ticket table that passes each selection change to its panel, which adds the ticket total to the
 * running sum or subtracts it.
 */
package app.sales;

import java.sql.Connection;

class TicketsTable extends CobrosTable {

    final TicketsPanel panel;

    TicketsTable(TicketsPanel panel, int form, Connection con, String tabla, String clave, int indSec, boolean records) {
        super(form, con, tabla, clave, indSec, records);
        this.panel = panel;
    }

    /**
     * The soltar flag is ignored; sumarTotal always returns true, so every change is accepted.
     */
    @Override
    public boolean onSelectionChange(DataRow reg, boolean cargar, boolean soltar) {
        return panel.sumarTotal(reg,cargar);
    }
        
}
