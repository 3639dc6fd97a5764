/*
 * Builds the two tables on an empty engine database, opens the window from the release catalog and
 * drives its current form directly: two types saved, then type 1 refused on delete and key change,
 * then type 2 refused without a code and deleted.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The creditor types' window (FRM_ACREEDOREST): a new type takes the default payment method and VAT, and
 * type 1, the default of the creditors, is never deleted nor given another code. */
class CreditorTypeWindowTest {

    @Test
    void typesAreSavedWithTheirDefaultsAndTypeOneStays() throws Exception {
	try (Connection db = new EngineConnection(TestServer.url("ACRTIPOS"), "DBA", "SQL"); Statement st = db.createStatement()) {
	    st.executeUpdate("CREATE TABLE ACREEDOREST (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), IVA BIT, FORMAPAGO INTEGER, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (1,'CONTADO')");
	    // Only CONTADO, code 1, exists as a payment method, so any default the window fills in
	    // must be 1.
	    CreditorTypeWindow window = (CreditorTypeWindow) new ReleaseMenuCatalog().create("FRM_ACREEDOREST", TreasuryJobsTest.context(db));
	    BaseForm form = window.currentForm();
	    for (int code = 1; code <= 2; code++) {
		form.newRecord();
		form.getRow().set("CODIGO", code);
		form.getRow().set("NOMBRE", code == 1 ? "General" : "Suministros");
		form.save();
	    }
	    // The loop set only code and name, so IVA true and FORMAPAGO 1 on both rows come from the
	    // window's defaults.
	    assertEquals(List.of("1,General,true,1", "2,Suministros,true,1"),
		    CompanyCreationTest.rows(db, "SELECT CODIGO,NOMBRE,IVA,FORMAPAGO FROM ACREEDOREST ORDER BY CODIGO"));
	    // Reads type 1 back so the refused delete and save act on the stored row.
	    form.load(1);
	    assertEquals("No se puede borrar el tipo 1 porque se utiliza por defecto.", assertThrows(SQLException.class, form::delete).getMessage());
	    form.getRow().set("CODIGO", 8);
	    assertEquals("No se puede cambiar la clave del tipo 1 porque se utiliza por defecto.", assertThrows(SQLException.class, form::save).getMessage());
	    // With the code blanked, delete still gives the type 1 message.
	    form.getRow().set("CODIGO", null);
	    assertEquals("No se puede borrar el tipo 1 porque se utiliza por defecto.", assertThrows(SQLException.class, form::delete).getMessage());
	    form.load(2);
	    form.getRow().set("CODIGO", null);
	    assertThrows(SQLException.class, form::save);
	    // Reloading type 2 drops the refused edit, so delete gets the stored code 2.
	    form.load(2);
	    form.delete();
	    assertEquals(List.of("1"), CompanyCreationTest.rows(db, "SELECT CODIGO FROM ACREEDOREST"));
	}
    }
}
