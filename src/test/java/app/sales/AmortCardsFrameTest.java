package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The amortization cards' window (FRM_AMORTIZ) saves two cards and the data that the amortizations read
 * (AMORDAT), and shows the accounts of the card's type; the year's depreciation (PRO_AMORTIZREALIZAR) posts
 * each card's share with its entry, and the last one is undone.
 */
class AmortCardsFrameTest {

    @Test
    void twoCardsAreMadeAndTheYearsDepreciationIsPosted() throws Exception {
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTAMORTIZ");
	year.setAutoCommit(false);
	AccountAssigner accounts = new AccountAssigner();
	accounts.setConnection(year);
	accounts.assign("28130001", "Amortización acumulada de maquinaria");
	accounts.assign("68130001", "Amortización de maquinaria");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO AMORTIP (CODIGO,NOMBRE,CUAMACU,CUDOTAC,METODO) VALUES (1,'Maquinaria','28130001','68130001',1)");
	}
	year.commit();
	AmortCardsFrame frame = (AmortCardsFrame) new DebugMenuCatalog().create("FRM_AMORTIZ", TreasuryJobsTest.context(year),
		new AccountingParams(year));
	frame.prepareForms();
	card(frame, 5, "Torno", 20260101, "10000.00", "10");
	assertEquals("28130001", frame.amortAccountField.getObject());
	frame.grid.newRecord();
	card(frame, 6, "Prensa", 20260701, "3650.00", "20");
	assertEquals(List.of("1,5,Torno,01-01-2026,0.00", "1,6,Prensa,01-07-2026,0.00"),
		CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBRE,FECHAADQ,ACUMULADA FROM AMORTIZ"));
	assertEquals(List.of("1,5,01-01-2026,1,10000.00,10.00", "1,6,01-07-2026,1,3650.00,20.00"),
		CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,FECHAINI,METODO,COSTEINI,VIDAUTIL FROM AMORDAT"));
	AmortizationRunWindow run = (AmortizationRunWindow) new DebugMenuCatalog().create("PRO_AMORTIZREALIZAR",
		TreasuryJobsTest.context(year), new AccountingParams(year));
	run.page.reset();
	run.page.fields.validate();
	run.page.acceptAll();
	// Torno: a tenth of 10000 for the whole year; Prensa: a twentieth of 3650 for the 184 days from July.
	assertEquals(List.of("1,5,31-12-2026,1000.00", "1,6,31-12-2026,92.00"),
		CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,FECHA,IMPORTE FROM AMORLIN ORDER BY CODIGO"));
	assertEquals(List.of("1000.00", "92.00"), CompanyCreationTest.rows(year, "SELECT ACUMULADA FROM AMORTIZ ORDER BY CODIGO"));
	assertEquals(List.of("28130001,0.00,1092.00", "68130001,1092.00,0.00"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,DEBE12,HABER12 FROM CUENTAS WHERE NIVEL=8 AND (CODIGO='28130001' OR CODIGO='68130001')"));
	// The cards are amortized up to that date: a second run posts nothing.
	run.page.acceptAll();
	assertEquals(2, CompanyCreationTest.rows(year, "SELECT CODIGO FROM ASIENTOS").size());
	// Undone: the lines and their entries go, and the cards are back to nothing amortized.
	run.undo.setSelected(true);
	run.page.acceptAll();
	assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CODIGO FROM AMORLIN"));
	assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CODIGO FROM ASIENTOS"));
	assertEquals(List.of("0.00", "0.00"), CompanyCreationTest.rows(year, "SELECT ACUMULADA FROM AMORTIZ ORDER BY CODIGO"));
	assertEquals(List.of("28130001,0.00,0.00", "68130001,0.00,0.00"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,DEBE12,HABER12 FROM CUENTAS WHERE NIVEL=8 AND (CODIGO='28130001' OR CODIGO='68130001')"));
	CompanyCreationTest.main.close();
    }

    static void card(AmortCardsFrame frame, int code, String name, int date, String cost, String life) throws Exception {
	DataRow card = frame.grid.getRow();
	card.set("TIPO", 1);
	card.set("CODIGO", code);
	card.set("NOMBRE", name);
	card.set("FECHAADQ", new XDate(date));
	frame.grid.save();
	DataRow data = frame.controller.getRow();
	data.set("FECHAINI", new XDate(date));
	data.set("COSTEINI", new BigDecimal(cost));
	data.set("RESIDUAL", BigDecimal.ZERO);
	data.set("ACUMIMP", BigDecimal.ZERO);
	data.set("VIDAUTIL", new BigDecimal(life));
	frame.controller.save();
    }
}
