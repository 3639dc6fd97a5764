/*
 * Creates each view of the program's schema resource that the database does not have yet.
 * statements() reads the resource into trimmed statements. upgradeViews keeps only the CREATE VIEW
 * ones, looks up the bare view name in SYS.VIEWS, runs the statement when no row comes back, and
 * commits once at the end.
 */
package app.sales;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The views of a company-year database: those of its schema (the CREATE VIEW statements of
 * /apl/gest/prog/secuencia.txt) that the database lacks are created.
 */
public class ViewUpgrade {

    static final String SCHEMA = "/apl/gest/prog/secuencia.txt";

    private ViewUpgrade() {
    }

    public static void upgradeViews(Connection con) throws SQLException {
	try (Statement st = con.createStatement();
		PreparedStatement exists = con.prepareStatement("SELECT NAME FROM SYS.VIEWS WHERE NAME=?")) {
	    for (String sql : statements(SCHEMA)) {
		String[] words = sql.split("\\s+");
		// Only statements whose first two words are CREATE and VIEW, in any case, with a name
		// after them are run; all others are skipped.
		if (words.length < 3 || !"CREATE".equalsIgnoreCase(words[0]) || !"VIEW".equalsIgnoreCase(words[1])) continue;
		// The name is taken after its first dot, so S.V becomes V; with no dot, indexOf gives -1
		// and the whole word is kept.
		exists.setObject(1, words[2].substring(words[2].indexOf('.') + 1));
		try (ResultSet rs = exists.executeQuery()) {
		    if (rs.next()) continue;
		}
		st.executeUpdate(sql);
	    }
	}
	con.commit();
    }

    /** The statements of a schema file of the program (separated by ';', "--" comments). */
    static List<String> statements(String resource) throws SQLException {
	String text;
	try (InputStream in = ViewUpgrade.class.getResourceAsStream(resource)) {
	    if (in == null) throw new SQLException("No se encuentra " + resource);
	    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
	} catch (IOException e) {
	    throw new SQLException(e);
	}
	StringBuilder sql = new StringBuilder();
	// Whole-line comments are dropped before splitting, so a ';' inside them does not cut a
	// statement.
	for (String line : text.split("\n")) if (!line.trim().startsWith("--")) sql.append(line).append('\n');
	List<String> out = new ArrayList<>();
	for (String s : sql.toString().split(";")) if (!s.isBlank()) out.add(s.trim());
	return out;
    }
}
