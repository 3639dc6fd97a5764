package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Listing of the customers' receipts at the bank's discount (ReceiptsReport): customer and due-date
 * range, chosen in its parameter window.
 */
public class ReceiptsListing extends ReportJob {

    final AccountingParams company;

    public ReceiptsListing(AppContext2 owner, AccountingParams company) {
	super(owner, "Listado de recibos");
	this.company = company;
	new Params();
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow params) {
	return new ReceiptsReport(this, area, con, params);
    }

    /** The customer and the due-date range of the listing. */
    class Params extends ReportFrame {

	Params() {
	    super(ReceiptsListing.this);
	    TextField client = new LookupField(company.getLevelLimit()), clientName = new TextField(40);
	    TextField start = new DateField(), end = new DateField();
	    DataRow params = getParams();
	    params.bind("CLIENTE", client);
	    params.bind("FECHAINI", start);
	    params.bind("FECHAFIN", end);
	    Dictionaries.bind(this, client, clientName, "CLIENTES", "Cliente");
	    FormPanel form = new FormPanel();
	    form.addRow("Cliente:", client, clientName);
	    form.addRow("Vencimiento inicio:", start);
	    form.append(" Fin:", end);
	    form.addGap(4);
	    form.addRow("Destino:", createOptions(false));
	    getContentPane().add(form);
	}
    }
}
