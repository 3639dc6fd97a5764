package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The chart's jobs on a year made by the program: the accounts' import (CUENTASMOV_IMPORTAR) makes
 * two movement accounts and their upper levels, and the account change (CUENTASMOV_CAMBIAR) moves
 * the journal lines of one to the other, with their sums.
 */
class AccountChangeTest {

    @Test
    void importedAccountsTakeTheirSumsAndAChangeMovesTheLinesOfOneToTheOther() throws Exception {
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTCAMBIOCTA");
	year.setAutoCommit(false);
	XArray rows = XArray.valueOf(XArray.valueOf("57300001", "Banco uno", new BigDecimal("10"), null, null, null),
		XArray.valueOf("57300002", "Banco dos", null, new BigDecimal("4"), null, null));
	// Without its upper levels an account is refused; asked for, they are made.
	assertThrows(SQLException.class, () -> call(year, "CALL CUENTASMOV_IMPORTAR (?,?,?)", rows, false, false));
	year.rollback();
	call(year, "CALL CUENTASMOV_IMPORTAR (?,?,?)", rows, false, true);
	year.commit();
	assertEquals(List.of("5,1,10.00,4.00", "55,2,0.00,0.00", "555,3,0.00,0.00", "5550,4,0.00,0.00", "55500000,8,0.00,0.00", "57,2,10.00,4.00", "570,3,0.00,0.00", "5700,4,0.00,0.00", "57000000,8,0.00,0.00", "572,3,0.00,0.00", "5720,4,0.00,0.00",
		"57200001,8,0.00,0.00", "573,3,10.00,4.00", "5730,4,10.00,4.00", "57300001,8,10.00,0.00", "57300002,8,0.00,4.00"), CompanyCreationTest.rows(year,
		"SELECT CODIGO,NIVEL,DEBEANT,HABERANT FROM CUENTAS WHERE CODIGO>='5' AND CODIGO<'58'"));

	JournalWindow window = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	window.prepareForms();
	window.entryPanel.getRow().set("FECHA", new XDate(20260310));
	window.entryPanel.save();
	for (String account : new String[] { "57300001", "57300002" }) {
	    window.linesPanel.newRecord();
	    window.linesPanel.getRow().set("CUENTA", account);
	    window.linesPanel.getRow().set("ESDEBE", account.endsWith("1"));
	    window.linesPanel.getRow().set("VALOR", new BigDecimal("25"));
	    window.linesPanel.save();
	}
	List<String> steps = call(year, "CALL CUENTASMOV_CAMBIAR (?,?)", "57300001", "57300002");
	assertEquals("9", steps.get(steps.size() - 1));
	assertEquals(List.of("57300002", "57300002"), CompanyCreationTest.rows(year, "SELECT CUENTA FROM APUNTES"));
	assertEquals(List.of("57300001,0.00,0.00", "57300002,25.00,25.00"), CompanyCreationTest.rows(year,
		"SELECT CODIGO,DEBE3,HABER3 FROM CUENTAS WHERE CODIGO>='57300001' AND CODIGO<='57300002'"));
	CompanyCreationTest.main.close();
    }

    /** Runs the call with the values and gives the first column of each row it returns. */
    private static List<String> call(Connection year, String sql, Object... values) throws SQLException {
	List<String> out = new java.util.ArrayList<>();
	try (PreparedStatement ps = year.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    if (ps.execute()) try (ResultSet rs = ps.getResultSet()) {
		while (rs.next()) out.add(rs.getString(1));
	    }
	}
	return out;
    }
}
