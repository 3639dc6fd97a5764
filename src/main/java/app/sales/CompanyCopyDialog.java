/*
 * Asks for a source company, a year and a destination company, then runs the GEST_COPIAR_EMPRESA
 * procedure on the main connection and commits. The nested form builds the fields and their
 * lookups, and its accept method reads them when the user confirms.
 */
package app.sales;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * "Copiar ejercicio a otra empresa": the year of a company is copied, with its users that have
 * access, into another company of the main database (GEST_COPIAR_EMPRESA, CompanyCopier).
 */
public class CompanyCopyDialog extends ImportWindow {

    public CompanyCopyDialog(AppContext2 owner) {
	super(owner, "Copiar ejercicio a otra empresa");
	new Form(this);
    }

    static class Form extends BaseDialog {
	final TextField source = new LookupField(4), sourceName = new TextField(40);
	final LookupField year = new LookupField(4);
	final TextField company = new LookupField(4), companyName = new TextField(40);

	Form(CompanyCopyDialog parent) {
	    super(parent);
	    addLookup(source, sourceName, "EMPRESAS", "Empresa de origen");
	    addLookup(company, companyName, "EMPRESAS", "Empresa de destino");
	    setRequired(source, "Empresa de origen");
	    setRequired(year, "Año");
	    setRequired(company, "Empresa de destino");
	    FormPanel panel = new FormPanel();
	    panel.addRow("Empresa de origen:", source, sourceName);
	    panel.addRow("Año:", year);
	    panel.addRow("Empresa de destino:", company, companyName);
	    getContentPane().add(panel);
	}

	@Override
	public void accept() throws IOException, SQLException {
	    Connection main = getConnection();
	    String url = main.getMetaData().getURL();
	    // The third argument joins the text after the last '/' of the connection URL, the year and
	    // the source code with '_': a URL ending in "/db", year 5 and source 12 give "db_5_12".
	    try (PreparedStatement ps = main.prepareStatement("CALL GEST_COPIAR_EMPRESA (?,?,?)")) {
		ps.setObject(1, companyName.getObject());
		ps.setObject(2, company.getObject());
		ps.setObject(3, url.substring(url.lastIndexOf('/') + 1) + "_" + year.getObject() + "_" + source.getObject());
		ps.executeUpdate();
	    }
	    // The procedure's changes are committed before the dialog closes.
	    main.commit();
	    closeDialog();
	}
    }
}
