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

    @Test
    void aNewYearStartsWithTheAccountsItsSettingsNameItsBalancesAndRatios() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTNUEVOC")) {
	    // The sales account of the series accumulates up to its group, the root.
	    assertEquals(List.of("7,null", "70,7", "700,70", "7000,700", "70000000,7000"),
		    CompanyCreationTest.rows(year, "SELECT CODIGO,CACUM FROM CUENTAS WHERE CODIGO>='7' AND CODIGO<'8' ORDER BY CODIGO"));
	    // Every account that a series, a VAT type or the cash settings name stands in the chart.
	    assertEquals(List.of("1", "2", "3", "4", "5"), CompanyCreationTest.rows(year,
		    "SELECT CODIGO FROM IVATIPOS,CUENTAS R,CUENTAS S WHERE CIVAR=R.CODIGO AND CIVAS=S.CODIGO ORDER BY CODIGO"));
	    assertEquals(List.of("57000000,Caja, euros"), CompanyCreationTest.rows(year, "SELECT C.CODIGO,C.NOMBRE FROM PARCYP,CUENTAS C WHERE CUENTACAJA=C.CODIGO"));
	    assertEquals(List.of("6", "7", "8"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM BALANCES ORDER BY CODIGO"));
	    // Each ratio names epigraphs of the balances, which name accounts.
	    assertEquals(CompanyCreationTest.rows(year, "SELECT RATIO,CODIGO FROM RATIOSEPI ORDER BY RATIO,CODIGO"), CompanyCreationTest.rows(year,
		    "SELECT RATIO,CODIGO FROM RATIOSEPI,BALANEPI E WHERE BALANCE=E.BALANCE AND GRUPO=E.GRUPO AND EPIGRAFE=E.EPIGRAFE ORDER BY RATIO,CODIGO"));
	    assertEquals(List.of("6,1,B.VI"), CompanyCreationTest.rows(year, "SELECT BALANCE,GRUPO,EPIGRAFE FROM BALEPICU WHERE CUENTA='57'"));
	}
	CompanyCreationTest.main.close();
    }
}
