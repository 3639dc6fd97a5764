/*
 * Runs the contracts' invoicing from a dialog. Building the window also builds Options, whose
 * fields fill a parameter row with the customer, the customer invoiced, the series and the two
 * dates. Accepting closes the dialog and calls CONTRATOS_FACTURAR once, inside a transaction on
 * the window's connection. The rows that the call returns are used only to show progress on the
 * status bar. The commit comes only after every row has been read.
 */
package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Transaction;

/**
 * The contracts' invoicing (PRO_CONTRATOSFACTURAR): CONTRATOS_FACTURAR makes the delivery notes of the contract
 * periods due up to a date, for the customer, customer invoiced and series chosen, as the invoicing preview
 * (INF_CONTRATOSFACTURAR) lists them; the automatic invoicing then invoices the notes.
 */
public class ContractBillingJob extends ImportWindow {

    final AccountingParams session;

    public ContractBillingJob(AppContext2 context, AccountingParams session) {
	super(context, "Contratos - Facturación");
	this.session = session;
	// The dialog is built here and no reference is kept; its constructor ties it to this window
	// through the outer instance.
	new Options();
    }

    class Options extends BaseDialog {
	final LookupField customer = new LookupField(8), invoiced = new LookupField(8);
	final TextField series = new TextField(2, true), customerName = new TextField(30), invoicedName = new TextField(30),
		seriesName = new TextField(30);
	final DateField date = new DateField(), documentDate = new DateField();

	Options() {
	    super(ContractBillingJob.this);
	    DataRow p = getParams();
	    p.bind("CLIENTE", customer);
	    p.bind("CFACTURAR", invoiced);
	    p.bind("VENSERIE", series);
	    p.bind("FECHA", date);
	    p.bind("FECHADOC", documentDate);
	    Dictionaries.bind(this, customer, customerName, "CLIENTES", "Cliente");
	    Dictionaries.bind(this, invoiced, invoicedName, "CLIENTES", "Cliente a facturar");
	    addLookup(series, seriesName, "VENSERIES", "Serie de albarán");
	    // Both dates start at the session's clamped today, as the preview window's do, and both
	    // must be filled before accepting.
	    setDefault(date, session.getClampedToday());
	    setDefault(documentDate, session.getClampedToday());
	    setRequired(date, "Hasta fecha");
	    setRequired(documentDate, "Fecha de albarán");
	    FormPanel f = new FormPanel();
	    f.setBorder(new PanelBorder());
	    f.addRow("Cliente:", customer, customerName);
	    f.addRow("Cliente a facturar:", invoiced, invoicedName);
	    f.addRow("Serie de albarán:", series, seriesName);
	    f.addRow("Hasta fecha:", date);
	    f.addRow("Fecha de albarán:", documentDate);
	    getContentPane().add(f);
	}

	@Override
	public void accept() throws IOException, SQLException {
	    // The dialog is closed first, but its parameter row is still read below to fill the call.
	    closeDialog();
	    try (Transaction t = new Transaction(getConnection());
		    PreparedStatement ps = getConnection().prepareStatement("CALL CONTRATOS_FACTURAR (NULL,?,?,?,?,?,TRUE)")) {
		// The five values fill the call's placeholders in this order, between the leading NULL and
		// the closing TRUE, so reordering the array changes what the procedure receives.
		int i = 1;
		for (String name : new String[] { "CLIENTE", "CFACTURAR", "VENSERIE", "FECHA", "FECHADOC" })
		    ps.setObject(i++, getParams().getValue(name));
		// A row now and then tells the last contract billed.
		try (ResultSet rs = ps.executeQuery()) {
		    while (rs.next()) context.showStatus("Facturando contrato " + rs.getObject(1));
		}
		t.commit();
	    }
	    context.showStatus("Facturación de contratos finalizada.");
	}
    }
}
