package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Transaction;

/**
 * The generation of the contracts' parts (PRO_CONTRATOSPARTES): CONTRATOS_PARTES makes the notices and jobs of the
 * contracts' actions due up to a date, as the parts preview (INF_CONTRATOSPARTES) lists them.
 */
public class ContractPartsJob extends ImportWindow {

    final AccountingParams session;

    public ContractPartsJob(AppContext2 context, AccountingParams session) {
	super(context, "Contratos - Generación de partes");
	this.session = session;
	new Options();
    }

    class Options extends BaseDialog {
	final DateField date = new DateField();

	Options() {
	    super(ContractPartsJob.this);
	    getParams().bind("FECHA", date);
	    setDefault(date, session.getClampedToday());
	    setRequired(date, "Hasta fecha");
	    FormPanel f = new FormPanel();
	    f.setBorder(new PanelBorder());
	    f.addRow("Hasta fecha:", date);
	    getContentPane().add(f);
	}

	@Override
	public void accept() throws IOException, SQLException {
	    closeDialog();
	    try (Transaction t = new Transaction(getConnection());
		    PreparedStatement ps = getConnection().prepareStatement("CALL CONTRATOS_PARTES (?)")) {
		ps.setObject(1, date.getObject());
		ps.executeUpdate();
		t.commit();
	    }
	    context.showStatus("Partes de contratos generados.");
	}
    }
}
