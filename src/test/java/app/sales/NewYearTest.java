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
}
