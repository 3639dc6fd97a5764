package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The creditors' window (FRM_ACREEDORES): a creditor is stored as a CONTACTOS row of type A together
 * with its ACREEDORES row, which takes type 1 and the payment method of that creditor type; its card
 * prints; the creditors' inquiry shows it and keeps its classification.
 */
class CreditorsWindowTest {

    @Test
    void aCreditorIsStoredWithTheDefaultsOfItsType() throws Exception {
	CompanyCreationTest.mainDatabase("GESTACREED");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTACREED_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Contado')");
	    st.executeUpdate("DELETE FROM ACREEDOREST WHERE CODIGO = 1");
	    st.executeUpdate("INSERT INTO ACREEDOREST (CODIGO,NOMBRE,IVA,FORMAPAGO) VALUES (1,'General',TRUE,2)");
	    SalesScreen window = (SalesScreen) new ReleaseMenuCatalog().create("FRM_ACREEDORES", CustomerCardTest.context(year), new AccountingParams(year));
	    BaseForm card = window.view;
	    card.newRecord();
	    card.getRow().set("CODIGO", 5);
	    card.getRow().set("NOMBREF", "Limpiezas Levante");
	    card.save();
	    assertEquals(List.of("A,5,Limpiezas Levante"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO = 'A'"));
	    assertEquals(List.of("A,5,1,2"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,TIPOG,FORMAPAGO FROM ACREEDORES"));
	    // Imprimir opens "FichasAcreedores": the card of each creditor from the code given.
	    ProcedureRegistry2.registerProcedures();
	    ReportJob cards = (ReportJob) new ReleaseMenuCatalog().create("INF_FICHASACREEDORES", CustomerCardTest.context(year), new AccountingParams(year));
	    cards.getFrame().getParams().set("INICIO", 5);
	    String page = CompanyCreationTest.pdfPages(cards, cards.getFrame().getParams(), year, java.io.File.createTempFile("fichasacr", ".pdf")).get(0);
	    assertTrue(page.replace(" ", "").contains("5LimpiezasLevante"), page);
	    // The window's Consulta opens "AcreedoresConsulta" on the creditor.
	    CreditorInquiry inquiry = (CreditorInquiry) new ReleaseMenuCatalog().create("FRM_ACREEDORESCONSULTA", CustomerCardTest.context(year), new ManagementParams(year));
	    DataRow key = new DataRow("CODIGO");
	    key.set("CODIGO", 5);
	    inquiry.onRecord(key);
	    assertEquals("Limpiezas Levante", inquiry.mainForm.getRow().getValue("NOMBREF"));
	    st.executeUpdate("INSERT INTO TIPOSACR (CODIGO,NOMBRE) VALUES ('LIM','Limpieza')");
	    inquiry.classificationForm.newRecord();
	    ((TextField) inquiry.classificationForm.getRow().getField("TIPO")).setText("LIM");
	    inquiry.classificationForm.save();
	    assertEquals(List.of("5,LIM"), CompanyCreationTest.rows(year, "SELECT ACREEDOR,TIPO FROM ACRTIPOS"));
	}
	CompanyCreationTest.main.close();
    }
}
