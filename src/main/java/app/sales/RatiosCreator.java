package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * NIC_CREAR_RATIOS (SchemaInstaller, once the balances stand): on a year without ratios, the
 * ratios of the balance of situation (RATIOS), each a formula over the epigraphs that it names
 * (RATIOSEPI: the name used in the formula, the balance, group and epigraph), of the year itself.
 */
public class RatiosCreator extends Procedure {

    /** Code, name, formula, then name=group|epigraph of balance 6 for each epigraph it uses. */
    static final String[][] RATIOS = { { "1", "Liquidez", "ac/pc", "ac=1|B", "pc=2|C" },
	    { "2", "Tesorería", "ef/pc", "ef=1|B.VI", "pc=2|C" },
	    { "3", "Solvencia", "(anc+ac)/(pnc+pc)", "anc=1|A", "ac=1|B", "pnc=2|B", "pc=2|C" },
	    { "4", "Endeudamiento", "(pnc+pc)/pn", "pn=2|A", "pnc=2|B", "pc=2|C" } };

    @Override
    public void execute(XArray parameters) throws SQLException {
	try (PreparedStatement any = prepare("SELECT CODIGO FROM RATIOS"); ResultSet rs = any.executeQuery()) {
	    if (rs.next()) return;
	}
	try (PreparedStatement ratio = prepare("INSERT INTO RATIOS (CODIGO,NOMBRE,FORMULA) VALUES (?,?,?)");
		PreparedStatement epigraph = prepare("INSERT INTO RATIOSEPI (RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE,ANTERIOR) VALUES (?,?,6,?,?,FALSE)")) {
	    for (String[] r : RATIOS) {
		ratio.setObject(1, Integer.valueOf(r[0]));
		ratio.setObject(2, r[1]);
		ratio.setObject(3, r[2]);
		ratio.executeUpdate();
		for (int i = 3; i < r.length; i++) {
		    String[] use = r[i].split("[=|]");
		    epigraph.setObject(1, Integer.valueOf(r[0]));
		    for (int k = 0; k < 3; k++) epigraph.setObject(k + 2, use[k]);
		    epigraph.executeUpdate();
		}
	    }
	}
    }
}
