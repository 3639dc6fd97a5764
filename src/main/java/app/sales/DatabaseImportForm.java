/*
 * Asks for a source database, a company and a year. On accept it copies the source into a database
 * named after the connection's own database, the year and the company, then records the company
 * and year in BDDATOS and commits.
 */
package app.sales;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Imports a whole database as a year of a company: the database named is copied into the empty
 * database of the company year (COPY_DATABASE), which is then listed among the years (BDDATOS).
 */
class DatabaseImportForm extends BaseDialog {

    private final TextField source = new TextField(40);
    private final TextField company = new LookupField(4);
    private final TextField companyName = new TextField(40);
    private final LookupField year = new LookupField(4);
    final DatabaseImportDialog parent;

    DatabaseImportForm(DatabaseImportDialog parent) {
	super(parent);
	this.parent = parent;
	addLookup(company, companyName, "EMPRESAS", "Empresa");
	setRequired(source, "Base de datos de origen");
	setRequired(company, "Empresa");
	setRequired(year, "Año");
	FormPanel panel = new FormPanel();
	panel.addRow("Base de datos de origen:", source);
	panel.addRow("Empresa:", company, companyName);
	panel.addRow("Año:", year);
	getContentPane().add(panel);
    }

    @Override
    public void accept() throws IOException, SQLException {
	Connection main = getConnection();
	String url = main.getMetaData().getURL();
	// The target name is the last path segment of the connection URL, then the year, then the
	// company. A URL ending in /GESTION with year 2024 and company 1 gives GESTION_2024_1.
	String target = url.substring(url.lastIndexOf('/') + 1) + "_" + year.getObject() + "_" + company.getObject();
	try (PreparedStatement ps = main.prepareStatement("CALL COPY_DATABASE (?,?)")) {
	    ps.setObject(1, source.getObject());
	    ps.setObject(2, target);
	    ps.executeUpdate();
	}
	try (PreparedStatement ps = main.prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)")) {
	    ps.setObject(1, company.getObject());
	    ps.setObject(2, year.getObject());
	    ps.executeUpdate();
	}
	// The commit follows both statements, so an exception from the copy call leaves no committed
	// BDDATOS row from this accept.
	main.commit();
	closeDialog();
    }
}
