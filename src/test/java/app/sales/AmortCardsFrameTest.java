package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/**
 * The amortization cards' window (FRM_AMORTIZ) saves a card and the data that the amortizations read
 * (AMORDAT), and shows the accounts of the card's type.
 */
class AmortCardsFrameTest {

    @Test
    void aCardIsSavedWithTheDataThatTheAmortizationsRead() throws Exception {
	CompanyCreationTest.mainDatabase("GESTAMORTIZ");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTAMORTIZ_2026_1", "DBA", "SQL")) {
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("INSERT INTO AMORTIP (CODIGO,NOMBRE,CUAMACU,CUDOTAC,METODO) VALUES (1,'Maquinaria','28130001','68130001',1)");
	    }
	    year.commit();
	    AmortCardsFrame frame = (AmortCardsFrame) new DebugMenuCatalog().create("FRM_AMORTIZ", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    frame.prepareForms();
	    DataRow card = frame.grid.getRow();
	    card.set("TIPO", 1);
	    card.set("CODIGO", 5);
	    card.set("NOMBRE", "Torno");
	    card.set("FECHAADQ", new XDate(20260101));
	    frame.grid.save();
	    assertEquals("28130001", frame.amortAccountField.getObject());
	    DataRow data = frame.controller.getRow();
	    data.set("FECHAINI", new XDate(20260101));
	    data.set("COSTEINI", new BigDecimal("10000.00"));
	    data.set("RESIDUAL", BigDecimal.ZERO);
	    data.set("ACUMIMP", BigDecimal.ZERO);
	    data.set("VIDAUTIL", new BigDecimal("10"));
	    frame.controller.save();
	    assertEquals(List.of("1,5,Torno,01-01-2026,0.00"),
		    CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBRE,FECHAADQ,ACUMULADA FROM AMORTIZ"));
	    assertEquals(List.of("1,5,01-01-2026,1,10000.00,10.00"),
		    CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,FECHAINI,METODO,COSTEINI,VIDAUTIL FROM AMORDAT"));
	}
	CompanyCreationTest.main.close();
    }
}
