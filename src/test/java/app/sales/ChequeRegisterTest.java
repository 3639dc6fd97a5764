package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The cheques' window (FRM_TALONARIO) saves a cheque of a known bank, named after its contact, and
 * refuses one of a bank that is not there; their charge (PRO_TALONARIOCARGAR) takes those due by its date. */
class ChequeRegisterTest {

    @Test
    void aChequeIsSavedForAKnownBank() throws Exception {
	CompanyCreationTest.mainDatabase("GESTTALON");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTTALON_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    if (!bd4.jdbc.Procedure.hasTable(year, "FORMASPAGO"))
		st.executeUpdate("CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
	    ChequeRegister frame = (ChequeRegister) new ReleaseMenuCatalog().create("FRM_TALONARIO", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    BaseForm form = frame.chequeView;
	    form.newRecord();
	    DataRow row = form.getRow();
	    row.set("TIPO", "C");
	    row.set("BANCO", 77);
	    row.set("SERIE", "A");
	    row.set("NUMERO", 12);
	    row.set("FECHAVEN", new XDate(20260415));
	    row.set("IMPORTE", new java.math.BigDecimal("80.25"));
	    assertEquals("Banco", assertThrows(ValidationException.class, form::save).getMessage());
	    row.set("BANCO", 1);
	    form.save();
	    assertEquals(List.of("C,1,A,12,15-04-2026,80.25,false"),
		    CompanyCreationTest.rows(year, "SELECT TIPO,BANCO,SERIE,NUMERO,FECHAVEN,IMPORTE,FCARGO FROM TALONARIO"));
	    // A second one due by the date of its charge ("Cargos de cheques y pagarés"), a third after it.
	    for (int due : new int[] { 20260430, 20260505 }) {
		form.newRecord();
		row.set("TIPO", "P");
		row.set("BANCO", 1);
		row.set("SERIE", "A");
		row.set("NUMERO", due % 100);
		row.set("FECHAVEN", new XDate(due));
		row.set("IMPORTE", java.math.BigDecimal.TEN);
		form.save();
	    }
	    ChequesFrame charge = (ChequesFrame) new ReleaseMenuCatalog().create("PRO_TALONARIOCARGAR", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    charge.chequeForm.chargeDate.setObject(new XDate(20260430));
	    charge.dialog.acceptAll();
	    assertEquals(List.of("12,true", "30,true", "5,false"), CompanyCreationTest.rows(year, "SELECT NUMERO,FCARGO FROM TALONARIO ORDER BY FECHAVEN"));
	}
	CompanyCreationTest.main.close();
    }
}
