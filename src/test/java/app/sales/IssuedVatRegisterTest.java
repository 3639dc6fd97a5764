package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The issued-VAT register (FRM_IVAREP) saves the record of an issued invoice in IVAREP from its record tab. */
class IssuedVatRegisterTest {

    @Test
    void theRecordOfAnIssuedInvoiceIsSaved() throws Exception {
	CompanyCreationTest.mainDatabase("GESTIVAREPW");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTIVAREPW_2026_1", "DBA", "SQL")) {
	    try (Statement s = year.createStatement()) {
		s.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE) VALUES ('07','Ventas')");
		s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',9,'Cliente')");
	    }
	    year.commit();
	    IssuedVatRegister frame = (IssuedVatRegister) new ReleaseMenuCatalog().create("FRM_IVAREP",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    frame.prepareForms();
	    BaseForm form = frame.editForm;
	    DataRow row = form.getRow();
	    row.set("ANYO", 2026);
	    row.set("SERIE", "07");
	    row.set("NUMERO", 3);
	    row.set("FECHAREG", new XDate(20260310));
	    row.set("CONCOD", 9);
	    row.set("IVABIM1", new BigDecimal("100.00"));
	    row.set("IVAPOR1", new BigDecimal("21.00"));
	    row.set("IVAIMP1", new BigDecimal("21.00"));
	    form.save();
	    assertEquals(List.of("2026,07,3,C,9,100.00,21.00"),
		    CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,CONTIP,CONCOD,IVABIM1,IVAIMP1 FROM IVAREP"));
	}
	CompanyCreationTest.main.close();
    }
}
