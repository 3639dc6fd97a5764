/*
 * Builds a company year, adds one balance with a single epigraph by SQL, then drives the two forms
 * of the FRM_RATIOS window in order. The ratio form is saved first. The epigraph form is then
 * saved twice: once with an identifier that starts with a digit, which must throw, and once with a
 * valid one. The rows read back from RATIOS and RATIOSEPI show the stored ratio and its epigraph.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The ratios' window (FRM_RATIOS) saves a ratio and the balance epigraphs that its formula names; an
 * epigraph's identifier starts with a letter and holds only letters, digits and '_'.
 */
class RatiosFrameTest {

    @Test
    void aRatioIsSavedWithTheEpigraphsOfItsFormula() throws Exception {
	CompanyCreationTest.mainDatabase("GESTRATIOS");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTRATIOS_2026_1", "DBA", "SQL")) {
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("INSERT INTO BALANCES (CODIGO,NOMBRE,GRUPO1,GRUPO2) VALUES (1,'Balance','Activo','Pasivo')");
		st.executeUpdate("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,NOMBRE) VALUES (1,'1','B','Activo corriente')");
	    }
	    year.commit();
	    RatiosFrame frame = (RatiosFrame) new DebugMenuCatalog().create("FRM_RATIOS", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    // Called before either form's row is read or set.
	    frame.prepareForms();
	    DataRow ratio = frame.ratioForm.getRow();
	    ratio.set("CODIGO", 9);
	    ratio.set("NOMBRE", "Liquidez");
	    ratio.set("FORMULA", "AC / PC");
	    frame.ratioForm.save();
	    DataRow epigraph = frame.epigraphForm.getRow();
	    // "1AC" begins with a digit, so the save below must throw with the epigraph-code message.
	    // Only CODIGO is changed afterwards; the balance, group and epigraph set here are kept for
	    // the second save.
	    epigraph.set("CODIGO", "1AC");
	    epigraph.set("BALANCE", 1);
	    epigraph.set("GRUPO", "1");
	    epigraph.set("EPIGRAFE", "B");
	    assertTrue(assertThrows(Exception.class, frame.epigraphForm::save).getMessage().startsWith("El c\u00f3digo del ep\u00edgrafe"));
	    epigraph.set("CODIGO", "AC");
	    frame.epigraphForm.save();
	    assertEquals(List.of("9,Liquidez,AC / PC"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,FORMULA FROM RATIOS WHERE CODIGO=9"));
	    // RATIO is never set on the epigraph row, yet it reads 9, the code of the ratio saved
	    // first, so the epigraph form takes its ratio from the ratio form's row.
	    assertEquals(List.of("9,AC,1,1,B"), CompanyCreationTest.rows(year, "SELECT RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE FROM RATIOSEPI WHERE RATIO=9"));
	}
	CompanyCreationTest.main.close();
    }
}
