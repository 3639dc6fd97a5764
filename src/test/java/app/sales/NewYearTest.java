package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What a company's first year holds when the company menu makes it (GEST_CREAR_EMPRESA). */
class NewYearTest {

    @Test
    void theProgramsLookupsFindTheIndexesTheyAskFor() throws Exception {
	DatabaseServer.registerProcedures();
	try (Connection year = CompanyCreationTest.year("GESTNUEVO")) {
	    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',7,'Ana',?)", "12345678Z");
	    // XGET_CLIENTE reads CONTACTOS by (TIPO,DNICIF,CODIGO).
	    assertEquals(List.of("7"), CompanyCreationTest.rows(year, "CALL XGET_CLIENTE ('12345678Z')"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void aCustomerAndAnArticleAreSavedWithTheDefaultsOfTheYear() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTNUEVOB")) {
	    ProcedureRegistry2.registerProcedures();
	    // The customer type 1 names payment method 1; the article takes VAT type 1, checked on save.
	    BaseForm card = new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
	    card.newRecord();
	    card.getRow().set("CODIGO", 7);
	    card.getRow().set("NOMBREF", "Luis Gil");
	    card.save();
	    ArticleStockForm articles = (ArticleStockForm) new ReleaseMenuCatalog().create("FRM_ARTICULOS", CompanyCreationTest.context(year, true),
		    new ManagementParams(year));
	    articles.prepareForms();
	    articles.stockBlock.newRecord();
	    articles.stockBlock.getRow().set("CODIGO", "TOR");
	    articles.stockBlock.getRow().set("NOMBRE", "Tornillo");
	    articles.stockBlock.getRow().set("TIPOIVA", 1);
	    articles.stockBlock.save();
	    assertEquals(List.of("1"), CompanyCreationTest.rows(year, "SELECT FORMAPAGO FROM CLIENTES WHERE CODIGO=7"));
	    assertEquals(List.of("21.00"), CompanyCreationTest.rows(year, "SELECT I.PORCENT FROM ARTICULOS,IVATIPOS I WHERE TIPOIVA=I.CODIGO AND CODIGO='TOR'"));
	}
	CompanyCreationTest.main.close();
    }
}
