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
 * The end of a deferred VAT record (the issued register's Menu, DeferredVatDialog, IVA_DIFERIDO): a record of a
 * deferred series typed in FRM_IVAREP moves, with its lines, to the next number of the series chosen on the date given.
 */
class DeferredVatTest {

    @Test
    void aDeferredRecordMovesToTheSeriesChosen() throws Exception {
	CompanyCreationTest.mainDatabase("GESTIVADIF");
	CompanyCreationTest.create(1);
	ProcedureRegistry2.registerProcedures();
	try (Connection year = new EngineConnection("jdbc:bd4://GESTIVADIF_2026_1", "DBA", "SQL")) {
	    BaseForm card = new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
	    card.newRecord();
	    card.getRow().set("CODIGO", 7);
	    card.getRow().set("NOMBREF", "Talleres Norte");
	    card.save();
	    // No window makes the issued series (a new year has T and V): the deferred one is added as the seeding does.
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOFAC,TIPOREG,TIPOPER) VALUES ('D','Diferidas','D','V','N')");
	    }
	    year.commit();
	    IssuedVatRegister register = (IssuedVatRegister) new ReleaseMenuCatalog().create("FRM_IVAREP",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    register.prepareForms();
	    IssuedVatRegister.RecordForm form = register.editForm;
	    VatBookTest.typeTwoRecords(form, "D", false);
	    // As the Menu's "Finalizar IVA diferido" opens it on the record shown (the second), accepted with series V.
	    DeferredVatDialog dialog = new DeferredVatDialog(form);
	    dialog.getSessionState().set("SERIE", "V");
	    dialog.getSessionState().set("FECHAREG", new XDate(20260331));
	    dialog.calculate();
	    assertEquals(List.of("2026,D,1,11-01-2026,100.00", "2026,V,1,31-03-2026,200.00"),
		    CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,FECHAREG,IVABIM1 FROM IVAREP ORDER BY SERIE,NUMERO"));
	    assertEquals("V", form.getRow().getString("SERIE").trim());
	}
	CompanyCreationTest.main.close();
    }
}
