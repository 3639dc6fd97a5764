/*
 * Checks the listing of journal entries by number and by date on a small hand-built schema. The
 * schema holds two entries, and the one with the higher number has the earlier date. The rows
 * helper runs a CALL with positional parameters and turns each result row into comma-joined text
 * of seven named columns. Each entry gives one header row with its number, journal and totals,
 * followed by one row per line with the account name and the amount on its side.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The journal listings as JournalReport and DiaryListingReport call them: by entry number and by date. */
class JournalListingTest {

    /**
     * Decimals lose trailing zeros (10.00 becomes 10), null becomes empty and other values are
     * trimmed of CHAR padding, so entry 1's header reads 1,1,,,10,10,. Every result must carry all
     * seven columns, or getObject fails.
     */
    private static List<String> rows(Connection c, String sql, Object... values) throws SQLException {
	List<String> out = new ArrayList<>();
	try (PreparedStatement ps = c.prepareStatement(sql)) {
	    // JDBC parameters count from 1, so values[0] fills the first question mark.
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) {
		List<String> b = new ArrayList<>();
		for (String column : new String[] {"ASIENTO", "DIARIO", "LINEA", "NOMBRE", "DEBE", "HABER", "OBSERV"}) {
		    Object v = rs.getObject(column);
		    b.add(v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : v == null ? "" : v.toString().trim());
		}
		out.add(String.join(",", b));
	    }
	}
	return out;
    }

    @Test
    void listsEachEntryWithItsLinesInNumberOrDateOrder() throws Exception {
	// Both procedure names go to the same class.
	XDriver.addProcedure("INF_ASIENTOS_POR_NUM", JournalListing.class);
	XDriver.addProcedure("INF_DIARIO", JournalListing.class);
	try (Connection c = new EngineConnection(TestServer.url("DIARIOLIST"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(10) NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE ASIENTOS (CODIGO INTEGER NOT NULL, FECHA DATE, DIARIO INTEGER, DOCNUMERO INTEGER,"
		    + " DEBE DECIMAL(2), HABER DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL, LINEA INTEGER NOT NULL, CUENTA CHAR(10), CONCEP INTEGER,"
		    + " DOCUM CHAR(20), ESDEBE BIT, VALOR DECIMAL(2), OBSERV CHAR(40), PRIMARY KEY (ASIENTO, LINEA))");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES ('570','Caja')");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES ('700','Ventas')");
	    // Entry 2 is dated a day before entry 1, so number order and date order differ.
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO,DEBE,HABER) VALUES (1,'2026-03-02',1,10,10)");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO,DEBE,HABER) VALUES (2,'2026-03-01',2,5,5)");
	    // Only this line has a remark, so it alone fills the last column.
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,OBSERV) VALUES (1,1,'570',TRUE,10,'cobro')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,2,'700',FALSE,10)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (2,1,'570',TRUE,5)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (2,2,'700',FALSE,5)");
	    // With 1 and 1 as the first two parameters, only entry 1 is listed.
	    assertEquals(List.of("1,1,,,10,10,", ",,1,Caja,10,,cobro", ",,2,Ventas,,10,"),
		    rows(c, "CALL INF_ASIENTOS_POR_NUM (?,?,?,?,?,?,?)", 1, 1, null, null, null, true, false));
	    // The date range covers both entries, and entry 2 comes first because its date is earlier.
	    assertEquals(List.of("2,2,,,5,5,", ",,1,Caja,5,,", ",,2,Ventas,,5,", "1,1,,,10,10,", ",,1,Caja,10,,", ",,2,Ventas,,10,"),
		    rows(c, "CALL INF_DIARIO (?,?,?,?,?)", new XDate(20260301), new XDate(20260331), null, false, false));
	    // With both dates null and 2 as the third parameter, only entry 2 is listed, which is also
	    // the only entry in journal 2.
	    assertEquals(List.of("2,2,,,5,5,", ",,1,Caja,5,,", ",,2,Ventas,,5,"),
		    rows(c, "CALL INF_DIARIO (?,?,?,?,?)", null, null, 2, false, false));
	}
    }
}
