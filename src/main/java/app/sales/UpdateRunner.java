package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Connector;

/**
 * Brings the databases of the company years up to date with an upgrade: the one named, or every
 * one that the main database lists (BDDATOS), each opened with the user's login beside the
 * database of the main window.
 */
final class UpdateRunner {

    private UpdateRunner() {
    }

    static void run(AppContext2 context, String database, VersionedUpgrade upgrade) throws SQLException {
	String url = context.getConnection().getMetaData().getURL();
	String folder = url.substring(0, url.lastIndexOf('/') + 1);
	String main = url.substring(folder.length()).split("_")[0];
	AccountCredentials login = context.getCredentials();
	List<String> names = new ArrayList<>();
	if (database != null) names.add(database);
	else try (Connection c = Connector.connect(folder + main, login.getUser(), login.getPassword());
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO")) {
	    while (rs.next()) names.add(main + "_" + rs.getObject("ANYO") + "_" + rs.getObject("EMPRESA"));
	}
	for (String name : names) {
	    context.getLogStream().println("Actualizando " + name + "...");
	    try (Connection c = Connector.connect(folder + name, login.getUser(), login.getPassword())) {
		c.setAutoCommit(false);
		// The steps of the program's modules go with the upgrade, as when a year is opened.
		if (context instanceof BaseMenu menu) upgrade.upgrade(c, login.getPassword(), menu.createRegistry());
		else upgrade.upgrade(c, login.getPassword());
	    }
	}
    }
}
