/*
 * Drives two windows built by ReleaseMenuCatalog over test databases. The first test saves a
 * customer type with only its code and name, then reads back the defaults the form filled in. The
 * second test saves customers 7 and 8 through the order lines form's table. It then creates
 * classification type VIP in articlesFrame, links both customers to VIP in customerTypesFrame,
 * reloads VIP and checks that each listed customer shows its name.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The customer types' window (FRM_CLIENTEST): a new type is saved in CLIENTEST with the default payment
 * method, rate, VAT and discounts that a customer of the type takes; the classification types' window
 * (FRM_TIPOSCLI) lists the customers of a type with their names. */
class CustomerTypeFormTest {

    @Test
    void aTypeIsSavedWithItsDefaults() throws Exception {
	try (Connection db = new EngineConnection(TestServer.url("CLITIPOS"), "DBA", "SQL"); Statement st = db.createStatement()) {
	    st.executeUpdate("CREATE TABLE CLIENTEST (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), IVA BIT, REQUIV BIT, FORMAPAGO INTEGER,"
		    + " TARIFA INTEGER, DESCUENTO INTEGER, ALBVALOR BIT, ALBAGRUP BIT, ALBDESGL BIT, FARTDESGL BIT, FARTAGRUP BIT,"
		    + " DTOCOM INTEGER, DTOESP INTEGER, DTOPPAG INTEGER, PGASFIN INTEGER, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
	    // Payment method 1 is the only one present, and it is the FORMAPAGO value the saved type
	    // is expected to carry.
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (1,'CONTADO')");
	    CustomerTypeForm window = (CustomerTypeForm) new ReleaseMenuCatalog().create("FRM_CLIENTEST", TreasuryJobsTest.context(db));
	    BaseForm form = window.currentForm();
	    // Only CODIGO and NOMBRE are set. IVA true, FORMAPAGO 1, TARIFA 1 and DTOCOM 0 in the
	    // assertion below come from the form itself.
	    form.newRecord();
	    form.getRow().set("CODIGO", 3);
	    form.getRow().set("NOMBRE", "Mayoristas");
	    form.save();
	    assertEquals(List.of("3,Mayoristas,true,1,1,0"),
		    CompanyCreationTest.rows(db, "SELECT CODIGO,NOMBRE,IVA,FORMAPAGO,TARIFA,DTOCOM FROM CLIENTEST"));
	}
    }

    @Test
    void aClassificationTypeListsItsCustomersWithTheirNames() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTTIPOSCLI")) {
	    ProcedureRegistry2.registerProcedures();
	    BaseForm card = new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
	    for (int code : new int[] { 7, 8 }) {
		card.newRecord();
		card.getRow().set("CODIGO", code);
		card.getRow().set("NOMBREF", code == 7 ? "Luis Gil" : "Eva Sanz");
		card.save();
	    }
	    CustomerTypeFrame window = (CustomerTypeFrame) new ReleaseMenuCatalog().create("FRM_TIPOSCLI", CustomerCardTest.context(year));
	    window.articlesFrame.newRecord();
	    window.articlesFrame.getRow().set("CODIGO", "VIP");
	    window.articlesFrame.getRow().set("NOMBRE", "Preferentes");
	    window.articlesFrame.save();
	    for (int code : new int[] { 7, 8 }) {
		window.customerTypesFrame.newRecord();
		((TextField) window.customerTypesFrame.getRow().getField("CLIENTE")).setText(String.valueOf(code));
		window.customerTypesFrame.save();
	    }
	    // Loading key VIP refills customerTypesFrame with the customers of that type. Column 3
	    // holds the name, taken from the customer records saved above, e.g. 7 gives "Luis Gil".
	    window.articlesFrame.load(new Object[] { "VIP" });
	    List<String> listed = new java.util.ArrayList<>();
	    for (DataRow row : window.customerTypesFrame.getTable().getRows()) listed.add(row.getValue("CLIENTE") + " " + row.getValue(3));
	    assertEquals(List.of("7 Luis Gil", "8 Eva Sanz"), listed);
	}
	// The static main connection of CompanyCreationTest is closed only after the year connection's
	// block has ended.
	CompanyCreationTest.main.close();
    }
}
